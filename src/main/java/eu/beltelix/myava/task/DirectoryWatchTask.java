package eu.beltelix.myava.task;

import java.nio.file.Path;
import java.util.TimerTask;

/**
 * Timer task that watches a directory.
 */
public class DirectoryWatchTask extends TimerTask {

    private final Path path;

    public DirectoryWatchTask(Path path) {
        this.path = path;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not written yet");
    }
}

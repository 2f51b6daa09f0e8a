/*
 * Watches one directory on a timer thread and logs every create, modify and delete event in it.
 * run owns the WatchService and publishes it in a volatile field. cancel, which may be called from
 * another thread, sets the flag and closes that service. Closing makes a pending poll throw
 * ClosedWatchServiceException, so the loop ends promptly rather than after its next timeout.
 */
package eu.beltelix.myava.task;

import eu.beltelix.myava.Logging;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Timer task that watches a directory and logs its changes until it is cancelled.
 */
public class DirectoryWatchTask extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(DirectoryWatchTask.class.getName());

    static {
        // The logger gets the shared file handler only when one exists, so events also reach that
        // file.
        if (Logging.LOGGER_FILE_HANDLER != null) {
            LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
    }

    private final Path path;
    private volatile boolean cancelled;
    private volatile WatchService watchService;

    public DirectoryWatchTask(Path path) {
        this.path = path;
    }

    @Override
    public void run() {
        try (WatchService ws = path.getFileSystem().newWatchService()) {
            // Published before registering, so a cancel from another thread can close the service.
            watchService = ws;
            path.register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE);
            while (!cancelled) {
                // The one-second timeout lets the loop re-check the cancelled flag even when
                // cancel ran before watchService was set and so could not close it.
                WatchKey key = ws.poll(1, TimeUnit.SECONDS);
                if (key != null) {
                    for (WatchEvent<?> event : key.pollEvents()) {
                        LOGGER.info(event.kind() + " in " + path + ": " + event.context());
                    }
                    // Without reset the key is not queued again, and no further events from this
                    // directory would be delivered.
                    key.reset();
                }
            }
        } catch (ClosedWatchServiceException e) {
            // closed by cancel()
        } catch (IOException e) {
            LOGGER.warning("Watching " + path + " failed: " + e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread running the timer can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean cancel() {
        cancelled = true;
        WatchService ws = watchService;
        if (ws != null) {
            try {
                ws.close();
            } catch (IOException e) {
                LOGGER.warning("Watch service of " + path + " not closed: " + e);
            }
        }
        // The flag and close happen first, so a run already in progress stops even though
        // TimerTask.cancel only affects future executions.
        return super.cancel();
    }
}

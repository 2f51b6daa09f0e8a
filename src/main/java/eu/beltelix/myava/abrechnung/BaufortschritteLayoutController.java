package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.util.cache.ProjectCache;

/**
 * Controller of the progress stages screen (Baufortschritte).
 */
public class BaufortschritteLayoutController {

    public void updateData(ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }
}

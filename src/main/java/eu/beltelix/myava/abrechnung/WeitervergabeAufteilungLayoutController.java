package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.util.cache.ProjectCache;

/**
 * Controller of the subcontracting split tab (Weitervergabe Aufteilung).
 */
public class WeitervergabeAufteilungLayoutController {

    public void updateData(ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }
}

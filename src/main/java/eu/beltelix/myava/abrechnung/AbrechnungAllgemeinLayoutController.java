package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.util.cache.ProjectCache;

/**
 * Controller of the general accounting screen (Abrechnung Allgemein).
 */
public class AbrechnungAllgemeinLayoutController {

    public void updateData(ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }
}

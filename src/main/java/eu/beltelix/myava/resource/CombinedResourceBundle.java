package eu.beltelix.myava.resource;

import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Resource bundle that looks a key up in several bundles, in list order.
 */
public class CombinedResourceBundle extends ResourceBundle {

    private final List<ResourceBundle> bundles;

    public CombinedResourceBundle(List<ResourceBundle> bundles) {
        this.bundles = bundles;
    }

    @Override
    protected Object handleGetObject(String key) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public Enumeration<String> getKeys() {
        throw new UnsupportedOperationException("not written yet");
    }
}

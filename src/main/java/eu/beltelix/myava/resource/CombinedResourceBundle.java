/*
 * Merges several resource bundles into one: a lookup walks the list and returns the value of the
 * first bundle that contains the key, and the key set is the union of all the bundles' keys.
 */
package eu.beltelix.myava.resource;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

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
        // List order gives precedence: with bundles [A, B] both defining "ok", the value from A is
        // returned.
        for (ResourceBundle bundle : bundles) {
            if (bundle.containsKey(key)) {
                return bundle.getObject(key);
            }
        }
        // Returning null lets ResourceBundle.getObject try the parent bundle and throw
        // MissingResourceException if no bundle has the key.
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        // LinkedHashSet drops keys that several bundles share and keeps the order in which they
        // were first seen.
        Set<String> keys = new LinkedHashSet<>();
        for (ResourceBundle bundle : bundles) {
            keys.addAll(bundle.keySet());
        }
        return Collections.enumeration(keys);
    }
}

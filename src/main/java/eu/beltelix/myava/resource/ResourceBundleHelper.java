/*
 * Wraps one bundle for text lookup; the varargs overload fetches the pattern through the plain
 * overload and fills it in.
 */
package eu.beltelix.myava.resource;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Reads texts from a resource bundle; texts with arguments use MessageFormat ({0}, {1}, ...).
 */
public class ResourceBundleHelper {

    private final ResourceBundle resourceBundle;

    public ResourceBundleHelper(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    public String getResourceString(String key) {
        return resourceBundle.getString(key);
    }

    public String getResourceString(String key, Object... args) {
        // Pattern "{0} von {1}" with args 3 and 5 gives "3 von 5"; a missing key throws
        // MissingResourceException from getString.
        return MessageFormat.format(getResourceString(key), args);
    }
}

/*
 * Holds the licence of the running program in static fields. setLicense fills them after a logon;
 * until then the getters return null or false, and hasLicenseModule answers false.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.license.LogonResponse;

import java.time.LocalDate;
import java.util.List;

/**
 * Licence state of the running program (empty while no licence is granted).
 */
public final class LicenseRuntime {

    private static boolean licenseTest;
    private static String licenseOwner;
    private static LocalDate licenseExpire;
    private static String licenseUsername;
    private static List<String> licenseModules;

    private LicenseRuntime() {
    }

    /** Takes the licence of a logon that the server answered with OK. */
    static void setLicense(String username, LogonResponse response) {
        licenseUsername = username;
        licenseOwner = response.licenseOwner;
        licenseExpire = response.licenseExpire;
        licenseModules = response.licenseModules;
        licenseTest = response.licenseTest;
    }

    public static boolean hasLicenseModule(String module) {
        // False while no licence has been set, since the module list is then null.
        return licenseModules != null && licenseModules.contains(module);
    }

    public static boolean isLicenseTest() {
        return licenseTest;
    }

    public static String getLicenseOwner() {
        return licenseOwner;
    }

    public static LocalDate getLicenseExpire() {
        return licenseExpire;
    }

    public static String getLicenseUsername() {
        return licenseUsername;
    }

    public static List<String> getLicenseModules() {
        return licenseModules;
    }
}

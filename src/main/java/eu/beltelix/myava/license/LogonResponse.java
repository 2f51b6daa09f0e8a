/*
 * Immutable result of a licence logon: the outcome type and, through the full constructor, owner,
 * expiry date, module list and test flag.
 */
package eu.beltelix.myava.license;

import java.time.LocalDate;
import java.util.List;

/**
 * Answer of the licence server to a logon; the licence details are set only with OK.
 */
public class LogonResponse {

    public final LogonResponseType logonResponseType;
    public final String licenseOwner;
    public final LocalDate licenseExpire;
    public final List<String> licenseModules;
    public final boolean licenseTest;

    /**
     * Response without licence details: owner, expiry and modules are null, and licenseTest is
     * false.
     */
    public LogonResponse(LogonResponseType logonResponseType) {
        this(logonResponseType, null, null, null, false);
    }

    public LogonResponse(LogonResponseType logonResponseType, String licenseOwner, LocalDate licenseExpire,
            List<String> licenseModules, boolean licenseTest) {
        this.logonResponseType = logonResponseType;
        this.licenseOwner = licenseOwner;
        this.licenseExpire = licenseExpire;
        this.licenseModules = licenseModules;
        this.licenseTest = licenseTest;
    }

    @Override
    public String toString() {
        // The text holds only the outcome type, for example "LogonResponse[DENIED]".
        return "LogonResponse[" + logonResponseType + "]";
    }
}

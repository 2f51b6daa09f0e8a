/*
 * Stand-in for the licence server, which cannot be reached from here: every logon is refused.
 */
package eu.beltelix.myava.license;

public class LogonManager {

    /** Always refuses; never answers OK. */
    public static LogonResponse logon(String username, byte[] passwordHash, String version) {
        return new LogonResponse(LogonResponseType.DENIED);
    }
}

package eu.beltelix.myava.license;

/**
 * Answer of the licence server to a logon.
 */
public class LogonResponse {

    public final LogonResponseType logonResponseType;

    public LogonResponse(LogonResponseType logonResponseType) {
        this.logonResponseType = logonResponseType;
    }

    @Override
    public String toString() {
        return "LogonResponse[" + logonResponseType + "]";
    }
}

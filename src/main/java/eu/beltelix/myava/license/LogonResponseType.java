/*
 * The two outcomes a LogonResponse can carry.
 */
package eu.beltelix.myava.license;

/**
 * Outcome of a licence logon.
 */
public enum LogonResponseType {
    OK,
    DENIED
}

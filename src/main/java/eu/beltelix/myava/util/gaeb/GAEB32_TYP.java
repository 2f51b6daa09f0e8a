/*
 * Names the two exchange phases; the digits after the X are what Gaeb32x81 writes as, and checks
 * against, the DP value.
 */
package eu.beltelix.myava.util.gaeb;

/**
 * Exchange phases of GAEB DA XML 3.2 offered for export.
 */
public enum GAEB32_TYP {
    X81, X82
}

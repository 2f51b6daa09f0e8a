/*
 * Plain holder for one parsed ArchVision row, filled by importMassen.
 */
package eu.beltelix.myava.util.bim.archvision;

import eu.beltelix.myava.project._2017.Masse;

/**
 * One quantity line of an ArchVision Excel file.
 */
public class ArchVisionLine {

    /** Id of the BIM object; a re-import finds its quantity line by it. */
    public String id;
    /**
     * Dotted Kodex of the target position.
     */
    public String tariffa;
    public Masse quantita;
}

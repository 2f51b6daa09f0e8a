package eu.beltelix.myava.util.bim.archvision;

import eu.beltelix.myava.project._2017.Masse;

/**
 * One quantity line of an ArchVision Excel file.
 */
public class ArchVisionLine {

    public String tariffa;
    public Masse quantita;
}

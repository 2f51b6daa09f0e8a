/*
 * Holds one quantity line read from a BIM XCA file as public text fields and turns its quantity
 * text into a Masse expression.
 */
package eu.beltelix.myava.util.bim.xca;

/**
 * One quantity line of a BIM XCA file.
 */
public class XCALine {

    /** Kodex of the position the quantity belongs to. */
    public String codetext;
    /** Id of the BIM component; a re-import finds its quantity line by it. */
    public String allrightCompId;
    public String nomeOggetto;
    public String nome;
    /** The quantity as written in the file (a number or a product, with decimal point or comma). */
    public String quantita;

    /** The quantity of the line as a Masse expression. */
    public String getMasseExpression() {
        // Null stays null. Otherwise the text is trimmed, commas become decimal points, and every
        // "x" or "×" becomes "*"; for example " 2,5 x 3" becomes "2.5 * 3".
        return quantita == null ? null : quantita.trim().replace(',', '.').replace('x', '*').replace('×', '*');
    }
}

package eu.beltelix.myava.util.bim.xca;

/**
 * One quantity line of a BIM XCA file.
 */
public class XCALine {

    public String codetext;

    /** The quantity of the line as a Masse expression. */
    public String getMasseExpression() {
        throw new UnsupportedOperationException("not written yet");
    }
}

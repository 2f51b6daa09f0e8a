/*
 * Edits a leaf position's unit price calculation text. The result is shown live, and a valid
 * result is written back as the unit price. calculate evaluates the text line by line with a small
 * recursive descent Parser: sum handles + and -, product handles * and /, and factor handles unary
 * minus, brackets and numbers, which gives * and / priority over + and -. Invalid text only shows
 * an error and leaves the unit price as it was.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

/**
 * Controller of the unit price calculation of a leaf position (EinheitspreisBerechnungLayout.fxml).
 * The calculation is the text of the position's einheitspreisBerechnung: each line an arithmetic
 * expression (+ - * / and brackets, decimal comma or point); the lines add up to the unit price.
 */
public class EinheitspreisBerechnungLayoutController {

    @FXML
    TextArea textAreaBerechnung;

    @FXML
    TextField labelErgebnis;

    @FXML
    ResourceBundle resources;

    public void updateData(Leistung3 l3, Properties props, boolean viewOnly) {
        textAreaBerechnung.setText(l3.p.getEinheitspreisBerechnung());
        textAreaBerechnung.setEditable(!viewOnly);
        // Shows the stored calculation's result before any edit.
        showErgebnis(l3.p.getEinheitspreisBerechnung());
        textAreaBerechnung.textProperty().addListener((o, a, text) -> {
            // A blank text is stored as no calculation (null).
            l3.p.setEinheitspreisBerechnung(text == null || text.isBlank() ? null : text);
            BigDecimal ep = showErgebnis(text);
            // The unit price and amount change only for a valid, non-blank calculation.
            if (ep != null) {
                l3.setEinheitspreis(ep);
                l3.updateBetrag();
            }
        });
    }

    /**
     * Returns null when the text is blank or invalid; the label then shows nothing or the error
     * message.
     */
    private BigDecimal showErgebnis(String text) {
        BigDecimal ep = null;
        try {
            ep = calculate(text);
            labelErgebnis.setText(ep == null ? "" : "= " + NumberToFormat.format2(ep) + " \u20ac");
        } catch (IllegalArgumentException | ArithmeticException e) {
            labelErgebnis.setText(resources.getString("lbl.fehler") + ": " + e.getMessage());
        }
        return ep;
    }

    /** The sum of the lines, rounded to 2 decimals; null for a blank text. */
    static BigDecimal calculate(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (String line : text.split("\n")) {
            if (!line.isBlank()) {
                // Spaces and tabs are removed before parsing.
                Parser p = new Parser(line.replace(" ", "").replace("\t", ""));
                BigDecimal v = p.sum();
                // Characters left over after a full parse make the line invalid; for example,
                // "2*3x" stops at "x".
                if (p.pos < p.s.length()) {
                    throw new IllegalArgumentException(line);
                }
                sum = sum.add(v);
            }
        }
        // For example, "2*3,5" and "10/4" on two lines give 7.0 + 2.5 = 9.50.
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    private static class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        BigDecimal sum() {
            BigDecimal v = product();
            while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                v = s.charAt(pos++) == '+' ? v.add(product()) : v.subtract(product());
            }
            return v;
        }

        BigDecimal product() {
            BigDecimal v = factor();
            while (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/')) {
                // Division uses 16 significant digits, so 10/3 gives a result instead of throwing.
                // Dividing by zero still throws an ArithmeticException, which is shown as an
                // error.
                v = s.charAt(pos++) == '*' ? v.multiply(factor()) : v.divide(factor(), MathContext.DECIMAL64);
            }
            return v;
        }

        BigDecimal factor() {
            // Unary minus applies to the next factor; for example, "--2" is 2.
            if (pos < s.length() && s.charAt(pos) == '-') {
                pos++;
                return factor().negate();
            }
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++;
                BigDecimal v = sum();
                if (pos >= s.length() || s.charAt(pos++) != ')') {
                    throw new IllegalArgumentException(s);
                }
                return v;
            }
            int start = pos;
            // Reads digits, commas and points, and commas become points. "1,5" gives 1.5, but
            // "1.000,5" becomes "1.000.5" and is rejected. An empty token, as in "2*", is rejected
            // too.
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == ',' || s.charAt(pos) == '.')) {
                pos++;
            }
            try {
                return new BigDecimal(s.substring(start, pos).replace(',', '.'));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(s);
            }
        }
    }
}

/*
 * Computes quantities from quantity lines. The set A–F texts of a line are parsed by a small
 * recursive-descent evaluator and multiplied together. A line with a MassenReferenzId first sums
 * the lines of the referenced leaf, which is searched for in the project's Leistungen and then in
 * each Bauteil. A visited set carried through the recursion detects reference cycles, and the
 * public per-line method turns that exception into null. Sums skip lines whose quantity is null
 * and stay null when no line contributes. Further helpers build formula text, assign reference ids
 * and filter by Teilabschnitt.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Quantity arithmetic; Massen references are resolved through the cache.
 * <p>
 * A quantity line multiplies the values of its set factor expressions A–F. A line with a Massen
 * reference takes the quantity of the position whose MassenReferenzId it names, times its own set
 * factors. A Zwischensumme line holds no quantity of its own and is left out of the sums.
 */
public class MassenUtil {

    /** Sum of the lines; null when no line has a quantity. */
    public static BigDecimal getMasse(List<Masse> massen, ProjectCache projectCache) {
        // Optional.empty() means that no Teilabschnitt filter is applied.
        return getMasse(massen, Optional.empty(), projectCache);
    }

    /**
     * Quantity of one line; null for an empty line, a Zwischensumme, an expression that does not
     * parse or a reference that leads back to itself.
     */
    public static BigDecimal getMasse(Masse masse, ProjectCache projectCache) {
        // Each call starts its own visited set, so a cycle anywhere in the chain makes this whole
        // line null, not just the cyclic part.
        try {
            return getMasse(masse, projectCache, new HashSet<>());
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /** Follows reference chains; throws IllegalStateException at a reference back into the chain. */
    private static BigDecimal getMasse(Masse masse, ProjectCache projectCache, Set<String> visited) {
        // A Zwischensumme inside a referenced position likewise contributes nothing to the sum.
        if (masse == null || Boolean.TRUE.equals(masse.isZwischensumme())) {
            return null;
        }
        BigDecimal result = null;
        if (isMassenReferenz(masse)) {
            // Without a cache a reference cannot be resolved, so the line has no quantity.
            if (projectCache == null) {
                return null;
            }
            // The id is added on entering and removed after the target's lines are summed, so only
            // a reference back into the current chain throws: A→B→A fails, but two sibling lines
            // may both reference B.
            if (!visited.add(masse.getMassenReferenzId())) {
                throw new IllegalStateException("Circular Massen reference " + masse.getMassenReferenzId());
            }
            Map.Entry<String, LeistungPosition> target = findReferenz(projectCache, masse.getMassenReferenzId());
            if (target == null) {
                return null;
            }
            // The sum of the referenced position becomes the starting value for this line's own
            // factors.
            for (Masse m : target.getValue().getMasse()) {
                BigDecimal bd = getMasse(m, projectCache, visited);
                if (bd != null) {
                    result = result == null ? bd : result.add(bd);
                }
            }
            visited.remove(masse.getMassenReferenzId());
            // When the referenced position has no quantity, the line's own factors are not applied
            // to nothing; the line stays null.
            if (result == null) {
                return null;
            }
        }
        // Multiplying starts from the referenced sum or, for a plain line, from the first factor:
        // a referenced sum of 12 with A "0,5" gives 6, and A "2" with B "3" gives 6. A plain line
        // without factors stays null.
        try {
            for (String factor : getFactors(masse)) {
                BigDecimal bd = evaluate(factor);
                result = result == null ? bd : result.multiply(bd);
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return result;
    }

    /**
     * Factors are taken in the order A to F; blank fields are skipped and the rest are trimmed.
     */
    private static List<String> getFactors(Masse masse) {
        List<String> factors = new ArrayList<>();
        for (String s : new String[] { masse.getA(), masse.getB(), masse.getC(), masse.getD(), masse.getE(), masse.getF() }) {
            if (s != null && !s.isBlank()) {
                factors.add(s.trim());
            }
        }
        return factors;
    }

    /**
     * Value of an arithmetic expression with + - * / and brackets; a decimal comma or point, e.g.
     * "2*(1,5+0.5)" gives 4. Throws IllegalArgumentException when the text does not parse.
     */
    static BigDecimal evaluate(String expression) {
        // Only the space character is removed; the decimal comma becomes a point, so "1,5" is read
        // as 1.5.
        String s = expression.replace(" ", "").replace(',', '.');
        // A one-element array serves as the read position that the recursive methods share and
        // advance.
        int[] pos = { 0 };
        BigDecimal result = evaluateSum(s, pos);
        // Text left unread, as in "2)" or "2x", rejects the whole expression.
        if (pos[0] != s.length()) {
            throw new IllegalArgumentException("Invalid expression: " + expression);
        }
        return result;
    }

    /**
     * Sum level, evaluated left to right: "5-2-1" gives (5-2)-1 = 2.
     */
    private static BigDecimal evaluateSum(String s, int[] pos) {
        BigDecimal result = evaluateProduct(s, pos);
        while (pos[0] < s.length() && (s.charAt(pos[0]) == '+' || s.charAt(pos[0]) == '-')) {
            char op = s.charAt(pos[0]++);
            BigDecimal bd = evaluateProduct(s, pos);
            result = op == '+' ? result.add(bd) : result.subtract(bd);
        }
        return result;
    }

    /**
     * The product level binds tighter than the sum level. Division rounds to
     * MathContext.DECIMAL64, 16 significant digits, so 1/3 gives 0.3333333333333333.
     */
    private static BigDecimal evaluateProduct(String s, int[] pos) {
        BigDecimal result = evaluateFactor(s, pos);
        while (pos[0] < s.length() && (s.charAt(pos[0]) == '*' || s.charAt(pos[0]) == '/')) {
            char op = s.charAt(pos[0]++);
            BigDecimal bd = evaluateFactor(s, pos);
            if (op == '/') {
                if (bd.signum() == 0) {
                    throw new IllegalArgumentException("Division by zero");
                }
                result = result.divide(bd, MathContext.DECIMAL64);
            } else {
                result = result.multiply(bd);
            }
        }
        return result;
    }

    private static BigDecimal evaluateFactor(String s, int[] pos) {
        // Unary signs recurse: "--2" gives 2 and "-(1+1)" gives -2.
        if (pos[0] < s.length() && (s.charAt(pos[0]) == '-' || s.charAt(pos[0]) == '+')) {
            boolean negate = s.charAt(pos[0]++) == '-';
            BigDecimal bd = evaluateFactor(s, pos);
            return negate ? bd.negate() : bd;
        }
        if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
            pos[0]++;
            BigDecimal bd = evaluateSum(s, pos);
            if (pos[0] >= s.length() || s.charAt(pos[0]) != ')') {
                throw new IllegalArgumentException("Missing )");
            }
            pos[0]++;
            return bd;
        }
        int start = pos[0];
        // Reads a run of digits and points. An empty run, as at the end of "2*", or several
        // points, as in "1.2.3", fails in the BigDecimal constructor and is reported as
        // IllegalArgumentException.
        while (pos[0] < s.length() && (Character.isDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '.')) {
            pos[0]++;
        }
        try {
            return new BigDecimal(s.substring(start, pos[0]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid number at " + start + ": " + s, e);
        }
    }

    /**
     * Sum of the lines of one Teilabschnitt: {@code Optional.empty()} takes every line,
     * {@code Optional.of("")} the lines without Teilabschnitt. Null when no line has a quantity.
     */
    public static BigDecimal getMasse(List<? extends Masse> massen, Optional<String> teilabschnittId, ProjectCache projectCache) {
        BigDecimal sum = null;
        // A null list counts as having no quantity.
        if (massen == null) {
            return null;
        }
        for (Masse m : massen) {
            if (teilabschnittId.isPresent()) {
                // A missing Teilabschnitt is treated as "", which is why Optional.of("") selects
                // the lines without one.
                String ta = m.getTeilabschnitt() == null ? "" : m.getTeilabschnitt();
                if (!ta.equals(teilabschnittId.get())) {
                    continue;
                }
            }
            // Each line is evaluated on its own, with its own cycle check.
            BigDecimal bd = getMasse(m, projectCache);
            if (bd != null) {
                sum = sum == null ? bd : sum.add(bd);
            }
        }
        return sum;
    }

    /** True for a line without factors, description, reference or subtotal flag. */
    public static boolean isAllUnset(Masse masse) {
        // A description entry counts as unset when its value is null or blank.
        return getFactors(masse).isEmpty() && !isMassenReferenz(masse) && !Boolean.TRUE.equals(masse.isZwischensumme())
                && masse.getBeschreibung().stream().allMatch(ls -> ls.getValue() == null || ls.getValue().isBlank());
    }

    public static boolean isMassenReferenz(Masse masse) {
        // An empty id counts as no reference.
        return masse.getMassenReferenzId() != null && !masse.getMassenReferenzId().isEmpty();
    }

    /**
     * The line as text: the Kodex of a referenced position in brackets, then the set factors, e.g.
     * "[01.02.03] * 0,5" or "2 * 3".
     */
    public static String getFormel(Masse masse, ProjectCache projectCache) {
        if (masse == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        if (isMassenReferenz(masse)) {
            // If there is no cache or the reference does not resolve, the raw id is shown in the
            // brackets instead of the Kodex.
            Map.Entry<String, LeistungPosition> target = projectCache == null ? null : findReferenz(projectCache, masse.getMassenReferenzId());
            parts.add("[" + (target == null ? masse.getMassenReferenzId() : target.getKey()) + "]");
        }
        parts.addAll(getFactors(masse));
        // The factor texts appear as typed, trimmed and with the comma kept, joined by " * ".
        return String.join(" * ", parts);
    }

    /** The leaf position with this MassenReferenzId and its composed Kodex, in the Ausschreibung or a Bauteil. */
    private static Map.Entry<String, LeistungPosition> findReferenz(ProjectCache projectCache, String massenReferenzId) {
        // The project's own Leistungen are searched first, then the Bauteile in order, and the
        // first match wins.
        Map.Entry<String, LeistungPosition> found = findReferenz(projectCache.getProject().getLeistung(), null, massenReferenzId);
        for (Bauteil bt : projectCache.getProject().getBauteil()) {
            // Once a match is found, the remaining Bauteile are skipped.
            if (found == null) {
                found = findReferenz(bt.getLeistung(), null, massenReferenzId);
            }
        }
        return found;
    }

    private static Map.Entry<String, LeistungPosition> findReferenz(List<LeistungPosition> leistungen, String parentId, String massenReferenzId) {
        for (LeistungPosition lp : leistungen) {
            String id = parentId == null ? lp.getId() : parentId + "." + lp.getId();
            // Only leaves can match; a group with the same id is descended into instead.
            if (lp.getLeistung().isEmpty() && massenReferenzId.equals(lp.getMassenReferenzId())) {
                return new AbstractMap.SimpleEntry<>(id, lp);
            }
            // The search is depth-first, so the first match in tree order is returned.
            Map.Entry<String, LeistungPosition> found = findReferenz(lp.getLeistung(), id, massenReferenzId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Gives {@code target} a MassenReferenzId when it has none (prefixed with the Bauteil's uuid
     * inside a Bauteil) and points {@code newMasse} at it.
     */
    public static void setupMassenReferenzId(ProjectCache projectCache, LeistungPosition target, String bauteilUUID, Masse newMasse) {
        // An existing id is kept, so other lines that already point at this position stay valid.
        if (target.getMassenReferenzId() == null || target.getMassenReferenzId().isEmpty()) {
            String id = UUID.randomUUID().toString();
            // Inside a Bauteil the random UUID gets the form "<bauteilUUID>_<uuid>".
            target.setMassenReferenzId(bauteilUUID == null ? id : bauteilUUID + "_" + id);
        }
        newMasse.setMassenReferenzId(target.getMassenReferenzId());
    }

    /**
     * Lines whose Teilabschnitt is none of {@code teilabschnitte} are lines without Teilabschnitt:
     * with {@code clear} their unknown id is removed.
     */
    public static void fixUnknownTeilabschnitte(List<Masse> massen, List<Gruppe.Wert> teilabschnitte, boolean clear) {
        Set<String> ids = teilabschnitte.stream().map(Gruppe.Wert::getId).collect(Collectors.toSet());
        for (Masse m : massen) {
            // With clear false the lines are left unchanged.
            if (clear && m.getTeilabschnitt() != null && !ids.contains(m.getTeilabschnitt())) {
                m.setTeilabschnitt(null);
            }
        }
    }
}

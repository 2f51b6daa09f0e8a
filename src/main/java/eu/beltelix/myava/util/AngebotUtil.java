/*
 * Prices and totals for the Angebote of a project. getEinheitspreis holds the pricing rule: it
 * either looks up the Angebot's own unit price by composed Kodex, or scales the position's price
 * by the Angebot's percentage. createCopyOfProjectWithAngebot writes those prices into a deep
 * copy. getAngebotSummary sums the tender and Angebot amounts over every leaf of the cached,
 * merged positions.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Helpers for the Angebote (tender offers) of a project.
 */
public class AngebotUtil {

    /** Totals of one Angebot; the deltas are in percent and may be null. */
    public static class AngebotSummary {
        public AusschreibungTyp typ;
        /**
         * Angebot total over all leaves, SICHERHEIT included, each leaf amount rounded to cents.
         */
        public BigDecimal sumGesamt;
        public BigDecimal deltaGesamt;
        public BigDecimal deltaOhneSicherheit;
    }

    /** Adds a default Angebot when the project has none. */
    public static void makeSureAngebotExists(Project project) {
        if (project.getAngebot().isEmpty()) {
            Angebot angebot = new Angebot();
            angebot.setName("Angebot 1");
            project.getAngebot().add(angebot);
        }
    }

    /** Returns the selected Angebot, creating or selecting one if needed. */
    public static Angebot makeSureAngebotExistsAndIsSelected(Project project) {
        makeSureAngebotExists(project);
        // If several Angebote are flagged, the first wins and the others keep their flag. If none
        // is flagged, the first Angebot becomes the selected one. get(0) is safe here because the
        // Angebot list is never empty after the call above.
        Angebot angebot = project.getAngebot().stream().filter(Angebot::isAusgewaehlt).findFirst().orElse(project.getAngebot().get(0));
        angebot.setAusgewaehlt(true);
        return angebot;
    }

    /**
     * The unit price the Angebot gives the position with the composed Kodex: for an Einheitspreis
     * tender its own price (a SICHERHEIT position it leaves empty keeps the tender's), otherwise the
     * tender's changed by the Angebot's percentage (not for SICHERHEIT); null when there is none.
     */
    public static BigDecimal getEinheitspreis(Information information, Angebot angebot, String kodex, LeistungPosition lp) {
        // The tender price already includes the position's delta.
        BigDecimal ep = PositionUtil.getEinheitspreisIncludingDelta(lp);
        if (information.getAusschreibungTyp() == AusschreibungTyp.EINHEITSPREIS) {
            // The entry is matched by composed Kodex and the first match wins. No entry gives
            // null.
            BigDecimal epAngebot = angebot.getEinheitspreis().stream().filter(e -> kodex.equals(e.getLeistungId()))
                    .map(Angebot.Einheitspreis::getValue).findFirst().orElse(null);
            // A non-SICHERHEIT position without an Angebot entry stays null, that is, without a
            // price.
            return epAngebot == null && lp.getTyp() == LeistungTyp.SICHERHEIT ? ep : epAngebot;
        }
        if (ep == null || angebot.getProzent() == null || lp.getTyp() == LeistungTyp.SICHERHEIT) {
            return ep;
        }
        // Example: price 50 and Prozent -10 give 50 × 90 / 100 = 45. Dividing by 100 always
        // terminates, so no scale or rounding mode is needed.
        return ep.multiply(BigDecimalUtil.BIG_DECIMAL_100.add(angebot.getProzent())).divide(BigDecimalUtil.BIG_DECIMAL_100);
    }

    /** Copy of the project priced with the Angebot at {@code index}. */
    public static Project createCopyOfProjectWithAngebot(Project project, int index) {
        // Works on a deep copy so the caller's project keeps its tender prices.
        Project copy = ProjectSerDes.deepCopyJAXB(project);
        Angebot angebot = copy.getAngebot().get(index);
        Information information = ProjectUtil.getInformation(copy);
        // The positions of the main list and of every Bauteil are repriced, leaf by leaf.
        LeistungPositionUtil.forEachLeaf(copy.getLeistung(), null, (kodex, lp) -> setEinheitspreis(information, angebot, kodex, lp));
        copy.getBauteil().forEach(bt -> LeistungPositionUtil.forEachLeaf(bt.getLeistung(), null,
                (kodex, lp) -> setEinheitspreis(information, angebot, kodex, lp)));
        return copy;
    }

    private static void setEinheitspreis(Information information, Angebot angebot, String kodex, LeistungPosition lp) {
        lp.setEinheitspreis(getEinheitspreis(information, angebot, kodex, lp));
        // The delta is cleared because the new price already includes it, so it is not applied a
        // second time.
        lp.setEinheitspreisDelta(null);
    }

    /**
     * Sums tender and Angebot amounts over every leaf of the merged list. The deltas compare the
     * Angebot with the tender: for example, tender 1000 and Angebot 950 give deltaGesamt -5.00.
     */
    public static AngebotSummary getAngebotSummary(ProjectCache projectCache, Angebot angebot) {
        Information information = projectCache.getInformation();
        // tender, tender without SICHERHEIT, Angebot, Angebot without SICHERHEIT
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        LeistungPositionUtil.forEachLeaf(projectCache.getLeistungenAllMergedAndSorted(), null, (kodex, lp) -> {
            BigDecimal masse = MassenUtil.getMasse(lp.getMasse(), projectCache);
            BigDecimal betrag = LeistungPositionUtil.getBetrag(lp, masse);
            BigDecimal ep = getEinheitspreis(information, angebot, kodex, lp);
            // A missing price or quantity adds zero. Each amount is rounded to cents before it is
            // summed.
            BigDecimal betragAngebot = ep == null || masse == null ? BigDecimal.ZERO : ep.multiply(masse).setScale(2, RoundingMode.HALF_UP);
            sums[0] = sums[0].add(betrag);
            sums[2] = sums[2].add(betragAngebot);
            if (lp.getTyp() != LeistungTyp.SICHERHEIT) {
                sums[1] = sums[1].add(betrag);
                sums[3] = sums[3].add(betragAngebot);
            }
        });
        AngebotSummary summary = new AngebotSummary();
        summary.typ = information.getAusschreibungTyp();
        summary.sumGesamt = sums[2];
        // getDelta yields null when the tender total is zero.
        summary.deltaGesamt = BigDecimalUtil.getDelta(sums[0], sums[2]);
        summary.deltaOhneSicherheit = BigDecimalUtil.getDelta(sums[1], sums[3]);
        return summary;
    }
}

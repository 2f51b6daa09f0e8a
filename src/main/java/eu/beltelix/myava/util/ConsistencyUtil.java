/*
 * Finds every position whose composed Kodex equals a given one, in the Ausschreibung and in each
 * Bauteil, and copies the price, unit and text fields of one position onto all the others.
 * getMatchingPositions walks the trees depth first and builds the dotted Kodex on the way.
 * updateMatchingPositions works on its result and never touches the quantities of a match.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps positions with the same Kodex consistent.
 */
public class ConsistencyUtil {

    /** All positions with this composed Kodex, in the Ausschreibung and in the Bauteile. */
    public static List<LeistungPosition> getMatchingPositions(Project project, String kodex) {
        List<LeistungPosition> matches = new ArrayList<>();
        // Each tree starts with a null parent, so top-level ids stand alone and Kodex "01.02"
        // matches the child "02" of "01".
        addMatchingPositions(project.getLeistung(), null, kodex, matches);
        for (Bauteil bt : project.getBauteil()) {
            addMatchingPositions(bt.getLeistung(), null, kodex, matches);
        }
        return matches;
    }

    private static void addMatchingPositions(List<LeistungPosition> leistungen, String parentId, String kodex, List<LeistungPosition> matches) {
        for (LeistungPosition lp : leistungen) {
            // A top-level position with null id yields a null id, which matches nothing, and its
            // children are then composed from their own ids alone.
            String id = parentId == null ? lp.getId() : parentId + "." + lp.getId();
            if (id != null && id.equals(kodex)) {
                matches.add(lp);
            }
            // The walk goes on below every position, matched or not.
            addMatchingPositions(lp.getLeistung(), id, kodex, matches);
        }
    }

    /** Copies prices, units, texts and Zusatzinfo of {@code source} to the matching positions. */
    public static void updateMatchingPositions(Project project, String kodex, LeistungPosition source) {
        for (LeistungPosition lp : getMatchingPositions(project, kodex)) {
            // Skips the source by identity, so it is never copied onto itself.
            if (lp == source) {
                continue;
            }
            lp.setNeupreis(source.isNeupreis());
            lp.setEinheitspreis(source.getEinheitspreis());
            lp.setEinheitspreisDelta(source.getEinheitspreisDelta());
            lp.setEventualPosition(source.isEventualPosition());
            Masseinheit me = null;
            if (source.getMasseinheit() != null) {
                // Each match gets a fresh Masseinheit with copied descriptions, so no two
                // positions share one object; a source without unit clears the unit of the
                // matches.
                me = new Masseinheit();
                for (Masseinheit.Beschreibung b : source.getMasseinheit().getBeschreibung()) {
                    Masseinheit.Beschreibung copy = new Masseinheit.Beschreibung();
                    copy.setLang(b.getLang());
                    copy.setValue(b.getValue());
                    me.getBeschreibung().add(copy);
                }
            }
            lp.setMasseinheit(me);
            for (Position.Beschreibung b : source.getBeschreibung()) {
                // A language missing in the target is created; languages the source lacks stay as
                // they are in the target.
                Position.Beschreibung target = LanguageStringUtil.retrieveOrInitBeschreibung(lp.getBeschreibung(), b.getLang());
                target.setKurztext(b.getKurztext());
                target.setLangtext(b.getLangtext());
                target.setZusatzinfo(b.getZusatzinfo());
            }
        }
    }
}

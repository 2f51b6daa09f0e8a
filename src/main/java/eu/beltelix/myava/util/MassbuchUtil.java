/*
 * Keeps the Abrechnung's Massbuch in step with its position tree. An entry is identified by
 * composed id, Neupreis flag, type (a missing one counts as NACH_MASS), Arbeitskategorie and the
 * set of Gruppe (ref, value) pairs, and it is created when first asked for.
 * updateMassbuchWithAllExpectedMassen walks the sorted Abrechnung positions recursively, building
 * dotted ids, and fills each leaf's still empty entry with copies of the planned and Variante
 * lines, all dated today. The other helpers sort Baufortschritt lines by date, collect Neupreis
 * unit prices by composed id and remove entries left without content.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Entries of the Massbuch (quantity book) of the Abrechnung.
 */
public class MassbuchUtil {

    /**
     * Returns the matching entry, or appends a new one to the given list, which the caller
     * therefore must allow to change.
     */
    public static MassbuchPosition getOrCreateMassbuchPosition(List<MassbuchPosition> massbuch, String idComposed, Boolean neupreis,
            LeistungTyp typ, String arbeitskategorie, List<PositionGruppe> gruppe) {
        // Creation below normalises a null neupreis to false and a null typ to NACH_MASS, the same
        // way the lookup does, so a second call with the same arguments finds this entry instead
        // of adding a duplicate.
        MassbuchPosition mp = getMassbuchPosition(massbuch, idComposed, neupreis, typ, arbeitskategorie, gruppe);
        if (mp == null) {
            mp = new MassbuchPosition();
            mp.setLeistungId(idComposed);
            mp.setNeupreis(Boolean.TRUE.equals(neupreis));
            mp.setTyp(typ == null ? LeistungTyp.NACH_MASS : typ);
            mp.setArbeitskategorie(arbeitskategorie);
            if (gruppe != null) {
                for (PositionGruppe pg : gruppe) {
                    // The Gruppe entries are copied into new objects, so later changes to the
                    // entry's Gruppe do not touch the position's list.
                    PositionGruppe copy = new PositionGruppe();
                    copy.setRef(pg.getRef());
                    copy.setWertRef(pg.getWertRef());
                    mp.getGruppe().add(copy);
                }
            }
            massbuch.add(mp);
        }
        return mp;
    }

    /** The entry of the position with exactly these Gruppe values (null = none); null when missing. */
    public static MassbuchPosition getMassbuchPosition(List<MassbuchPosition> massbuch, String idComposed, Boolean neupreis,
            LeistungTyp typ, String arbeitskategorie, List<PositionGruppe> gruppe) {
        // Comparing sets ignores order and duplicates: [(g1,a),(g2,b)] matches [(g2,b),(g1,a)],
        // and a null list and an empty list both give the empty set.
        Set<List<String>> werte = gruppenWerte(gruppe);
        // Because typ is normalised here, the "null typ matches every type" case of the filter
        // below is never reached from this method.
        return getMassbuchPositionenOhneGruppe(massbuch, idComposed, Boolean.TRUE.equals(neupreis), typ == null ? LeistungTyp.NACH_MASS : typ, arbeitskategorie).stream()
                .filter(mp -> gruppenWerte(mp.getGruppe()).equals(werte)).findFirst().orElse(null);
    }

    /** The Gruppe values as (group, value) pairs. */
    private static Set<List<String>> gruppenWerte(List<PositionGruppe> gruppe) {
        return gruppe == null ? Set.of()
                : gruppe.stream().map(pg -> java.util.Arrays.asList(pg.getRef(), pg.getWertRef())).collect(Collectors.toSet());
    }

    /**
     * The entries of the position whatever their Gruppe values; an entry's missing type counts as
     * NACH_MASS, a missing typ (an import that carries none) matches every type.
     */
    public static List<MassbuchPosition> getMassbuchPositionenOhneGruppe(List<MassbuchPosition> massbuch, String idComposed, boolean neupreis,
            LeistungTyp typ, String arbeitskategorie) {
        return massbuch.stream().filter(mp -> Objects.equals(mp.getLeistungId(), idComposed) && mp.isNeupreis() == neupreis
                && (typ == null || (mp.getTyp() == null ? LeistungTyp.NACH_MASS : mp.getTyp()) == typ)
                && Objects.equals(mp.getArbeitskategorie(), arbeitskategorie)).toList();
    }

    /** Sorts the lines by date, undated lines last; lines of the same date keep their order. */
    public static void sortMasseBaufortschritte(List<MasseBaufortschritt> massen) {
        // The key is the date as LocalDate, with nullsLast putting undated lines at the end;
        // List.sort is stable, which keeps the order of lines with the same date. The list must be
        // modifiable.
        massen.sort(Comparator.comparing((MasseBaufortschritt m) -> TimeUtil.toLocalDate(m.getDatum()),
                Comparator.nullsLast(Comparator.naturalOrder())));
    }

    /**
     * Gives every leaf of the Abrechnung its Massbuch entry and, where that entry has no quantity
     * line yet, copies the quantity lines of the Ausschreibung and of the Varianten into it as lines
     * dated today.
     */
    public static void updateMassbuchWithAllExpectedMassen(ProjectCache projectCache) {
        // The date is computed once, so every line copied in one run carries the same date; a null
        // parent makes top-level ids the plain position ids.
        updateMassbuch(projectCache.getAbrechnung().getMassbuch(), null, projectCache.getLeistungenAllSortedAbrechnung(),
                TimeUtil.toXMLGregorianCalendar(LocalDate.now()));
    }

    private static void updateMassbuch(List<MassbuchPosition> massbuch, String parent, List<LeistungPosition> leistungen,
            javax.xml.datatype.XMLGregorianCalendar datum) {
        for (LeistungPosition lp : leistungen) {
            // Ids are joined with dots: parent "01" and id "02" give "01.02", and one level deeper
            // "01.02.03".
            String idComposed = parent == null ? lp.getId() : parent + "." + lp.getId();
            // Only leaves get Massbuch entries; a position with children just passes its composed
            // id down.
            if (!lp.getLeistung().isEmpty()) {
                updateMassbuch(massbuch, idComposed, lp.getLeistung(), datum);
                continue;
            }
            LeistungTyp typ = lp.getTyp() == null ? LeistungTyp.NACH_MASS : lp.getTyp();
            MassbuchPosition mp = getOrCreateMassbuchPosition(massbuch, idComposed, lp.isNeupreis(), typ, lp.getArbeitskategorie(), lp.getGruppe());
            // Only entries without any Baufortschritt line are filled, so a repeated run neither
            // duplicates lines nor overwrites recorded progress.
            if (mp.getMasseBaufortschritt().isEmpty()) {
                for (Masse m : lp.getMasse()) {
                    mp.getMasseBaufortschritt().add(copy(m, datum));
                }
                // The entry's own Variante lines come after the position's planned lines.
                for (Masse m : mp.getMasseVariante()) {
                    mp.getMasseBaufortschritt().add(copy(m, datum));
                }
            }
        }
    }

    /** A Baufortschritt line of that date with the texts, A–F, Teilabschnitt and quantity reference of m. */
    private static MasseBaufortschritt copy(Masse m, javax.xml.datatype.XMLGregorianCalendar datum) {
        MasseBaufortschritt mbf = new MasseBaufortschritt();
        // The Beschreibung elements themselves are added, not copied, so both lines hold the same
        // objects.
        mbf.getBeschreibung().addAll(m.getBeschreibung());
        mbf.setA(m.getA());
        mbf.setB(m.getB());
        mbf.setC(m.getC());
        mbf.setD(m.getD());
        mbf.setE(m.getE());
        mbf.setF(m.getF());
        mbf.setZwischensumme(m.isZwischensumme());
        mbf.setTeilabschnitt(m.getTeilabschnitt());
        mbf.setMassenReferenzId(m.getMassenReferenzId());
        mbf.setDatum(datum);
        return mbf;
    }

    /** The unit prices of the Abrechnung's Neupreise, keyed by composed id. */
    public static Map<String, BigDecimal> getEinheitspreiseForNeupreise(Project.Abrechnung abrechnung) {
        // One map collects every level of the Neupreis tree.
        Map<String, BigDecimal> map = new HashMap<>();
        putEinheitspreise(map, null, abrechnung.getNeupreis());
        return map;
    }

    private static void putEinheitspreise(Map<String, BigDecimal> map, String parent, List<LeistungPosition> leistungen) {
        for (LeistungPosition lp : leistungen) {
            String idComposed = parent == null ? lp.getId() : parent + "." + lp.getId();
            // Leaves without a unit price are left out, so looking them up gives null, just as for
            // an unknown id.
            if (lp.getLeistung().isEmpty()) {
                if (lp.getEinheitspreis() != null) {
                    // If a composed id occurs twice, the later price overwrites the earlier one.
                    map.put(idComposed, lp.getEinheitspreis());
                }
            } else {
                putEinheitspreise(map, idComposed, lp.getLeistung());
            }
        }
    }

    /** Removes the Massbuch entries that hold no quantity line, no Variante line and no Weitervergabe. */
    public static void clearEmptyMassenEintraege(Project.Abrechnung abrechnung) {
        // Removes the entries from the Abrechnung's own list in place.
        abrechnung.getMassbuch().removeIf(mp -> mp.getMasseBaufortschritt().isEmpty() && mp.getMasseVariante().isEmpty()
                && mp.getWeitervergabe().isEmpty());
    }
}

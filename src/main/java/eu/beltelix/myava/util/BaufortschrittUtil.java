/*
 * Builds per-stage views of a project's accounting. getRange turns an index into the ordered
 * Baufortschritt list into a date window, and index size stands for the open stage.
 * getProjectCopyForBaufortschritte deep-copies the project and keeps only the Massbuch lines
 * inside the union of the requested windows. Unless keepAll is set, it then prunes the Massbuch
 * entries left empty and the positions that no longer have a matching entry.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.javafx.RangeDatePicker;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Helpers for the Baufortschritte (progress / billing stages) of a project. A Baufortschritt
 * holds the quantity lines dated after the previous one's date up to its own date; the open
 * (system) stage holds the lines after the last one and the undated lines.
 */
public class BaufortschrittUtil {

    /**
     * Project copy holding the given Baufortschritte; a null entry stands for the open one. The
     * copy keeps only their quantity lines; unless keepAll, only the positions that still have
     * lines stay.
     */
    public static Project getProjectCopyForBaufortschritte(ProjectCache projectCache,
            List<Baufortschritt> baufortschritte, boolean keepAll) {
        // The cached project stays untouched; all filtering happens on the copy.
        Project copy = ProjectSerDes.deepCopyJAXB(projectCache.getProject());
        Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(copy);
        List<Baufortschritt> original = projectCache.getAbrechnung().getBaufortschritt();
        List<RangeDatePicker.DateRange> ranges = baufortschritte.stream()
                .map(bf -> getRange(original, bf == null ? original.size() : original.indexOf(bf))).toList();
        for (MassbuchPosition mp : abrechnung.getMassbuch()) {
            // A line survives when any requested window contains its date, so the windows act as a
            // union.
            mp.getMasseBaufortschritt().removeIf(m -> ranges.stream().noneMatch(r -> contains(r, TimeUtil.toLocalDate(m.getDatum()))));
        }
        if (!keepAll) {
            // Empty entries go first, so prune only finds entries that still have lines.
            abrechnung.getMassbuch().removeIf(mp -> mp.getMasseBaufortschritt().isEmpty());
            prune(abrechnung.getMassbuch(), null, copy.getLeistung());
            for (Bauteil bauteil : copy.getBauteil()) {
                prune(abrechnung.getMassbuch(), null, bauteil.getLeistung());
            }
            prune(abrechnung.getMassbuch(), null, abrechnung.getNeupreis());
        }
        return copy;
    }

    /** The range of the Baufortschritt at index; index = size is the open stage. */
    private static RangeDatePicker.DateRange getRange(List<Baufortschritt> baufortschritte, int index) {
        // With stage dates on day 10 and day 20: index 1 gives days 11 to 20, and index 2 (the
        // open stage) runs from day 21 with no end. The windows tile time only if the dates ascend
        // in list order.
        LocalDate previous = index == 0 ? null : TimeUtil.toLocalDate(baufortschritte.get(index - 1).getDatum());
        LocalDate from = previous == null ? null : previous.plusDays(1);
        LocalDate to = index == baufortschritte.size() ? null : TimeUtil.toLocalDate(baufortschritte.get(index).getDatum());
        return new RangeDatePicker.DateRange(from, to);
    }

    /** Whether the date lies in the range; an undated line lies only in the open one. */
    private static boolean contains(RangeDatePicker.DateRange range, LocalDate date) {
        if (date == null) {
            // An undated line lies only in a range without an end, that is, the open stage.
            return range.getEndDate() == null;
        }
        return (range.getInitialDate() == null || !date.isBefore(range.getInitialDate()))
                && (range.getEndDate() == null || !date.isAfter(range.getEndDate()));
    }

    /** Removes the leaves without a Massbuch entry and the categories left empty. */
    private static void prune(List<MassbuchPosition> massbuch, String parent, List<LeistungPosition> leistungen) {
        leistungen.removeIf(lp -> {
            // Parent "01" and id "02" give "01.02", the Kodex the Massbuch is searched by.
            String idComposed = parent == null ? lp.getId() : parent + "." + lp.getId();
            if (lp.getLeistung().isEmpty()) {
                // A position without a type is looked up as NACH_MASS.
                LeistungTyp typ = lp.getTyp() == null ? LeistungTyp.NACH_MASS : lp.getTyp();
                return MassbuchUtil.getMassbuchPositionenOhneGruppe(massbuch, idComposed, lp.isNeupreis(), typ, lp.getArbeitskategorie())
                        .isEmpty();
            }
            prune(massbuch, idComposed, lp.getLeistung());
            // A category goes when all its children went. One with no children from the start is
            // treated as a leaf above.
            return lp.getLeistung().isEmpty();
        });
    }

    /** Project copy for one Baufortschritt; null stands for the open state. */
    public static Project getProjectCopyForBaufortschritt(ProjectCache projectCache, Baufortschritt baufortschritt,
            boolean keepAll) {
        // Arrays.asList is used because it accepts the null that stands for the open stage, which
        // List.of would reject.
        return getProjectCopyForBaufortschritte(projectCache, Arrays.asList(baufortschritt), keepAll);
    }

    /** A new Baufortschritt up to today. */
    public static Baufortschritt createBaufortschritt() {
        Baufortschritt bf = new Baufortschritt();
        bf.setId(UUID.randomUUID().toString());
        bf.setDatum(TimeUtil.toXMLGregorianCalendar(LocalDate.now()));
        return bf;
    }

    /** 1-based display number of the Baufortschritt; null when it is not one of the Abrechnung. */
    public static Integer getBaufortschrittId(Project.Abrechnung abrechnung, Baufortschritt baufortschritt) {
        int index = abrechnung.getBaufortschritt().indexOf(baufortschritt);
        // indexOf uses equals. The first stage gives 1.
        return index < 0 ? null : index + 1;
    }

    /** The first and the last date of the project's quantity lines; null bounds without any. */
    public static RangeDatePicker.DateRange getMinMaxRange(Project project) {
        List<LocalDate> dates = new ArrayList<>();
        for (MassbuchPosition mp : ProjectUtil.getAbrechnung(project).getMassbuch()) {
            for (MasseBaufortschritt m : mp.getMasseBaufortschritt()) {
                dates.add(TimeUtil.toLocalDate(m.getDatum()));
            }
        }
        // Undated lines are ignored; the rest are sorted in natural date order.
        dates.removeIf(Objects::isNull);
        dates.sort(null);
        return dates.isEmpty() ? new RangeDatePicker.DateRange(null, null)
                : new RangeDatePicker.DateRange(dates.getFirst(), dates.getLast());
    }

    /** Range of dates allowed for measuring: after the last Baufortschritt, without an end. */
    public static RangeDatePicker.DateRange getPossibleRange(Project.Abrechnung abrechnung) {
        // Starts the day after the last stage's date. With no stages, both bounds are null.
        return getRange(abrechnung.getBaufortschritt(), abrechnung.getBaufortschritt().size());
    }

    /** Fills id and texts of the default root category. */
    public static void initRootLeistungPosition(LeistungPosition root) {
        // The root category always gets id "NP" and German and Italian short texts.
        root.setId("NP");
        for (String[] text : new String[][] {{"de", "Neupreise"}, {"it", "Nuovi prezzi"}}) {
            Position.Beschreibung beschreibung = new Position.Beschreibung();
            beschreibung.setLang(text[0]);
            beschreibung.setKurztext(text[1]);
            root.getBeschreibung().add(beschreibung);
        }
    }
}

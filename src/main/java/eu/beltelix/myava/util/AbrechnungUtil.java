/*
 * Reads accounting data of a project. getMassenFromTo walks the Massbuch, keeps each entry's lines
 * that pass isInRange and are not all unset, and gathers them under a position key. Entries with
 * equal keys share one list. getProjectContactName formats a numbered contact label.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.ProjectContact;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the Abrechnung (accounting) part of a project.
 */
public class AbrechnungUtil {

    /** Quantity lines measured from {@code from} to {@code to} (both inclusive), keyed by position; empty lines left out. */
    public static Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> getMassenFromTo(Project.Abrechnung abrechnung,
            LocalDate from, LocalDate to) {
        // LinkedHashMap keeps keys in Massbuch order. computeIfAbsent appends to an existing list
        // when a later entry yields an equal key.
        Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> massen = new LinkedHashMap<>();
        for (MassbuchPosition mp : abrechnung.getMassbuch()) {
            List<MasseBaufortschritt> inRange = mp.getMasseBaufortschritt().stream().filter(m -> isInRange(m, from, to) && !MassenUtil.isAllUnset(m)).toList();
            if (!inRange.isEmpty()) {
                // An entry without groups gets a plain LeistungUID. One with groups gets a
                // LeistungUIDGruppen that also carries the group list.
                LeistungPositionUtil.LeistungUID luid = mp.getGruppe().isEmpty()
                        ? new LeistungPositionUtil.LeistungUID(mp.getLeistungId(), mp.getTyp(), mp.isNeupreis(), mp.getArbeitskategorie())
                        : new LeistungPositionUtil.LeistungUIDGruppen(mp.getLeistungId(), mp.getTyp(), mp.isNeupreis(), mp.getArbeitskategorie(), mp.getGruppe());
                massen.computeIfAbsent(luid, k -> new ArrayList<>()).addAll(inRange);
            }
        }
        return massen;
    }

    /** Whether the line is dated from {@code from} to {@code to}, both inclusive; a null bound sets no limit. */
    public static boolean isInRange(MasseBaufortschritt masse, LocalDate from, LocalDate to) {
        LocalDate datum = TimeUtil.toLocalDate(masse.getDatum());
        // An undated line never counts, even when both bounds are null. With from equal to to,
        // only lines of that one day pass.
        return datum != null && (from == null || !datum.isBefore(from)) && (to == null || !datum.isAfter(to));
    }

    /** Display name of the contact at {@code index} of the Abrechnung's contacts. */
    public static String getProjectContactName(ProjectContact projectContact, int index) {
        String name = projectContact.getContact() == null ? null : projectContact.getContact().getName();
        // Index 0 with name "Bau" gives "1: Bau". A missing contact or a blank name gives just
        // "1".
        return (index + 1) + (name == null || name.isBlank() ? "" : ": " + name);
    }
}

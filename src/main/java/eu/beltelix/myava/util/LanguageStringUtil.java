/*
 * Finds the entry for a language code in the model's language lists, and optionally appends a new
 * one that has only its language set. The retrieveOrInit methods reuse the matching retrieve
 * method, so the first entry with the code wins. Because the new entry goes into the caller's
 * list, repeated calls return the same object and never add a duplicate.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;

import java.util.List;

/**
 * Lookup of the language-dependent entries ("de", "it") of the model.
 */
public class LanguageStringUtil {

    public static LanguageString retrieveLanguageString(List<LanguageString> list, String lang) {
        // lang must be non-null; an entry whose lang is null never matches.
        return list.stream().filter(ls -> lang.equals(ls.getLang())).findFirst().orElse(null);
    }

    public static LanguageString retrieveOrInitLanguageString(List<LanguageString> list, String lang) {
        LanguageString ls = retrieveLanguageString(list, lang);
        if (ls == null) {
            ls = new LanguageString();
            ls.setLang(lang);
            list.add(ls);
        }
        return ls;
    }

    public static Position.Beschreibung retrieveBeschreibung(List<Position.Beschreibung> list, String lang) {
        return list.stream().filter(b -> lang.equals(b.getLang())).findFirst().orElse(null);
    }

    public static Position.Beschreibung retrieveOrInitBeschreibung(List<Position.Beschreibung> list, String lang) {
        Position.Beschreibung b = retrieveBeschreibung(list, lang);
        if (b == null) {
            b = new Position.Beschreibung();
            b.setLang(lang);
            list.add(b);
        }
        return b;
    }

    /**
     * Repeats the same search inline because Masseinheit.Beschreibung is a different type.
     */
    public static Masseinheit.Beschreibung retrieveOrInitMasseinheitBeschreibung(List<Masseinheit.Beschreibung> list, String lang) {
        Masseinheit.Beschreibung b = list.stream().filter(x -> lang.equals(x.getLang())).findFirst().orElse(null);
        if (b == null) {
            b = new Masseinheit.Beschreibung();
            b.setLang(lang);
            list.add(b);
        }
        return b;
    }
}

package eu.beltelix.myava.util.excel;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Import of Leistungen from a Kosten32 Excel file, with its Teilabschnitte as group values.
 */
public class Kosten32Importer {

    /** The imported positions and the group values found, keyed by their name. */
    public record LeitungenWithGruppen(Map<String, Gruppe.Wert> gruppen, List<LeistungPosition> leistungen) {}

    public static LeitungenWithGruppen getLeistungen(File f) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}

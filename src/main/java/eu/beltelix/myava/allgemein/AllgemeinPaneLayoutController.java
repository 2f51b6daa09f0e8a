/*
 * Returns the section's tips as HTML snippets using bold and italic tags, in Italian when the
 * locale is Locale.ITALY and in German otherwise. Both lists hold the same eight tips in the same
 * order.
 */
package eu.beltelix.myava.allgemein;

import eu.beltelix.myava.AbstractPaneLayoutController;
import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.util.List;
import java.util.Locale;

/**
 * Controller of the Allgemein section pane (toolbar and tips).
 */
public class AllgemeinPaneLayoutController extends AbstractPaneLayoutController {

    /** The tips of the section as HTML snippets. */
    public List<String> getAllTips() {
        // Compared by reference, so only an object identical to Locale.ITALY selects Italian; any
        // other locale, including Locale.ITALIAN, gets the German list.
        if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
            // List.of returns an unmodifiable list, so callers cannot add or remove tips.
            return List.of(
                    "Nelle tabelle <b>Ctrl+C</b>, <b>Ctrl+V</b> e <b>Ctrl+X</b> copiano, incollano e tagliano le righe selezionate, anche tra due progetti aperti.",
                    "<b>Ctrl+F</b> apre la ricerca nell'elenco delle prestazioni.",
                    "In una cella in modifica <b>Tab</b> passa alla cella successiva, <b>Shift+Tab</b> a quella precedente; <b>Invio</b> passa alla riga successiva e sull'ultima riga ne aggiunge una nuova.",
                    "Il clic destro sull'intestazione di una colonna apre il suo filtro: si scelgono i valori da mostrare; <i>RESET ALL</i> mostra di nuovo tutte le righe.",
                    "Il pulsante <b>Excel</b> esporta la tabella come appare, con il filtro attivo.",
                    "Larghezza, ordine e visibilità delle colonne vengono salvati nel progetto.",
                    "Un riferimento di quantità riprende la quantità di un'altra voce e la segue quando cambia.",
                    "Le voci della <b>zona pericolosa</b> non si possono annullare: salvare prima una copia del progetto.");
        }
        // The German list is the default for every locale other than Locale.ITALY.
        return List.of(
                "In den Tabellen kopieren, einfügen und ausschneiden <b>Strg+C</b>, <b>Strg+V</b> und <b>Strg+X</b> die gewählten Zeilen, auch zwischen zwei geöffneten Projekten.",
                "<b>Strg+F</b> öffnet die Suche im Leistungsverzeichnis.",
                "In einer Zelle in Bearbeitung springt <b>Tab</b> zur nächsten Zelle, <b>Umschalt+Tab</b> zur vorigen; <b>Enter</b> geht zur nächsten Zeile und fügt in der letzten Zeile eine neue an.",
                "Ein Rechtsklick auf einen Spaltenkopf öffnet dessen Filter: dort wählt man die Werte, die gezeigt werden; <i>RESET ALL</i> zeigt wieder alle Zeilen.",
                "Die Schaltfläche <b>Excel</b> exportiert die Tabelle so, wie sie gerade gefiltert ist.",
                "Breite, Reihenfolge und Sichtbarkeit der Spalten werden im Projekt gespeichert.",
                "Eine Massenreferenz übernimmt die Menge einer anderen Position und folgt ihr, wenn sie sich ändert.",
                "Die Einträge der <b>Gefahrenzone</b> lassen sich nicht rückgängig machen: vorher eine Kopie des Projekts speichern.");
    }
}

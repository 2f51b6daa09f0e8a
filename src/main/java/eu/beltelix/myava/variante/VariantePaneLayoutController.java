/*
 * Pairs a Variante with its zero-based id so that a choice list can show it by number.
 */
package eu.beltelix.myava.variante;

import eu.beltelix.myava.AbstractPaneLayoutController;
import eu.beltelix.myava.project._2017.Variante;

/**
 * Controller of the Variante section pane (toolbar).
 */
public class VariantePaneLayoutController extends AbstractPaneLayoutController {

    /** A Variante to choose, with its id. */
    public static class VarianteWahl {

        public final Variante variante;
        public final int vId;

        public VarianteWahl(Variante variante, int vId) {
            this.variante = variante;
            this.vId = vId;
        }

        /** The text shown in the choice. */
        @Override
        public String toString() {
            // The id is shown one-based: vId 0 reads "1. Variante", vId 2 reads "3. Variante".
            return (vId + 1) + ". Variante";
        }
    }
}

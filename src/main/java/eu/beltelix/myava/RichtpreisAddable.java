/*
 * Callback through which a price list browser hands each picked entry to its receiver, one call
 * per entry. Each call carries the entry's dotted category id, the category entry and the add
 * options.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.project._2017.Infos;
import eu.beltelix.myava.project._2017.RichtpreisPosition;

/**
 * Receiver of entries picked in a price list window.
 */
@FunctionalInterface
public interface RichtpreisAddable {

    /**
     * parentId and parent are null for an entry at the top level of its list.
     */
    void add(String parentId, RichtpreisPosition parent, RichtpreisPosition rp, Options options);

    /** How picked entries are added; the no-argument form adds plainly. */
    record Options(boolean useCurrentGroups, boolean useCodexAsPrefix, boolean asPreisanalyse,
            boolean asSubposition, RichtpreisPosition parentOfParent, Infos metaInformation) {

        /**
         * All flags are false, and there is no grandparent and no list information.
         */
        public Options() {
            this(false, false, false, false, null, null);
        }
    }
}

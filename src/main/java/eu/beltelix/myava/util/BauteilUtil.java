/*
 * Creates Bauteile and appends them to a project. The name becomes the id, and a random UUID
 * becomes the uuid, which importProject uses to match Bauteile between projects.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Project;

import java.util.UUID;

/**
 * Helpers for the Bauteile (building parts) of a project.
 */
public class BauteilUtil {

    /** A new, empty Bauteil with this name as id and a fresh uuid, appended to the project. */
    public static Bauteil createAndAddBauteil(Project project, String name) {
        Bauteil bauteil = new Bauteil();
        bauteil.setId(name);
        bauteil.setUuid(UUID.randomUUID().toString());
        project.getBauteil().add(bauteil);
        return bauteil;
    }
}

/*
 * Maps a contact relation to its resource-bundle key: "x" becomes "relation.x", while the two
 * project-person relations serve as their own keys.
 */
package eu.beltelix.myava.contacts;

/**
 * Controller of a contact; its helper gives the bundle key of a relation.
 */
public class ContactLayoutController {

    /** The bundle key of relation; projPerson1 and projPerson2 are returned unchanged. */
    public static String getResourceKeyForRelation(String relation) {
        if ("projPerson1".equals(relation) || "projPerson2".equals(relation)) {
            return relation;
        }
        return "relation." + relation;
    }
}

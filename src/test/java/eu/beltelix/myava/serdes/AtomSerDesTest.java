/*
 * Unmarshals a fixed Atom feed with AtomSerDes and walks it the way the update check does. It
 * looks for an entry that has the category term "update", a link and an id, then takes the id as
 * the version and the link's href as the download address.
 */
package eu.beltelix.myava.serdes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.xml.bind.JAXBElement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3._2005.atom.CategoryType;
import org.w3._2005.atom.EntryType;
import org.w3._2005.atom.FeedType;
import org.w3._2005.atom.IdType;
import org.w3._2005.atom.LinkType;

class AtomSerDesTest {

    /**
     * The feed holds exactly one entry, and that entry meets all three conditions.
     */
    private static final String FEED = """
            <?xml version="1.0" encoding="UTF-8"?>
            <feed xmlns="http://www.w3.org/2005/Atom">
              <title>Versions</title>
              <id>urn:versions</id>
              <updated>2025-11-03T10:00:00Z</updated>
              <entry>
                <title>Release</title>
                <category term="update"/>
                <id>2025.11.03</id>
                <link href="https://updates.example/download"/>
                <updated>2025-11-03T10:00:00Z</updated>
              </entry>
            </feed>
            """;

    @Test
    void updateEntryIsFoundTheWayVersionTaskWalksTheFeed() throws Exception {
        FeedType feed = AtomSerDes.unmarshal(new ByteArrayInputStream(FEED.getBytes(StandardCharsets.UTF_8)));
        String version = null;
        String href = null;
        // The feed's children arrive as one mixed list. An entry may appear directly or wrapped in
        // a JAXBElement, so both forms are checked.
        for (Object ft : feed.getAuthorOrCategoryOrContributor()) {
            EntryType entryType = null;
            if (ft instanceof EntryType e) {
                entryType = e;
            } else if (ft instanceof JAXBElement<?> j && j.getValue() instanceof EntryType e) {
                entryType = e;
            }
            if (entryType != null) {
                CategoryType categoryType = null;
                LinkType linkType = null;
                IdType idType = null;
                for (Object et : entryType.getAuthorOrCategoryOrContent()) {
                    // An entry's children may be wrapped in a JAXBElement as well, so they are
                    // unwrapped before the type checks.
                    Object element = et instanceof JAXBElement<?> j ? j.getValue() : et;
                    if (element instanceof CategoryType c) {
                        categoryType = c;
                    }
                    if (element instanceof LinkType l) {
                        linkType = l;
                    }
                    if (element instanceof IdType i) {
                        idType = i;
                    }
                }
                // All three parts are required, and an entry that lacks one is skipped. If several
                // entries match, each overwrites the values of the one before, so the last match
                // wins.
                if (categoryType != null && "update".equals(categoryType.getTerm()) && linkType != null
                        && idType != null) {
                    version = idType.getValue();
                    href = linkType.getHref();
                }
            }
        }
        assertEquals("2025.11.03", version);
        assertEquals("https://updates.example/download", href);
    }
}

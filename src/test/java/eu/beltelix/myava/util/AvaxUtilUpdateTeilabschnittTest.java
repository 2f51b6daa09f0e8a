/*
 * Parses from an XML string a project whose information has no Teilabschnitt and whose one
 * position 3 holds one quantity line. updateTeilabschnitt gets an empty target list and an empty
 * mapping and must cope with the missing Teilabschnitt. importProject must then still copy the
 * line into an empty target, which the check on its A value 7 proves.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AvaxUtilUpdateTeilabschnittTest {

    @Test
    void aFileWithoutTeilabschnittIsImported() throws Exception {
        String xml = "<project xmlns=\"http://beltelix.eu/myava/project/2017\"><information/>"
                + "<leistung id=\"3\"><masse a=\"7\"/></leistung></project>";
        Project imported = ProjectSerDes.unmarshalProject(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Project target = new Project();
        AvaxUtil.updateTeilabschnitt(new ArrayList<>(), imported, Map.of());
        AvaxUtil.importProject(target, imported);
        assertEquals("7", target.getLeistung().getFirst().getMasse().getFirst().getA());
    }
}

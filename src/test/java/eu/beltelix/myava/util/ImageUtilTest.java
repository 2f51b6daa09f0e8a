/*
 * Checks reducing and removing images stored as byte arrays in a position's Bild list. png makes a
 * PNG of random pixels with a fixed seed, so every run gives the same bytes. Noise compresses
 * poorly, so 300 × 300 gives a large file and 10 × 10 a small one. reduceImage with a limit of
 * 50000 bytes reduces only the large image and returns the count. removeAllImages returns how many
 * it removed.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Extras > reduce image sizes and remove images.
 */
public class ImageUtilTest {

    public static byte[] png(int size) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(1);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                img.setRGB(x, y, r.nextInt());
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    @Test
    void imageAboveTheLimitIsReducedOneBelowIsNot() throws Exception {
        Project project = new Project();
        // The images sit on a child of a category, so both calls must walk nested positions.
        LeistungPosition kategorie = new LeistungPosition();
        LeistungPosition position = new LeistungPosition();
        kategorie.getLeistung().add(position);
        project.getLeistung().add(kategorie);
        byte[] big = png(300);
        byte[] small = png(10);
        position.getBild().add(big);
        position.getBild().add(small);

        assertEquals(1, ImageUtil.reduceImage(project, 50000));
        assertTrue(position.getBild().get(0).length <= 50000);
        // The reduced bytes must still decode as an image.
        assertTrue(ImageIO.read(new java.io.ByteArrayInputStream(position.getBild().get(0))).getWidth() > 0);
        // assertSame shows the small image is the very same array, left untouched.
        assertSame(small, position.getBild().get(1));

        assertEquals(2, ImageUtil.removeAllImages(project));
        assertTrue(position.getBild().isEmpty());
    }
}

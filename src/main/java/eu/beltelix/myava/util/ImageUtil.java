/*
 * Walks every LeistungPosition of a project and either shrinks or deletes the byte-array images
 * attached to them. getPositionen flattens the tender positions, those of each Bauteil and the
 * Abrechnung's Neupreise into one list, parents included, by way of the recursive addAll.
 * reduceImage replaces oversized images in place using reduce. removeAllImages empties every image
 * list. Both report a count and change the project they are given.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Helpers for the images of a project.
 */
public class ImageUtil {

    /**
     * Reduces images larger than {@code maxBytes}; returns how many were reduced. An image is
     * scaled down and stored as JPEG until it fits; one that cannot be read stays as it is.
     */
    public static int reduceImage(Project project, int maxBytes) {
        int count = 0;
        for (LeistungPosition l : getPositionen(project)) {
            List<byte[]> bilder = l.getBild();
            for (int i = 0; i < bilder.size(); i++) {
                // Only images strictly larger than maxBytes are touched; one of exactly maxBytes
                // stays.
                if (bilder.get(i).length > maxBytes) {
                    byte[] reduced = reduce(bilder.get(i), maxBytes);
                    // A null result means reduction failed, so the original bytes are kept and the
                    // image is not counted.
                    if (reduced != null) {
                        bilder.set(i, reduced);
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private static byte[] reduce(byte[] bild, int maxBytes) {
        try {
            // ImageIO.read returns null when no installed reader knows the format, and the image
            // is then left as it is.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bild));
            if (img == null) {
                return null;
            }
            // The loop starts from the original bytes, so its first pass always re-encodes the
            // image at full size as JPEG.
            byte[] out = bild;
            double scale = 1.0;
            // The loop stops once the bytes fit, or when the next size would be under 2 pixels
            // wide or high.
            while (out.length > maxBytes && img.getWidth() * scale >= 2 && img.getHeight() * scale >= 2) {
                int w = (int) (img.getWidth() * scale);
                int h = (int) (img.getHeight() * scale);
                // JPEG stores no alpha, so the image is drawn onto an RGB canvas with a white
                // background and transparent areas become white.
                BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = rgb.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, w, h, java.awt.Color.WHITE, null);
                g.dispose();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ImageIO.write(rgb, "jpg", bos);
                out = bos.toByteArray();
                // The scale shrinks by the square root of the size ratio, since pixel count falls
                // with the square of the scale, and always by at least 10%. For example, maxBytes
                // 100000 and a 250000-byte result give sqrt(0.4) ≈ 0.63, so the next pass uses 63%
                // of the width and height.
                scale *= Math.min(0.9, Math.sqrt((double) maxBytes / out.length));
            }
            // If the loop ended on the size limit and the bytes still do not fit, null is returned
            // and the caller keeps the original.
            return out.length <= maxBytes ? out : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Every position of the tender, the building parts and the new prices, at any depth. */
    private static List<LeistungPosition> getPositionen(Project project) {
        List<LeistungPosition> all = new ArrayList<>();
        addAll(project.getLeistung(), all);
        for (Bauteil b : project.getBauteil()) {
            addAll(b.getLeistung(), all);
        }
        if (project.getAbrechnung() != null) {
            // Neupreise exist only when the project has an Abrechnung.
            addAll(project.getAbrechnung().getNeupreis(), all);
        }
        return all;
    }

    private static void addAll(List<LeistungPosition> ls, List<LeistungPosition> all) {
        for (LeistungPosition l : ls) {
            all.add(l);
            // Parents are added before their children, and every level is collected, not only
            // leaves.
            addAll(l.getLeistung(), all);
        }
    }

    /** Returns how many images were removed. */
    public static int removeAllImages(Project project) {
        int count = 0;
        for (LeistungPosition l : getPositionen(project)) {
            // Images are counted before the list is cleared, so the result is the number actually
            // removed.
            count += l.getBild().size();
            l.getBild().clear();
        }
        return count;
    }
}

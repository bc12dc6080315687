/*
 * Stamps a logo onto a rendered image at 30% opacity and saves the result as a PNG, turning read
 * or write failures into an unchecked exception.
 */
package obvinex;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Saves snapshots of the plot with the program's logo as a watermark.
 */
public class ImageUtil {

    /**
     * Draws logo.png translucently into the bottom right corner of the image and writes it as a
     * PNG to the file. A null file, as from a cancelled chooser, writes nothing.
     */
    public static void addImageWatermark(BufferedImage image, File file) {
        if (file == null) {
            return;
        }
        try {
            // The logo resource is resolved relative to this class's package.
            BufferedImage logo = ImageIO.read(ImageUtil.class.getResource("logo.png"));
            Graphics2D g = image.createGraphics();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
            // The logo's bottom right corner sits 10 pixels in from each edge, and the drawing is
            // clipped if the logo is larger than the image.
            g.drawImage(logo, image.getWidth() - logo.getWidth() - 10, image.getHeight() - logo.getHeight() - 10, null);
            g.dispose();
            ImageIO.write(image, "png", file);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

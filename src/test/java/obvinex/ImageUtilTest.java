/*
 * Checks the watermark against a uniform dark 300 by 200 image: logo pixels blend with the
 * background, far pixels stay unchanged, and a null file leaves both the image and the directory
 * untouched.
 */
package obvinex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilTest {

    private static BufferedImage dark() {
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(20, 20, 20));
        g.fillRect(0, 0, 300, 200);
        g.dispose();
        return image;
    }

    @Test
    void writesThePngWithTheLogoBlendedIntoTheCorner(@TempDir Path dir) throws Exception {
        File file = dir.resolve("plot.png").toFile();
        ImageUtil.addImageWatermark(dark(), file);

        BufferedImage saved = ImageIO.read(file);
        assertEquals(300, saved.getWidth());
        assertEquals(200, saved.getHeight());
        // The sampled pixel is 32 pixels in from the logo's bottom right corner, and & 0xff keeps
        // its blue channel; at 0.3 opacity over a background of 20, an opaque white logo pixel
        // would give about 90.
        int corner = saved.getRGB(300 - 10 - 32, 200 - 10 - 32) & 0xff;
        assertTrue(corner > 20 && corner < 128, "logo blended in, got " + corner);
        // Pixels 5 from the top left and bottom right lie outside the logo's 10 pixel margin.
        assertEquals(dark().getRGB(5, 5), saved.getRGB(5, 5));
        assertEquals(dark().getRGB(300 - 5, 200 - 5), saved.getRGB(300 - 5, 200 - 5));
    }

    @Test
    void aCancelledChooserWritesNothing(@TempDir Path dir) {
        BufferedImage image = dark();
        ImageUtil.addImageWatermark(image, null);
        assertArrayEquals(dark().getRGB(0, 0, 300, 200, null, 0, 300), image.getRGB(0, 0, 300, 200, null, 0, 300));
        assertEquals(0, dir.toFile().list().length);
    }
}

package mrui.utils;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image as GIF (through ImageIO).
 */
public class GIFEncoder
{
	private Image image;

	public GIFEncoder(Image image) {
		this.image = image;
	}

	/**
	 * Draws the image into an RGB picture and writes that as GIF.
	 */
	public void Write(OutputStream output) throws IOException {
		// The image must already be loaded, since getWidth(null) gives -1 otherwise and the
		// BufferedImage constructor throws. Drawing into RGB drops any transparency.
		BufferedImage rgb = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics g = rgb.getGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		ImageIO.write(rgb, "gif", output);
	}
}

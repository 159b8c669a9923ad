package mrui.utils;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image as GIF.
 */
public class GIFEncoder
{
	private Image image;

	public GIFEncoder(Image image) {
		this.image = image;
	}

	public void Write(OutputStream output) throws IOException {
	}
}

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * A small AWT image that holds one source row of RGB pixels and draws it scaled.
 */
public final class Renderer {

	private BufferedImage image;
	private int[] pixels;

	public Renderer(int width, int height) {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// This is the image's own array, so pixels written here are drawn with no further copy.
		pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
	}

	// copies one image's worth of pixels from source, starting at offset
	public void setSource(int[] source, int offset) {
		// source needs offset plus width x height entries, or the copy throws.
		System.arraycopy(source, offset, pixels, 0, pixels.length);
	}

	// draws the whole image scaled into the given rectangle
	public void drawRow(Graphics graphics, int x, int y, int width, int height) {
		graphics.drawImage(image, x, y, width, height, null);
	}

	// draws the source corners sx1,sy1 - sx2,sy2 into the destination corners dx1,dy1 - dx2,dy2
	public void drawTile(Graphics graphics, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
		graphics.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
	}
}

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

/**
 * Draws video RAM to the AWT component, one 256-wide source row at a time.
 */
public final class Z80Display extends Component {

	private Vdp vdp;
	
	// Renderer is used to draw the actual frame
	private Renderer renderer;

	// rows that changed since the last frame
	private boolean[] dirtyRows;
	
	// forces every row to be drawn on the next frame
	private boolean fullRedraw;

	// reference to Graphics object which is used in renderFrame
	private Graphics graphics;

	private Font font;
	private String fpsText;
	private boolean showFps;
	private int fpsBoxWidth;
	
	public Z80Display(Vdp vdp) {
		this.vdp = vdp;
		
		// Each video row begins at i << 8, so a row is 256 entries long.
		renderer = new Renderer(256, 1);
		
		// One flag per display line, 192 in all; readDirtyRows fills this array.
		dirtyRows = new boolean[192];
		
		fpsText = "";
		showFps = false;
		fpsBoxWidth = 86;

		font = new Font("SansSerif", Font.BOLD, 12);
	}

	// draws the rows that changed since the last frame, in line or tile mode
	// depending on the VDP settings
	public void renderFrame() {
		
		// init graphics object
		if (graphics == null) {
			// The cached Graphics is reused until resetGraphics() drops it, e.g. after the
			// component changes.
			graphics = getGraphics();
		}
		
		if (vdp.useLineMode) {
			vdp.readDirtyRows(dirtyRows);

			// Walks rows 191 down to 0.
			for (int i = 192 ; i-- != 0; ) {
				if (dirtyRows[i] || fullRedraw) {
					renderer.setSource(vdp.videoRam, i << 8);
					renderer.drawRow(graphics, 0, i * vdp.rowHeight, vdp.lineWidth, vdp.rowHeight);
				}
			}
		}
		else if (vdp.useTileMode) {
			vdp.readDirtyRows(dirtyRows);

			// draw the tiles that have changed
			for (int i = 24; i < vdp.rowCount; i++){
				if (dirtyRows[i] || fullRedraw){
					renderer.setSource(vdp.videoRam, i << 8);
					renderer.drawTile(graphics, vdp.drawX, i * vdp.rowHeight, vdp.drawEndX, (i * vdp.rowHeight) + vdp.rowHeight, 48, 0, vdp.tileSourceEndX, 1);
				}
			}

		}

		
		// Cleared only after both modes have drawn, so one full redraw covers every row once.
		if (fullRedraw) {
			fullRedraw = false;
		}
		
		// draws the FPS and game speed as coloured text on top of the final image
		if (showFps) {
			fpsText = buildFpsText();
			// the box grows to hold the widest text, so no part of an earlier one stays beside it
			fpsBoxWidth = Math.max(fpsBoxWidth, graphics.getFontMetrics(font).stringWidth(fpsText) + 2);
			graphics.setColor(Color.blue);
			graphics.fillRect (0, 0, fpsBoxWidth, 20); 
			graphics.setFont(font);
			graphics.setColor(Color.white);
			graphics.drawString (fpsText, 1, 15);
		}
	}
	
	// sets indicator of whether to show the speed/fps
	public void setShowFps(boolean selected) {
		showFps = selected;
	}

	// builds the speed/fps text drawn on top of the frame
	private String buildFpsText() {
		return (int) SpeedThrottle.getAverageFps() + " FPS  (" + SpeedThrottle.getSpeedPercent() + "%)";
	}

	// redraws every row onto the given graphics
	public void paint(Graphics graphics) {
		// paint runs on the event thread while renderFrame draws on the machine's, so it copies
		// rows into an image of its own
		Renderer renderer = new Renderer(256, 1);
		if (vdp.useLineMode) {
			for (int i = 192 ; i-- != 0; ) {
				renderer.setSource(vdp.videoRam, i << 8);
				renderer.drawRow(graphics, 0, i * vdp.rowHeight, vdp.lineWidth, vdp.rowHeight);
			}
		}
		else if (vdp.useTileMode) {
			// draw all the tiles
			for (int i = 24; i < vdp.rowCount; i++){
				renderer.setSource(vdp.videoRam, i << 8);
				renderer.drawTile(graphics, vdp.drawX, i * vdp.rowHeight, vdp.drawEndX, (i * vdp.rowHeight) + vdp.rowHeight, 48, 0, vdp.tileSourceEndX, 1);
			}
		}
		
	}

	// marks that something has changed so picture needs to be redrawn next time around
	public void markDirty() {
		fullRedraw = true;
	}

	/**
	 * The next renderFrame fetches a new Graphics and redraws everything.
	 */
	public void resetGraphics() {

		if (graphics != null) {
			graphics.dispose();
		}
		graphics = null;

		// draw everything on the next frame
		fullRedraw = true;
	}

	// the preferred size is the current size
	public Dimension getPreferredSize() {
		return getSize();
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	// overridden as no-ops so AWT doesn't repaint the component itself;
	// drawing is done in renderFrame()
	public void update(Graphics g) {}

	public void repaint() {}

	public void repaint(int x, int y, int width, int height) {}
	
	public void repaint(long tm, int x, int y, int width, int height) {}

	public void paintAll(Graphics g) {}
}

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainFrameTest {

	// sets colour 0 to red, turns the display on, then counts in HL for ever
	private static int[] redScreen(int... colourBytes) {
		// DI, then the control bytes 00h and C0h select CRAM address 0, where the colour bytes go.
		int[] start = {0xF3, 0x3E, 0x00, 0xD3, 0xBF, 0x3E, 0xC0, 0xD3, 0xBF};
		// Register 1 = 40h turns the display on; JR FDh loops back to INC HL, so HL keeps
		// counting.
		int[] end = {0x3E, 0x40, 0xD3, 0xBF, 0x3E, 0x81, 0xD3, 0xBF, 0x21, 0x00, 0x00, 0x23, 0x18, 0xFD};
		int[] code = new int[start.length + colourBytes.length * 4 + end.length];
		System.arraycopy(start, 0, code, 0, start.length);
		for (int i = 0; i < colourBytes.length; i++) {
			// Each colour byte becomes LD A,n then OUT (BEh),A, four bytes in all.
			int[] out = {0x3E, colourBytes[i], 0xD3, 0xBE};
			System.arraycopy(out, 0, code, start.length + i * 4, 4);
		}
		System.arraycopy(end, 0, code, start.length + colourBytes.length * 4, end.length);
		return code;
	}

	private static MainFrame open(Machine machine, File rom) throws Exception {
		MainFrame[] frame = new MainFrame[1];
		// Swing work runs on the dispatch thread; the Runnable cannot throw the checked load
		// exception, so it is wrapped.
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new MainFrame(machine);
			frame[0].setVisible(true);
			try {
				frame[0].load(rom.toURI().toURL());
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Lets the emulation run some frames and the window paint before the checks.
		Thread.sleep(300);
		return frame[0];
	}

	@Test
	void opensAMasterSystemRomAndShowsItsPicture() throws Exception {
		Machine machine = new Machine();
		MainFrame frame = open(machine, TestRoms.write("sms", redScreen(0x03)));
		try {
			int[] pixels = machine.getVdp().videoRam;
			assertEquals(0xFF0000, pixels[0] & 0xFFFFFF);
			// The picture is 256 wide, indexed y << 8 | x, so this is the last pixel of row 191.
			assertEquals(0xFF0000, pixels[191 << 8 | 255] & 0xFFFFFF);
			// Twice the 256 by 192 picture.
			assertEquals(512, frame.getContentPane().getWidth());
			assertEquals(384, frame.getContentPane().getHeight());

			// a failed load leaves the game running; a paused machine stops between frames
			assertFalse(machine.load(new File("missing.sms").toURI().toURL()));
			// HL changing shows that the emulation kept running after the failed load.
			int counter = machine.getCpu().getHL();
			Thread.sleep(100);
			assertNotEquals(counter, machine.getCpu().getHL());
			machine.setPaused(true);
			counter = machine.getCpu().getHL();
			Thread.sleep(100);
			assertEquals(counter, machine.getCpu().getHL());
			machine.setPaused(false);
			Thread.sleep(100);
			assertNotEquals(counter, machine.getCpu().getHL());
		}
		finally {
			machine.stop();
			frame.dispose();
		}
	}

	@Test
	void showsTheWholeGameGearPictureCentredInTheMasterSystemsWindow() throws Exception {
		Machine machine = new Machine();
		// the Game Gear's 12-bit colour in two bytes: red 0x00F
		MainFrame frame = open(machine, TestRoms.write("gg", redScreen(0x0F, 0x00)));
		try {
			// The Game Gear's picture starts at row 24, column 48 of the 256 by 192 buffer.
			assertEquals(0xFF0000, machine.getVdp().videoRam[24 << 8 | 48] & 0xFFFFFF);
			assertEquals(new Rectangle(0, 0, 512, 384), machine.getDisplay().getBounds());
			// rows 24 to 167 from x 48 to 207, twice their size, in a black border
			BufferedImage image = new BufferedImage(512, 384, BufferedImage.TYPE_INT_RGB);
			// Painting into an image keeps the check off the real screen.
			SwingUtilities.invokeAndWait(() -> frame.getContentPane().paint(image.getGraphics()));
			// 160 by 144 doubled is 320 by 288, running from (96,48) to (415,335); one pixel
			// beyond either corner is border.
			assertEquals(0, image.getRGB(95, 47) & 0xFFFFFF);
			assertEquals(0xFF0000, image.getRGB(96, 48) & 0xFFFFFF);
			assertEquals(0xFF0000, image.getRGB(415, 335) & 0xFFFFFF);
			assertEquals(0, image.getRGB(416, 336) & 0xFFFFFF);
		}
		finally {
			machine.stop();
			frame.dispose();
		}
	}

	// the colour at x,y of the window's picture on the screen, 0 black
	private static int colourOnScreen(MainFrame frame, int x, int y) throws Exception {
		Thread.sleep(300);
		Point corner = frame.getContentPane().getLocationOnScreen();
		return new Robot().getPixelColor(corner.x + x, corner.y + y).getRGB() & 0xFFFFFF;
	}

	// right of the counter's blue box, its 20 rows show only the background up to x 96, where the
	// Game Gear's picture begins: none of the white text stands outside the box
	private static void assertCounterInItsBox(MainFrame frame, int background) throws Exception {
		Thread.sleep(300);
		Point corner = frame.getContentPane().getLocationOnScreen();
		BufferedImage image = new Robot().createScreenCapture(new Rectangle(corner.x, corner.y, 96, 20));
		int boxEnd = 0;
		// The box's width is the run of pure blue on row 0, counted from x 0.
		while (boxEnd < 96 && (image.getRGB(boxEnd, 0) & 0xFFFFFF) == 0x0000FF) {
			boxEnd++;
		}
		for (int y = 0; y < 20; y++) {
			for (int x = boxEnd; x < 96; x++) {
				assertEquals(background, image.getRGB(x, y) & 0xFFFFFF, x + "," + y);
			}
		}
	}

	@Test
	void showFpsDrawsTheCounterInTheWindowOnBothConsolesAndTurnedOffLeavesNothing() throws Exception {
		Machine machine = new Machine();
		MainFrame frame = open(machine, TestRoms.write("sms", redScreen(0x03)));
		try {
			// The first item of menu 2 toggles the counter on each click.
			JMenuItem showFps = frame.getJMenuBar().getMenu(2).getItem(0);
			SwingUtilities.invokeAndWait(showFps::doClick);
			assertEquals(0x0000FF, colourOnScreen(frame, 2, 2));
			assertCounterInItsBox(frame, 0xFF0000);
			SwingUtilities.invokeAndWait(showFps::doClick);
			assertEquals(0xFF0000, colourOnScreen(frame, 2, 2));

			// the Game Gear's counter stands in the border, which the Master System's picture
			// left
			URL gameGear = TestRoms.write("gg", redScreen(0x0F, 0x00)).toURI().toURL();
			SwingUtilities.invokeAndWait(() -> frame.load(gameGear));
			// On the Game Gear, (2,2) falls in the black border.
			assertEquals(0, colourOnScreen(frame, 2, 2));
			SwingUtilities.invokeAndWait(showFps::doClick);
			assertEquals(0x0000FF, colourOnScreen(frame, 2, 2));
			assertCounterInItsBox(frame, 0);
			SwingUtilities.invokeAndWait(showFps::doClick);
			assertEquals(0, colourOnScreen(frame, 2, 2));
		}
		finally {
			machine.stop();
			frame.dispose();
		}
	}
}

/*
 * Tests InputDevice with synthetic key events. Held keys clear bits on port 0xDC, and keys
 * remapped through setKeys take effect. On a Master System, Start raises one pause per press. On a
 * Game Gear, Start appears as a cleared bit 7 on port 0. The key configuration window applies a
 * chosen key only on OK. The GUI tests build the frame on the Swing event thread, and the drawing
 * test captures the real screen with Robot, so it needs a visible display.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Font;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class InputDeviceTest {

	/**
	 * KeyEvent needs a non-null source, so one Label serves as the source of every synthetic
	 * event.
	 */
	private static final Label SOURCE = new Label();

	/**
	 * The event has time and modifiers of 0 and no character, so it differs from others only by
	 * its id and key code.
	 */
	private static KeyEvent key(int id, int code) {
		return new KeyEvent(SOURCE, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
	}

	@Test
	void heldKeysClearTheirBitsOnPortDC() throws Exception {
		Machine machine = TestRoms.load("sms", 0x18, 0xFE);
		InputDevice input = machine.getInput();
		PortController ports = machine.getPorts();

		input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT));
		input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_X));
		// Right clears 0x08 and X clears 0x20, while every other bit stays 1, giving 0xD7.
		assertEquals(0xFF & ~0x08 & ~0x20, ports.readPort(0xDC));
		input.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT));
		// Releasing Right sets its bit again, giving 0xDF.
		assertEquals(0xFF & ~0x20, ports.readPort(0xDC));

		// after remapping Up to W, W moves up and the old key does nothing
		int[] keys = input.getKeys();
		keys[0] = KeyEvent.VK_W;
		input.setKeys(keys);
		input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP));
		// The old Up key no longer changes the port, which stays 0xDF.
		assertEquals(0xFF & ~0x20, ports.readPort(0xDC));
		input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_W));
		// W now clears bit 0, the bit of entry 0, giving 0xDE.
		assertEquals(0xFF & ~0x20 & ~0x01, ports.readPort(0xDC));
	}

	// a loop at 0 and, at the NMI address 0x66, INC (0xC000) then RETN
	private static Machine pauseCounter(String extension) throws Exception {
		// 0x70 bytes reach past the handler, which ends at 0x66 + 6 = 0x6C. All other bytes stay
		// 0.
		int[] code = new int[0x70];
		code[0] = 0x31; code[1] = 0xF0; code[2] = 0xDF;	// LD SP,0xDFF0
		code[3] = 0x18; code[4] = 0xFE;					// JR $
		int[] handler = {0x21, 0x00, 0xC0, 0x34, 0xED, 0x45};
		System.arraycopy(handler, 0, code, 0x66, handler.length);
		return TestRoms.load(extension, code);
	}

	@Test
	void startPausesTheMasterSystemOnceAPressAndReadsOnGameGearPortZero() throws Exception {
		Machine machine = pauseCounter("sms");
		InputDevice input = machine.getInput();
		// One frame runs before any key, so the program sets SP before an NMI pushes its return
		// address.
		machine.runFrame();
		// the key repeats while held, but one press is one pause
		input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER));
		machine.runFrame();
		input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER));
		machine.runFrame();
		// Two presses with no release between them count once, so 0xC000 holds 1.
		assertEquals(1, machine.getMemory().readUnsigned(0xC000));

		Machine gameGear = pauseCounter("gg");
		input = gameGear.getInput();
		// On the Game Gear, Start is bit 7 of port 0, and it reads 1 while released.
		assertEquals(0x80, gameGear.getPorts().readPort(0) & 0x80);
		input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER));
		assertEquals(0, gameGear.getPorts().readPort(0) & 0x80);
		gameGear.runFrame();
		// On the Game Gear the press reaches no NMI, so the counter stays 0.
		assertEquals(0, gameGear.getMemory().readUnsigned(0xC000));
	}

	@Test
	void keyConfigurationOkAppliesAndCancelKeeps() throws Exception {
		KeyConfigPanel.resourceClass = MainFrame.class;
		InputDevice input = new InputDevice();
		int[] defaults = input.getKeys();
		// An assertion that fails inside is rethrown by invokeAndWait, wrapped in an
		// InvocationTargetException, so the test still fails.
		SwingUtilities.invokeAndWait(() -> {
			KeyConfigFrame frame = new KeyConfigFrame(input);
			frame.setVisible(true);
			Container content = frame.getContentPane();
			// Component 0 of the content pane is the panel and component 1 the button row. The
			// tests use its first button as OK and its second as Cancel.
			KeyConfigPanel panel = (KeyConfigPanel) content.getComponent(0);
			Container buttons = (Container) content.getComponent(1);

			// choose Down, move off the button, press S: Cancel keeps the old keys
			panel.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 45, 92, 0, false));
			panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 45, 92, 1, false));
			panel.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 200, 10, 0, false));
			panel.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S));
			((JButton) buttons.getComponent(1)).doClick();
			assertArrayEquals(defaults, input.getKeys());

			// the same again with OK applies S to Down
			panel.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 45, 92, 0, false));
			panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 45, 92, 1, false));
			panel.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 200, 10, 0, false));
			panel.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S));
			((JButton) buttons.getComponent(0)).doClick();
			// Entry 1 of the key array is Down.
			assertEquals(KeyEvent.VK_S, input.getKeys()[1]);

			// choose Up, click on no button, press A: the click cancelled the wait, so OK keeps the keys
			int[] chosen = input.getKeys();
			panel.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 46, 66, 0, false));
			panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 46, 66, 1, false));
			panel.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 200, 10, 0, false));
			panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 200, 10, 1, false));
			panel.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_A));
			((JButton) buttons.getComponent(0)).doClick();
			assertArrayEquals(chosen, input.getKeys());
			frame.dispose();
		});
	}

	@Test
	void keyConfigurationDrawsItsRowsInTheFontThatSpacesThem() throws Exception {
		KeyConfigPanel.resourceClass = MainFrame.class;
		KeyConfigFrame[] frame = new KeyConfigFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new KeyConfigFrame(new InputDevice());
			frame[0].setVisible(true);
		});
		try {
			// The pause gives the window time to appear on screen before it is drawn and captured.
			Thread.sleep(300);
			KeyConfigPanel panel = (KeyConfigPanel) frame[0].getContentPane().getComponent(0);
			SwingUtilities.invokeAndWait(panel::drawScreen);
			// sync flushes the drawing to the screen before Robot reads it.
			Toolkit.getDefaultToolkit().sync();
			// the first row's baseline is at y 43: above the label font's ascent only the
			// picture shows, with no white of the text
			int top = 43 - panel.getFontMetrics(new Font("SansSerif", Font.PLAIN, 6)).getAscent();
			Point corner = panel.getLocationOnScreen();
			// The capture spans 100 pixels from x 133 and rows 0 to top - 1, above where any text
			// can reach.
			BufferedImage image = new Robot().createScreenCapture(new Rectangle(corner.x + 133, corner.y, 100, top));
			for (int y = 0; y < top; y++) {
				for (int x = 0; x < 100; x++) {
					// Only the low byte, blue, is tested: any white pixel has 0xFF there and fails
					// the check.
					assertTrue((image.getRGB(x, y) & 0xFF) < 0x80, x + "," + y);
				}
			}
		}
		finally {
			// The window is disposed in finally, so it closes even when an assertion fails.
			frame[0].dispose();
		}
	}
}

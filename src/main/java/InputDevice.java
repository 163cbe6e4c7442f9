import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * The joypad: listens to the main window's keys and answers the pad and status ports. Bits are
 * active low: a held button reads 0.
 */
public final class InputDevice implements KeyListener {

	// port 0xDC bits: 0 up, 1 down, 2 left, 3 right, 4 fire 1, 5 fire 2; the last is Start
	private static final int[] BITS = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20};

	// key mappings in KeyConfigPanel's order: up, down, left, right, fire 1, fire 2, start
	private int[] keys;

	private int portA;
	private boolean startHeld;
	private boolean pausePressed;

	public InputDevice() {
		keys = new int[] {KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_Z, KeyEvent.VK_X, KeyEvent.VK_ENTER};
		// All bits high, so no button reads as held until a key is pressed. Bits 6 and 7 are never
		// cleared.
		portA = 0xFF;
	}

	public int[] getKeys() {
		return keys.clone();
	}

	public void setKeys(int[] keys) {
		// The copy keeps later changes to the caller's array out of the pad. setKey reads index 6,
		// so an array of fewer than seven keys throws.
		this.keys = keys.clone();
	}

	public void keyPressed(KeyEvent e) {
		setKey(e.getKeyCode(), true);
	}

	public void keyReleased(KeyEvent e) {
		setKey(e.getKeyCode(), false);
	}

	public void keyTyped(KeyEvent e) {}

	private synchronized void setKey(int keyCode, boolean held) {
		for (int i = 0; i < BITS.length; i++) {
			if (keys[i] == keyCode) {
				// Every matching index is updated, so a key mapped to two buttons presses both.
				portA = held ? portA & ~BITS[i] : portA | BITS[i];
			}
		}
		// Start sits at index 6, past BITS, so it never touches port 0xDC.
		if (keys[6] == keyCode) {
			// one pause a press, however long the key repeats
			if (held && !startHeld) {
				pausePressed = true;
			}
			startHeld = held;
		}
	}

	// port 0xDC: the pad's directions and buttons
	public synchronized int readPortA() {
		return portA;
	}

	// port 0xDD: the second pad is not connected
	public int readPortB() {
		return 0xFF;
	}

	// port 0 on the Game Gear: bit 7 is 0 while Start is held
	public synchronized int readStatus() {
		return startHeld ? 0x7F : 0xFF;
	}

	/**
	 * @return true once for each press of Start since the last call
	 */
	public synchronized boolean takePausePress() {
		boolean pressed = pausePressed;
		pausePressed = false;
		return pressed;
	}
}

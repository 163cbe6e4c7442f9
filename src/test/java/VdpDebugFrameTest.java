/*
 * Runs a ROM that sets VDP registers 2 and 8, then checks the text that VdpDebugFrame shows beside
 * its labels after refreshValues.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class VdpDebugFrameTest {

	// the value shown beside the label with the given text
	private static String shown(Container container, String label) {
		// The search is depth-first through nested containers. It returns the text of the
		// component right after the matching Label and returns null when no label matches.
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof Label && ((Label) components[i]).getText().equals(label)) {
				return ((Label) components[i + 1]).getText();
			}
			if (components[i] instanceof Container) {
				String value = shown((Container) components[i], label);
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	@Test
	void refreshShowsTheRegistersARomSet() throws Exception {
		// register 2 = 0x0E (name table at 0x3800), register 8 = 0x05 (horizontal scroll)
		Machine machine = TestRoms.load("sms", 0xF3, 0x3E, 0x0E, 0xD3, 0xBF, 0x3E, 0x82, 0xD3, 0xBF,
				0x3E, 0x05, 0xD3, 0xBF, 0x3E, 0x88, 0xD3, 0xBF, 0x76);
		SwingUtilities.invokeAndWait(() -> {
			VdpDebugFrame frame = new VdpDebugFrame(machine.getVdp());
			machine.runFrame();
			// The frame exists before the ROM runs, so the values checked appear only through
			// refreshValues.
			frame.refreshValues();
			// Register 2 shows in binary, so 0x0E reads "1110", while the scroll below shows in
			// decimal.
			assertEquals("1110", shown(frame.getContentPane(), "Reg 2 : "));
			assertEquals("0x3800", shown(frame.getContentPane(), "Background Table : "));
			assertEquals("5", shown(frame.getContentPane(), "Horizontal Scroll : "));
			frame.dispose();
		});
	}
}

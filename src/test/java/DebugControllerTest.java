/*
 * Tests DebugController by loading raw Z80 bytes as a cartridge, running a set number of
 * instructions through executeInstructions, and reading back the three Swing tables it fills.
 * Trace rows are compared as "PC|bytes|mnemonic" strings, and register and flag values are read
 * from row 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class DebugControllerTest {

	private JTable registerTable = table(2, "A,F,B,C,D,E,H,L,IX,IY,R,SP");
	private JTable flagTable = table(2, "SIGN,ZERO,BIT 5,HC,BIT 3,PV,NEG,CARRY");
	/**
	 * Ten rows hold the trace, and the second test shows they keep only the newest ten
	 * instructions, with the oldest in row 0.
	 */
	private JTable traceTable = table(10, "PC,OPCODE,MNEMONIC");

	@Test
	void stepsAndShowsTraceRegistersAndFlags() throws Exception {
		// LD B,34h; XOR A; SCF; LD A,12h; JR to itself
		execute(5, 0x06, 0x34, 0xAF, 0x37, 0x3E, 0x12, 0x18, 0xFE);
		// The sixth row reads "||", so cells below the executed instructions hold empty strings; a
		// null cell would concatenate as "null".
		assertTrace("0000|06 34|LD B,34h", "0002|AF|XOR A", "0003|37|SCF", "0004|3E 12|LD A,12h", "0006|18 FE|JR 0006h", "||");
		assertEquals("12 45 34", registerTable.getValueAt(0, 0) + " " + registerTable.getValueAt(0, 1) + " " + registerTable.getValueAt(0, 2));
		// F = 45h: zero, parity and carry
		StringBuilder flags = new StringBuilder();
		for (int column = 0; column < 8; column++) {
			flags.append(flagTable.getValueAt(0, column));
		}
		// The flag columns run from SIGN down to CARRY, so reading them left to right gives F bit
		// by bit from bit 7: 01000101 is 45h.
		assertEquals("01000101", flags.toString());
	}

	// straight-line code, so only the PCs depend on the Cpu; the two NOPs fall out of the ten rows
	@Test
	void disassemblesEachPrefixAndKeepsTheLastTenInstructions() throws Exception {
		// Twelve instructions run: two NOPs, then the ten traced ones. The final JR's offset E1h
		// is -31, so from 001Fh + 2 = 0021h it lands on 0021h - 1Fh = 0002h.
		execute(12, 0x00, 0x00,
			0xDD, 0x21, 0x00, 0xC1,
			0xDD, 0x36, 0xFE, 0x05,
			0xDD, 0xCB, 0x02, 0x1E,
			0xDD, 0x7C,
			0xFD, 0x66, 0x05,
			0xFD, 0xCB, 0xFF, 0x4E,
			0xCB, 0x11,
			0xED, 0x4B, 0x34, 0x12,
			0xED, 0x00,
			0x18, 0xE1);
		assertTrace("0002|DD 21 00 C1|LD IX,C100h", "0006|DD 36 FE 05|LD (IX-02h),05h",
			"000A|DD CB 02 1E|RR (IX+02h)", "000E|DD 7C|LD A,IXH", "0010|FD 66 05|LD H,(IY+05h)",
			"0013|FD CB FF 4E|BIT 1,(IY-01h)", "0017|CB 11|RL C", "0019|ED 4B 34 12|LD BC,(1234h)",
			"001D|ED 00|NOP*", "001F|18 E1|JR 0002h");
	}

	private void execute(int count, int... code) throws Exception {
		Machine machine = TestRoms.load("sms", code);
		new DebugController(machine, machine.getCpu(), machine.getDisplay(), registerTable, flagTable, traceTable).executeInstructions(count);
	}

	/**
	 * Rows are checked from row 0 in order, and rows after the given strings are not checked.
	 */
	private void assertTrace(String... rows) {
		for (int row = 0; row < rows.length; row++) {
			assertEquals(rows[row], traceTable.getValueAt(row, 0) + "|" + traceTable.getValueAt(row, 1) + "|" + traceTable.getValueAt(row, 2));
		}
	}

	/**
	 * The cells start as null, so every value read back was written by the controller.
	 */
	private static JTable table(int rows, String columns) {
		String[] names = columns.split(",");
		return new JTable(new Object[rows][names.length], names);
	}
}

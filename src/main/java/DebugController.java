import javax.swing.JTable;

/**
 * Steps the machine for the debugger window, then shows the last ten instructions (PC, bytes,
 * mnemonic), the registers and the flags, and redraws the display.
 */
public final class DebugController {

	private static final int TRACE_ROWS = 10;
	// the longest Z80 instruction has four bytes
	private static final int LONGEST_INSTRUCTION = 4;

	private Machine machine;
	private Cpu cpu;
	private Z80Display display;
	private JTable registerTable;
	private JTable flagTable;
	private JTable traceTable;
	private Disassembler disassembler;

	// the PC and bytes of the last ten instructions, a ring indexed by the instruction's number
	private int[] tracedAddresses;
	private int[][] tracedCode;

	public DebugController(Machine machine, Cpu cpu, Z80Display display, JTable registerTable, JTable flagTable, JTable traceTable) {
		this.machine = machine;
		this.cpu = cpu;
		this.display = display;
		this.registerTable = registerTable;
		this.flagTable = flagTable;
		this.traceTable = traceTable;
		disassembler = new Disassembler();
		tracedAddresses = new int[TRACE_ROWS];
		tracedCode = new int[TRACE_ROWS][LONGEST_INSTRUCTION];
		showRegisters();
	}

	public void executeInstructions(int count) {
		CartridgeMemory memory = machine.getMemory();
		for (int i = 0; i < count; i++) {
			// the bytes are read before the step, since it may write over them or switch banks
			int pc = cpu.getPC();
			// Slots are i % 10 within this call, so a new call overwrites the ring from slot 0.
			tracedAddresses[i % TRACE_ROWS] = pc;
			for (int j = 0; j < LONGEST_INSTRUCTION; j++) {
				// + binds before &, so the address wraps: 0xFFFE + 3 reads 0x0001.
				tracedCode[i % TRACE_ROWS][j] = memory.readUnsigned(pc + j & 0xFFFF);
			}
			machine.executeInstruction();
		}

		// only the shown instructions are disassembled, oldest at the top
		int shown = Math.min(count, TRACE_ROWS);
		for (int row = 0; row < TRACE_ROWS; row++) {
			String address = "";
			StringBuilder bytes = new StringBuilder();
			String mnemonic = "";
			if (row < shown) {
				// For example, with a count of 25 the rows show entries 5..9 then 0..4, which are
				// instructions 15 to 24.
				int entry = (count - shown + row) % TRACE_ROWS;
				address = String.format("%04X", tracedAddresses[entry]);
				mnemonic = disassembler.disassemble(tracedAddresses[entry], tracedCode[entry]);
				// getLength holds the byte count of the disassemble call just made.
				for (int j = 0; j < disassembler.getLength(); j++) {
					bytes.append(String.format("%02X ", tracedCode[entry][j]));
				}
			}
			traceTable.setValueAt(address, row, 0);
			traceTable.setValueAt(bytes.toString().trim(), row, 1);
			traceTable.setValueAt(mnemonic, row, 2);
		}
		traceTable.repaint();
		showRegisters();

		display.markDirty();
		// drawing needs the Graphics of a component on screen
		if (display.isShowing()) {
			display.renderFrame();
		}
	}

	// row 0 the main set with IX, IY, R and SP; row 1 the alternate set
	private void showRegisters() {
		int[][] pairs = {
			{cpu.getA() << 8 | cpu.getF(), cpu.getBC(), cpu.getDE(), cpu.getHL()},
			{cpu.getAlternateAF(), cpu.getAlternateBC(), cpu.getAlternateDE(), cpu.getAlternateHL()}
		};
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column < 8; column++) {
				// A F B C D E H L are the high then low bytes of the pairs
				int value = pairs[row][column / 2] >> (column % 2 == 0 ? 8 : 0) & 0xFF;
				registerTable.setValueAt(String.format("%02X", value), row, column);
				// the flag columns are bits 7 to 0 of F
				flagTable.setValueAt(String.valueOf(pairs[row][0] >> 7 - column & 1), row, column);
			}
		}
		// IX, IY, R and SP appear only in row 0.
		registerTable.setValueAt(String.format("%04X", cpu.getIX()), 0, 8);
		registerTable.setValueAt(String.format("%04X", cpu.getIY()), 0, 9);
		registerTable.setValueAt(String.format("%02X", cpu.getR()), 0, 10);
		registerTable.setValueAt(String.format("%04X", cpu.getSP()), 0, 11);
		registerTable.repaint();
		flagTable.repaint();
	}
}

// STUB: being written (issue 8)
import javax.swing.JTable;
public final class DebugController {
	public DebugController(Machine machine, Cpu cpu, Z80Display display, JTable registerTable, JTable flagTable, JTable traceTable) {}
	public void executeInstructions(int count) {}
}

// STUB: being written (issue 3)
public final class Cpu {
	public Cpu(CartridgeMemory memory, PortController ports) {}
	public void reset() {}
	public int step() { return 4; }
	public void setInterruptLine(boolean asserted) {}
	public void nmi() {}
	public int getPC() { return 0; }
	public int getSP() { return 0; }
	public int getA() { return 0; }
	public int getF() { return 0; }
	public int getBC() { return 0; }
	public int getDE() { return 0; }
	public int getHL() { return 0; }
	public int getIX() { return 0; }
	public int getIY() { return 0; }
	public int getI() { return 0; }
	public int getR() { return 0; }
	public int getAlternateAF() { return 0; }
	public int getAlternateBC() { return 0; }
	public int getAlternateDE() { return 0; }
	public int getAlternateHL() { return 0; }
}

// STUB: being written (issue 4)
public final class Vdp {
	public boolean useLineMode, useTileMode;
	public int rowHeight, lineWidth, rowCount, drawX, tileWidth, tileSourceEndX;
	public int[] videoRam = new int[256 * 192];
	public Vdp() { selectMasterSystem(); }
	public void reset() {}
	public void selectMasterSystem() { useLineMode = true; useTileMode = false; rowHeight = 2; lineWidth = 512; }
	public void selectGameGear() { useLineMode = false; useTileMode = true; rowHeight = 2; rowCount = 168; drawX = 0; tileWidth = 320; tileSourceEndX = 208; }
	public int readVCounter() { return 0; }
	public int readVdpStatus() { return 0; }
	public int readVdpData() { return 0; }
	public void writeVdpData(int value) {}
	public void writeVdpControl(int value) {}
	public void readDirtyRows(boolean[] rows) {}
	public boolean executeLine() { return false; }
	public boolean isInterruptLine() { return false; }
	public int getRegister(int i) { return 0; }
	public int getCurrentLine() { return 0; }
	public int getLineCounter() { return 0; }
	public boolean isLineInterruptPending() { return false; }
	public boolean isFrameInterruptPending() { return false; }
	public boolean isSpriteOverflow() { return false; }
}

import java.util.Arrays;

/**
 * The video chip in mode 4: VRAM, CRAM and registers reached through the control and data ports,
 * the line and frame interrupts, and the background and sprites drawn a line at a time into
 * videoRam as RGB pixels. It also holds the display geometry of the selected console.
 */
public final class Vdp {

	// NTSC lines in one frame; the picture takes the first 192
	private static final int LINES = 262;

	// read by Z80Display: line mode for the Master System, tile mode for the Game Gear
	public boolean useLineMode, useTileMode;
	/**
	 * Only selectGameGear sets rowCount, drawX, drawEndX and tileSourceEndX; selecting the Master
	 * System leaves them as they were.
	 */
	public int rowHeight, lineWidth, rowCount, drawX, drawEndX, tileSourceEndX;

	// 256x192 RGB pixels, row i at i << 8
	public int[] videoRam = new int[256 * 192];

	private int[] registers = new int[16];
	private byte[] vram = new byte[0x4000];

	// Master System: 32 bytes, one a colour; Game Gear: 64 bytes, two a colour
	private int[] cram = new int[64];

	// RGB of the 32 palette entries, made from CRAM
	private int[] colours = new int[32];
	private boolean gameGear;

	// control port: the first byte has been written and the second is awaited
	private boolean secondControlByte;
	private int address, code, readBuffer;

	// Game Gear CRAM: the even byte waits here for the odd one
	private int cramLatch;

	private boolean frameInterruptPending, lineInterruptPending, spriteOverflow, spriteCollision;
	private int line, lineCounter;

	// register 9 as latched at the start of the frame
	private int verticalScroll;

	// the line being drawn: palette entries 0..31, background pixels over sprites, pixels a
	// sprite has taken
	private int[] linePixels = new int[256];
	private boolean[] backgroundPriority = new boolean[256];
	private boolean[] spritePixels = new boolean[256];

	private boolean[] dirtyRows = new boolean[192];

	public Vdp() {
		selectMasterSystem();
		reset();
	}

	// power-on state; the console selection stays
	public void reset() {
		Arrays.fill(registers, 0);
		Arrays.fill(vram, (byte) 0);
		Arrays.fill(cram, 0);
		secondControlByte = frameInterruptPending = lineInterruptPending = spriteOverflow = spriteCollision = false;
		address = code = readBuffer = cramLatch = line = verticalScroll = 0;
		// as if reloaded with the highest count, so no line interrupt comes before the program
		// sets register 10
		lineCounter = 0xFF;
		updateColours();
	}

	public void selectMasterSystem() {
		gameGear = false;
		useLineMode = true;
		useTileMode = false;
		rowHeight = 2;
		lineWidth = 512;
		updateColours();
	}

	// the Game Gear shows source x 48..208 of rows 24..167, scaled to 320 wide and centred in the
	// Master System's 512x384
	public void selectGameGear() {
		gameGear = true;
		useLineMode = false;
		useTileMode = true;
		rowHeight = 2;
		rowCount = 168;
		drawX = 96;
		drawEndX = 416;
		tileSourceEndX = 208;
		updateColours();
	}

	// NTSC: lines 0x00-0xDA, then the count jumps back to 0xD5 and runs to 0xFF
	public int readVCounter() {
		return line <= 0xDA ? line : line - 6;
	}

	// bit 7 frame interrupt, 6 sprite overflow, 5 sprite collision; reading clears them all, the
	// line interrupt and the control latch
	public int readVdpStatus() {
		int status = (frameInterruptPending ? 0x80 : 0) | (spriteOverflow ? 0x40 : 0) | (spriteCollision ? 0x20 : 0);
		secondControlByte = frameInterruptPending = lineInterruptPending = spriteOverflow = spriteCollision = false;
		return status;
	}

	// returns the read buffer, which reading refills from the next address
	public int readVdpData() {
		// Any data port access makes the next control byte a first byte.
		secondControlByte = false;
		int value = readBuffer;
		fillReadBuffer();
		return value;
	}

	public void writeVdpData(int value) {
		secondControlByte = false;
		if (code == 3) {
			writeCram(value);
		}
		else {
			vram[address] = (byte) value;
		}
		// A write also loads the read buffer with the value written.
		readBuffer = value;
		// + binds before &, so the address wraps from 0x3FFF to 0.
		address = address + 1 & 0x3FFF;
	}

	/**
	 * Two bytes: the low address bits, then the code in bits 6-7 and the high address bits.
	 * Code 0 reads ahead into the buffer, 1 writes VRAM, 2 writes the register numbered by the
	 * second byte's low bits with the first byte, 3 writes CRAM.
	 */
	public void writeVdpControl(int value) {
		if (!secondControlByte) {
			// The first byte replaces only the low 8 bits.
			address = address & 0x3F00 | value;
			secondControlByte = true;
			return;
		}
		secondControlByte = false;
		code = value >> 6;
		// Worked: bytes 0x34 then 0x81 give code 2 and set register 1 to 0x34.
		address = (value & 0x3F) << 8 | address & 0xFF;
		if (code == 0) {
			fillReadBuffer();
		}
		else if (code == 2) {
			registers[value & 0x0F] = address & 0xFF;
		}
	}

	private void fillReadBuffer() {
		readBuffer = vram[address] & 0xFF;
		address = address + 1 & 0x3FFF;
	}

	// the Game Gear's 12-bit colours are written in pairs: the odd byte stores both
	private void writeCram(int value) {
		if (!gameGear) {
			cram[address & 0x1F] = value;
		}
		else if ((address & 1) == 0) {
			cramLatch = value;
			return;
		}
		else {
			// Worked: the odd address 0x05 stores the latched byte at 4 and this one at 5.
			cram[address & 0x3E] = cramLatch;
			cram[address & 0x3F] = value;
		}
		// Every stored CRAM byte recomputes all 32 colours. An even Game Gear byte stores nothing
		// yet, so it returns before this.
		updateColours();
	}

	// Master System --BBGGRR, 2 bits a component; Game Gear ----BBBBGGGGRRRR, low byte first, 4
	// bits a component. Rows whose colours change are marked when drawLine compares them.
	private void updateColours() {
		int bits = gameGear ? 4 : 2;
		int mask = (1 << bits) - 1;
		// Worked: 2 bits scale by 85 and 4 bits by 17, so a full component reaches 255.
		int scale = 255 / mask;
		for (int i = 0; i < 32; i++) {
			int value = gameGear ? cram[i * 2] | cram[i * 2 + 1] << 8 : cram[i];
			colours[i] = (value & mask) * scale << 16 | (value >> bits & mask) * scale << 8 | (value >> 2 * bits & mask) * scale;
		}
	}

	// copies the flags of the rows that changed since the last call, then clears them
	public void readDirtyRows(boolean[] rows) {
		// rows needs at least 192 entries.
		System.arraycopy(dirtyRows, 0, rows, 0, 192);
		Arrays.fill(dirtyRows, false);
	}

	/**
	 * Ends the current line: draws it when it is in the picture, runs the line counter and moves
	 * to the next line. The frame interrupt is pending from the start of line 192, the first line
	 * below the picture; a line interrupt from the start of the line after the underflow.
	 * @return true when line 261 has ended and the frame is complete
	 */
	public boolean executeLine() {
		if (line == 0) {
			// Latched once per frame, so a scroll written mid-frame shows from the next frame.
			verticalScroll = registers[9];
		}
		if (line < 192) {
			drawLine();
		}
		// the counter runs on lines 0..192 and is reloaded on the others
		if (line > 192) {
			lineCounter = registers[10];
		}
		else if (--lineCounter < 0) {
			// Worked: register 10 set to N gives an interrupt every N + 1 lines, and 0 gives one
			// every line.
			lineCounter = registers[10];
			lineInterruptPending = true;
		}
		line++;
		if (line == 192) {
			frameInterruptPending = true;
		}
		if (line < LINES) {
			return false;
		}
		line = 0;
		return true;
	}

	// the level of the Z80's /INT: a pending interrupt whose kind is enabled
	public boolean isInterruptLine() {
		// The flags stay until readVdpStatus clears them, so the line stays asserted until then.
		return frameInterruptPending && (registers[1] & 0x20) != 0 || lineInterruptPending && (registers[0] & 0x10) != 0;
	}

	private void drawLine() {
		int backdrop = 16 + (registers[7] & 0x0F);
		// Register 1 bit 6 blanks the picture. While it is clear no sprites are drawn, so no
		// overflow or collision is flagged.
		if ((registers[1] & 0x40) == 0) {
			Arrays.fill(linePixels, backdrop);
		}
		else {
			drawBackground();
			drawSprites();
			// register 0 bit 5 hides the leftmost column, where horizontal scrolling brings in
			// new tiles
			if ((registers[0] & 0x20) != 0) {
				Arrays.fill(linePixels, 0, 8, backdrop);
			}
		}
		int row = line << 8;
		for (int x = 0; x < 256; x++) {
			int rgb = colours[linePixels[x]];
			// Only pixels that differ mark the row, so a line drawn the same as before is not
			// marked.
			if (videoRam[row + x] != rgb) {
				videoRam[row + x] = rgb;
				dirtyRows[line] = true;
			}
		}
	}

	/**
	 * Name table entries are 2 bytes: tile index in bits 0-8, horizontal flip bit 9, vertical
	 * flip bit 10, sprite palette bit 11, priority over sprites bit 12. The background is 32x28
	 * tiles and wraps at 256 pixels across and 224 down.
	 */
	private void drawBackground() {
		// Worked: register 2 set to 0xFF puts the name table at 0x3800.
		int nameTable = (registers[2] & 0x0E) << 10;
		// register 0 bit 6 keeps rows 0-15 from scrolling sideways
		int horizontalScroll = line < 16 && (registers[0] & 0x40) != 0 ? 0 : registers[8];
		for (int x = 0; x < 256; x++) {
			// register 0 bit 7 keeps columns 24-31 from scrolling up and down
			int row = x >= 192 && (registers[0] & 0x80) != 0 ? line : (line + verticalScroll) % 224;
			// a growing scroll moves the picture right
			int column = x - horizontalScroll & 0xFF;
			// 32 entries of 2 bytes make 64 bytes per tile row.
			int entryAddress = nameTable + (row >> 3 << 6) + (column >> 3 << 1);
			int entry = vram[entryAddress] & 0xFF | (vram[entryAddress + 1] & 0xFF) << 8;
			int tileX = (entry & 0x200) != 0 ? 7 - (column & 7) : column & 7;
			int tileY = (entry & 0x400) != 0 ? 7 - (row & 7) : row & 7;
			// 32 bytes per tile and 4 per pixel row, one byte for each bitplane.
			int colour = patternPixel(((entry & 0x1FF) << 5) + (tileY << 2), tileX);
			// Worked: bit 11 shifted right 7 is 0x10, which moves the pixel to palette entries
			// 16-31.
			linePixels[x] = colour | entry >> 7 & 0x10;
			// Colour 0 never takes priority, so sprites still show through it.
			backgroundPriority[x] = colour != 0 && (entry & 0x1000) != 0;
		}
	}

	/**
	 * The attribute table holds Y for sprite n at n and X and the tile at 0x80 + 2n. At most 8
	 * sprites show on a line; the first in the list wins where sprites overlap.
	 */
	private void drawSprites() {
		// Worked: register 5 set to 0x7E puts the table at 0x3F00.
		int attributes = (registers[5] & 0x7E) << 7;
		// Register 6 bit 2 picks patterns at 0 or 0x2000.
		int patterns = (registers[6] & 0x04) << 11;
		boolean tall = (registers[1] & 0x02) != 0;
		// zoom doubles the pixels both ways
		int zoom = (registers[1] & 0x01) + 1;
		int height = (tall ? 16 : 8) * zoom;
		// Register 0 bit 3 moves every sprite 8 pixels left.
		int shift = (registers[0] & 0x08) != 0 ? 8 : 0;
		Arrays.fill(spritePixels, false);
		int count = 0;
		for (int n = 0; n < 64; n++) {
			int y = vram[attributes + n] & 0xFF;
			// Y of 0xD0 ends the list in the 192-line picture
			if (y == 0xD0) {
				break;
			}
			// a sprite shows from line Y + 1; the wrap lets it come in at the top
			int spriteRow = line - y - 1 & 0xFF;
			if (spriteRow >= height) {
				continue;
			}
			// The ninth sprite on a line sets the flag and ends the scan, so later sprites are not
			// drawn.
			if (++count > 8) {
				spriteOverflow = true;
				break;
			}
			int spriteX = (vram[attributes + 0x80 + n * 2] & 0xFF) - shift;
			// 8x16 sprites take an even tile and the one after it
			int tile = vram[attributes + 0x81 + n * 2] & (tall ? 0xFE : 0xFF);
			// Worked: row 10 of an 8x16 sprite reads 40 bytes in, which is row 2 of the second
			// tile.
			int patternAddress = patterns + (tile << 5) + (spriteRow / zoom << 2);
			for (int x = 0; x < 8 * zoom; x++) {
				int screenX = spriteX + x;
				if (screenX < 0 || screenX > 255) {
					continue;
				}
				// colour 0 is transparent
				int colour = patternPixel(patternAddress, x / zoom);
				if (colour == 0) {
					continue;
				}
				// The earlier sprite keeps the pixel. The collision counts even where the
				// background covers both.
				if (spritePixels[screenX]) {
					spriteCollision = true;
					continue;
				}
				spritePixels[screenX] = true;
				// The pixel is taken even when the background hides it, so a later sprite cannot
				// show there.
				if (!backgroundPriority[screenX]) {
					linePixels[screenX] = 16 + colour;
				}
			}
		}
	}

	// colour 0..15 of pixel x (0 leftmost) in the tile row at address: a bit from each of the
	// four bitplanes
	private int patternPixel(int address, int x) {
		int colour = 0;
		for (int plane = 0; plane < 4; plane++) {
			// Bit 7 is the leftmost pixel; the shifts bind before &.
			colour |= (vram[address + plane] >> 7 - x & 1) << plane;
		}
		return colour;
	}

	public int getRegister(int number) {
		return registers[number];
	}

	public int getCurrentLine() {
		return line;
	}

	public int getLineCounter() {
		return lineCounter;
	}

	public boolean isLineInterruptPending() {
		return lineInterruptPending;
	}

	public boolean isFrameInterruptPending() {
		return frameInterruptPending;
	}

	public boolean isSpriteOverflow() {
		return spriteOverflow;
	}
}

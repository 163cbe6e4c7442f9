import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VdpTest {

	private static final int WHITE = 0xFFFFFF;

	// a control word (low byte first) as a program sends it, then data bytes; 0x8rvv writes
	// register r, 0x4aaa VRAM and 0xCaaa CRAM from address aaa
	private static void send(PortController ports, int command, int... data) {
		// Low byte first, so the register or address code arrives second.
		ports.writePort(0xBF, command & 0xFF);
		ports.writePort(0xBF, command >> 8);
		for (int value : data) {
			ports.writePort(0xBE, value);
		}
	}

	private static void send(Vdp vdp, int command, int... data) {
		vdp.writeVdpControl(command & 0xFF);
		vdp.writeVdpControl(command >> 8);
		for (int value : data) {
			vdp.writeVdpData(value);
		}
	}

	private static void runLines(Vdp vdp, int lines) {
		for (int i = 0; i < lines; i++) {
			vdp.executeLine();
		}
	}

	// display on, name table at 0x3800, sprite tables at 0x3F00 and 0x2000, entries 1 and 17
	// white, and the given tile row by row, each row's plane 0 (colour 1)
	private static Vdp display(int tileAddress, int... rows) {
		Vdp vdp = new Vdp();
		// Register 1 = 40h turns the display on; register 5 = 7Eh puts sprites at 0x3F00, and
		// register 6 = 04h puts their tiles at 0x2000.
		send(vdp, 0x8140);
		send(vdp, 0x820E);
		send(vdp, 0x857E);
		send(vdp, 0x8604);
		send(vdp, 0xC001, 0x3F);
		send(vdp, 0xC011, 0x3F);
		for (int i = 0; i < rows.length; i++) {
			// + binds before |; each tile row is four bytes, one per plane, so only plane 0 is
			// set.
			send(vdp, 0x4000 | tileAddress + i * 4, rows[i]);
		}
		return vdp;
	}

	@Test
	void programDrawsTileAndScrollsIt() throws Exception {
		Machine machine = TestRoms.load("sms", 0xF3, 0x76);
		PortController ports = machine.getPorts();
		// display on, name table at 0x3800, colour 1 red, tile 1's top-left pixel colour 1, and
		// tile 1 at the top left of the name table
		send(ports, 0x8140);
		// The name table uses bits 1 to 3, so FFh still means 0x3800.
		send(ports, 0x82FF);
		send(ports, 0xC001, 0x03);
		// Tile 1 starts at 0x20, at 32 bytes per tile; 80h is its leftmost pixel.
		send(ports, 0x4020, 0x80);
		// Entry 0x0001, low byte first, at name table address 0x3800.
		send(ports, 0x7800, 0x01, 0x00);
		machine.runFrame();
		int[] pixels = machine.getVdp().videoRam;
		assertEquals(0xFF0000, pixels[0]);
		assertEquals(0, pixels[1]);
		assertEquals(0, pixels[256]);

		boolean[] rows = new boolean[192];
		// The first read clears the rows that the first frame dirtied.
		machine.getVdp().readDirtyRows(rows);
		machine.runFrame();
		machine.getVdp().readDirtyRows(rows);
		assertFalse(rows[0]);
		// an unchanged frame leaves the rows clean; scrolling by 1 moves the pixel right
		send(ports, 0x8801);
		machine.runFrame();
		machine.getVdp().readDirtyRows(rows);
		assertEquals(0xFF0000, pixels[1]);
		assertTrue(rows[0]);
		// Row 1 is black both before and after the scroll.
		assertFalse(rows[1]);
	}

	@Test
	void controlLatchAndReadBuffer() {
		Vdp vdp = new Vdp();
		// 0x22 wraps from 0x3FFF to 0x0000, so the reads after 3FFFh return 0x11 and then 0x22.
		send(vdp, 0x7FFF, 0x11, 0x22);
		// a read returns the buffer that the address set-up or the previous read filled
		send(vdp, 0x3FFF);
		assertEquals(0x11, vdp.readVdpData());
		assertEquals(0x22, vdp.readVdpData());
		// a write loads the buffer too
		send(vdp, 0x4100, 0x33);
		assertEquals(0x33, vdp.readVdpData());

		// a data access or a status read drops a half-written control word
		vdp.writeVdpControl(0x55);
		vdp.readVdpData();
		send(vdp, 0x8707);
		vdp.writeVdpControl(0x55);
		vdp.readVdpStatus();
		send(vdp, 0x8808);
		assertEquals(7, vdp.getRegister(7));
		assertEquals(8, vdp.getRegister(8));
	}

	@Test
	void lineAndFrameInterruptTimingAndStatus() {
		Vdp vdp = new Vdp();
		// Register 0 = 10h enables line interrupts, register 1 = 20h enables frame interrupts, and
		// register 10 counts 9.
		send(vdp, 0x8010);
		send(vdp, 0x8120);
		send(vdp, 0x8A09);
		runLines(vdp, 261);
		// The 262nd line ends the frame; status bit 7 is then set, and a read clears it.
		assertTrue(vdp.executeLine());
		assertEquals(0x80, vdp.readVdpStatus());
		assertEquals(0, vdp.readVdpStatus());

		// a count of 9 underflows on the tenth line
		runLines(vdp, 9);
		assertFalse(vdp.isInterruptLine());
		runLines(vdp, 1);
		assertTrue(vdp.isInterruptLine());
		vdp.readVdpStatus();
		assertFalse(vdp.isInterruptLine());

		send(vdp, 0x8000);
		runLines(vdp, 181);
		assertFalse(vdp.isInterruptLine());
		runLines(vdp, 1);
		assertEquals(0xC0, vdp.readVCounter());
		assertTrue(vdp.isInterruptLine());
		runLines(vdp, 26);
		assertEquals(0xDA, vdp.readVCounter());
		runLines(vdp, 1);
		// After 0xDA the counter jumps back to 0xD5, so a 262-line frame fits in 8 bits.
		assertEquals(0xD5, vdp.readVCounter());
	}

	@Test
	void scrollLocks() {
		Vdp vdp = display(0x20, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
		// 0x3840 is row 1 column 0, 0x3830 is row 0 column 24 and 0x38C0 is row 3 column 0; tile 1
		// is solid white.
		send(vdp, 0x7840, 1);
		send(vdp, 0x7830, 1);
		send(vdp, 0x78C0, 1);
		// Register 0 = C0h locks the top rows and the right columns; a scroll of 4 across and 8
		// down follows.
		send(vdp, 0x80C0);
		send(vdp, 0x8804);
		send(vdp, 0x8908);
		runLines(vdp, 17);
		int[] pixels = vdp.videoRam;
		// rows 0-15 do not scroll sideways and columns 24-31 do not scroll down
		assertEquals(WHITE, pixels[0]);
		assertEquals(WHITE, pixels[192]);
		// from line 16 both scroll: tile row 3 moved right by 4
		assertEquals(0, pixels[16 << 8]);
		assertEquals(WHITE, pixels[(16 << 8) + 4]);
	}

	@Test
	void ninthSpriteOnALineSetsOverflowAndIsNotDrawn() {
		Vdp vdp = display(0x2000, 0xFF);
		for (int n = 0; n < 9; n++) {
			send(vdp, 0x7F00 + n, 9);
			send(vdp, 0x7F80 + n * 2, n * 8, 0);
		}
		// D0h ends the list after the ninth sprite.
		send(vdp, 0x7F09, 0xD0);
		runLines(vdp, 11);
		assertTrue(vdp.isSpriteOverflow());
		// Eight sprites fill x 0 to 63, so x 64 would belong to the ninth.
		assertEquals(WHITE, vdp.videoRam[(10 << 8) + 63]);
		assertEquals(0, vdp.videoRam[(10 << 8) + 64]);
		assertEquals(0x40, vdp.readVdpStatus());
	}

	@Test
	void tallSpritesUseTheEvenTileThenTheNextAndCollide() {
		Vdp vdp = display(0x2060, 0xFF);
		// Register 1 bit 1 makes sprites 16 lines tall.
		send(vdp, 0x8142);
		send(vdp, 0x7F00, 9, 9, 0xD0);
		// Both sprites use tile 3, drawn as tile 2 above tile 3; at x 0 and 4 they overlap,
		// setting collision bit 20h.
		send(vdp, 0x7F80, 0, 3, 4, 3);
		runLines(vdp, 19);
		assertEquals(0, vdp.videoRam[10 << 8]);
		assertEquals(WHITE, vdp.videoRam[18 << 8]);
		assertEquals(0x20, vdp.readVdpStatus());
	}

	@Test
	void gameGearColoursAreStoredInPairs() {
		Vdp vdp = display(0, 0xFF);
		vdp.selectGameGear();
		// CRAM bytes 2 and 3 hold entry 1; 5Ah waits until 03h completes the pair.
		send(vdp, 0xC002, 0x5A);
		runLines(vdp, 262);
		assertEquals(0, vdp.videoRam[0]);
		vdp.writeVdpData(0x03);
		runLines(vdp, 1);
		// 5Ah gives red A and green 5, and 03h gives blue 3: AA5533.
		assertEquals(0xAA5533, vdp.videoRam[0]);
	}
}

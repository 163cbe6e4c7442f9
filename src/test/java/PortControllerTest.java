import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PortControllerTest {

	// writes 0x55 then 0xF5 to port 0x3F, each followed by a read of port 0xDD, to 0xC000 and
	// 0xC001
	private static int[] readsOfPortDD(boolean japanese) throws Exception {
		// The program ends in HALT, so one frame runs both writes and both reads.
		Machine machine = TestRoms.load("sms", 0xF3,
				0x3E, 0x55, 0xD3, 0x3F, 0xDB, 0xDD, 0x32, 0x00, 0xC0,
				0x3E, 0xF5, 0xD3, 0x3F, 0xDB, 0xDD, 0x32, 0x01, 0xC0, 0x76);
		// Set before the frame, since the reads happen during it.
		machine.getPorts().setExportConsole(!japanese);
		machine.runFrame();
		CartridgeMemory memory = machine.getMemory();
		// Port 3F bit 7 shows as bit 7 and bit 5 as bit 6, so 0x55 gives 0x00 and 0xF5 gives 0xC0.
		return new int[] {memory.readUnsigned(0xC000) & 0xC0, memory.readUnsigned(0xC001) & 0xC0};
	}

	@Test
	void portDDReadsBitsFiveAndSevenOfPort3FAsWrittenOrReversedOnAJapaneseConsole() throws Exception {
		int[] export = readsOfPortDD(false);
		assertEquals(0x00, export[0]);
		assertEquals(0xC0, export[1]);
		int[] japanese = readsOfPortDD(true);
		assertEquals(0xC0, japanese[0]);
		assertEquals(0x00, japanese[1]);
	}
}

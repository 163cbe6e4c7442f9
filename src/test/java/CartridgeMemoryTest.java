import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CartridgeMemoryTest {

	@Test
	void bankRegistersPickRomBanksAndCartridgeRamInSlotTwo() throws Exception {
		// four banks, each holding its number at 0x1000 into the bank
		int[] rom = new int[0x10000];
		for (int bank = 0; bank < 4; bank++) {
			rom[bank * 0x4000 + 0x1000] = bank;
		}
		CartridgeMemory memory = TestRoms.load("sms", rom).getMemory();
		// 0xFFFD, 0xFFFE and 0xFFFF pick the banks of slots 0, 1 and 2.
		memory.write(0xFFFD, 3);
		memory.write(0xFFFE, 2);
		memory.write(0xFFFF, 1);
		assertEquals(3, memory.readUnsigned(0x1000));
		assertEquals(2, memory.readUnsigned(0x5000));
		assertEquals(1, memory.readUnsigned(0x9000));
		// A write to ROM leaves the byte unchanged.
		memory.write(0x9000, 0x99);
		assertEquals(1, memory.readUnsigned(0x9000));

		// bit 3 of 0xFFFC puts the RAM in slot 2, where it stays while a ROM bank is chosen;
		// clearing it brings back the bank last chosen
		memory.write(0xFFFC, 0x08);
		memory.write(0x9000, 0x99);
		memory.write(0xFFFF, 2);
		assertEquals(0x99, memory.readUnsigned(0x9000));
		memory.write(0xFFFC, 0x00);
		assertEquals(2, memory.readUnsigned(0x9000));

		// a ROM of one 16K bank loads and shows it in every slot
		File file = File.createTempFile("rom", ".sms");
		file.deleteOnExit();
		byte[] bank = new byte[0x4000];
		bank[0x1000] = 7;
		Files.write(file.toPath(), bank);
		assertTrue(memory.load(file.toURI().toURL()));
		// Reset as Machine does after a successful load.
		memory.reset();
		memory.write(0xFFFF, 1);
		assertEquals(7, memory.readUnsigned(0x1000));
		assertEquals(7, memory.readUnsigned(0x5000));
		assertEquals(7, memory.readUnsigned(0x9000));

		// an empty file does not load, and the ROM in use stays
		Files.write(file.toPath(), new byte[0]);
		assertFalse(memory.load(file.toURI().toURL()));
		// After the failed load, bank choice still works on the ROM in use: bank 3 of a one-bank
		// ROM still shows the 7.
		memory.write(0xFFFE, 3);
		assertEquals(7, memory.readUnsigned(0x5000));
	}
}

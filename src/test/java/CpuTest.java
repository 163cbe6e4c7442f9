import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class CpuTest {

	// runs the code through the machine long enough to reach its final HALT
	private static Machine run(int... code) throws IOException {
		Machine machine = TestRoms.load("sms", code);
		// HALT repeats on itself, so the extra steps leave memory as the program ended it.
		for (int i = 0; i < 1000; i++) {
			machine.executeInstruction();
		}
		return machine;
	}

	private static int word(Machine machine, int address) {
		CartridgeMemory memory = machine.getMemory();
		return memory.readUnsigned(address) | memory.readUnsigned(address + 1) << 8;
	}

	private static int[] place(int[] rom, int address, int... code) {
		// Writes into rom and returns it, so calls can nest.
		System.arraycopy(code, 0, rom, address, code.length);
		return rom;
	}

	// steps the CPU, checking the T-states of each instruction and the PC after it
	private static void steps(Cpu cpu, int... cyclesAndPc) {
		for (int i = 0; i < cyclesAndPc.length; i += 2) {
			assertEquals(cyclesAndPc[i], cpu.step(), "T-states of step " + i / 2);
			assertEquals(cyclesAndPc[i + 1], cpu.getPC(), "PC after step " + i / 2);
		}
	}

	@Test
	void programCopiesLoopsCallsAndIndexes() throws IOException {
		// 0x44 bytes hold the four data bytes at 0x40.
		int[] rom = place(new int[0x44], 0,
				0x31, 0xF0, 0xDF, // LD SP,DFF0
				0x21, 0x40, 0x00, 0x11, 0x00, 0xC0, 0x01, 0x04, 0x00, // LD HL,0040  LD DE,C000  LD BC,4
				0xED, 0xB0, // LDIR
				0x06, 0x05, 0xAF, // LD B,5  XOR A
				0xCD, 0x3C, 0x00, 0x10, 0xFB, // loop: CALL 003C (ADD A,B) and DJNZ: A = 15 = 0x0F
				0x27, 0x32, 0x04, 0xC0, // DAA  LD (C004),A
				0x21, 0x34, 0x12, 0x01, 0xFF, 0x0F, 0x09, 0x22, 0x06, 0xC0, // HL = 1234 + 0FFF to (C006)
				0xDD, 0x21, 0x00, 0xC0, 0xDD, 0x7E, 0x02, 0xDD, 0x86, 0x03, // LD IX,C000  A = (IX+2) + (IX+3)
				0xDD, 0x77, 0x08, 0x76); // LD (IX+8),A  HALT
		place(rom, 0x3C, 0x80, 0xC9); // ADD A,B  RET
		place(rom, 0x40, 0x11, 0x22, 0x33, 0x44);
		Machine machine = run(rom);
		assertEquals(0x44332211, word(machine, 0xC002) << 16 | word(machine, 0xC000));
		// Worked: 5 + 4 + 3 + 2 + 1 = 0x0F, which DAA turns into 0x15.
		assertEquals(0x15, machine.getMemory().readUnsigned(0xC004));
		// 0x1234 + 0x0FFF = 0x2233.
		assertEquals(0x2233, word(machine, 0xC006));
		// 0x33 + 0x44 = 0x77, stored at C000 + 8.
		assertEquals(0x77, machine.getMemory().readUnsigned(0xC008));
	}

	@Test
	void arithmeticSetsHalfCarryOverflowAndCarry() throws IOException {
		// each result is pushed as AF, from DFEE downwards
		Machine machine = run(0x31, 0xF0, 0xDF,
				0x3E, 0x7F, 0xC6, 0x01, 0xF5, // 7F + 1
				0x37, 0x3E, 0x0F, 0xCE, 0xF0, 0xF5, // 0F + F0 + carry
				0x3E, 0x80, 0xD6, 0x01, 0xF5, // 80 - 1
				0x37, 0x3E, 0x00, 0xDE, 0x00, 0xF5, // 0 - 0 - carry
				0x21, 0xFF, 0x7F, 0x01, 0x01, 0x00, 0xB7, 0xED, 0x4A, 0xF5, // ADC HL,BC: 7FFF + 1
				0x21, 0x00, 0x00, 0xED, 0x42, 0xF5, // SBC HL,BC: 0 - 1
				0x09, 0xF5, 0x76); // ADD HL,BC: FFFF + 1
		// Each word holds A in the high byte and F in the low: 7F + 1 = 80 with F = 0x94.
		assertEquals(0x8094, word(machine, 0xDFEE)); // S H V
		assertEquals(0x0051, word(machine, 0xDFEC)); // Z H C
		assertEquals(0x7F3E, word(machine, 0xDFEA)); // H V N, bits 5 and 3
		assertEquals(0xFFBB, word(machine, 0xDFE8)); // S H N C
		// OR A clears the carry first and leaves A at FF from before.
		assertEquals(0xFF94, word(machine, 0xDFE6)); // S H V
		assertEquals(0xFFBB, word(machine, 0xDFE4)); // S H N C
		// FFFF + 1 wraps to 0, but ADD HL leaves Z and S as SBC set them.
		assertEquals(0xFF91, word(machine, 0xDFE2)); // H C, S kept

		// a second machine has an accumulator and flags of its own
		run(0xAF, 0x76);
		assertEquals(0xFF91, machine.getCpu().getA() << 8 | machine.getCpu().getF());
	}

	@Test
	void decimalAdjustAfterAddAndSubtract() throws IOException {
		Machine machine = run(0x31, 0xF0, 0xDF,
				0x3E, 0x15, 0xC6, 0x27, 0x27, 0xF5, // 15 + 27
				0x3E, 0x99, 0xC6, 0x01, 0x27, 0xF5, // 99 + 1
				0x3E, 0x42, 0xD6, 0x15, 0x27, 0xF5, // 42 - 15
				0x3E, 0x10, 0xD6, 0x20, 0x27, 0xF5, 0x76); // 10 - 20
		assertEquals(0x4214, word(machine, 0xDFEE));
		// Worked: 99 + 1 = 9A, adjusted to 00 with carry.
		assertEquals(0x0055, word(machine, 0xDFEC));
		assertEquals(0x2726, word(machine, 0xDFEA));
		// Worked: 10 - 20 = F0 with a borrow, adjusted to 90 with the carry kept.
		assertEquals(0x9087, word(machine, 0xDFE8));
	}

	@Test
	void blockInstructionsRepeatUntilDone() throws IOException {
		Machine machine = TestRoms.load("sms", place(place(new int[0x34], 0,
				0x21, 0x30, 0x00, 0x11, 0x00, 0xC0, 0x01, 0x03, 0x00, 0xED, 0xB0, // LDIR 3 bytes to C000
				0x21, 0x32, 0x00, 0x11, 0x12, 0xC0, 0x01, 0x03, 0x00, 0xED, 0xB8, // LDDR 3 bytes to C012 down
				0x21, 0x30, 0x00, 0x01, 0x04, 0x00, 0x3E, 0x22, 0xED, 0xB1), // CPIR for 22
				0x30, 0x11, 0x22, 0x33, 0x44));
		Cpu cpu = machine.getCpu();
		// Each LDIR repeat takes 21 T-states and leaves PC on the LDIR. The last, with BC at 0,
		// takes 16.
		steps(cpu, 10, 3, 10, 6, 10, 9, 21, 9, 21, 9, 16, 0x0B);
		assertEquals(0, cpu.getBC());
		// P/V clears once BC reaches 0.
		assertEquals(0, cpu.getF() & CpuFlags.PARITY_OVERFLOW);
		steps(cpu, 10, 0x0E, 10, 0x11, 10, 0x14, 21, 0x14, 21, 0x14, 16, 0x16);
		// Three bytes down from C012 leave DE at C00F.
		assertEquals(0xC00F, cpu.getDE());
		// CPIR stops on the 22 at 0x31 after two compares.
		steps(cpu, 10, 0x19, 10, 0x1C, 7, 0x1E, 21, 0x1E, 16, 0x20);
		assertEquals(0x0032, cpu.getHL());
		assertEquals(2, cpu.getBC());
		// Z is set for the match, and P/V because BC is still nonzero.
		assertEquals(CpuFlags.ZERO | CpuFlags.PARITY_OVERFLOW, cpu.getF() & (CpuFlags.ZERO | CpuFlags.PARITY_OVERFLOW));
		for (int address : new int[] {0xC000, 0xC010}) {
			assertEquals(0x332211, word(machine, address + 1) << 8 | machine.getMemory().readUnsigned(address));
		}
	}

	@Test
	void conditionalJumpsCallsAndReturns() throws IOException {
		Machine machine = TestRoms.load("sms", place(place(new int[0x23], 0,
				0x31, 0xF0, 0xDF, 0xAF, // LD SP,DFF0  XOR A: Z set, C clear
				0xC2, 0x00, 0x10, 0xCA, 0x0C, 0x00, 0x00, 0x00, // JP NZ,1000  JP Z,000C
				0x20, 0x10, 0x28, 0x02, 0x00, 0x00, // JR NZ,+10  JR Z,+2
				0xDC, 0x00, 0x20, 0xCC, 0x20, 0x00, 0x76), // CALL C,2000  CALL Z,0020
				0x20, 0xD8, 0xC0, 0xC8)); // RET C  RET NZ  RET Z
		Cpu cpu = machine.getCpu();
		// JP cc takes 10 T-states whether taken or not. JR cc takes 7 when not taken and 12 when
		// taken; CALL cc takes 10 and 17.
		steps(cpu, 10, 3, 4, 4, 10, 7, 10, 0x0C, 7, 0x0E, 12, 0x12, 10, 0x15, 17, 0x20);
		// The return address is 0x18, past the 3-byte CALL Z at 0x15.
		assertEquals(0x18, word(machine, 0xDFEE));
		// RET cc takes 5 when it falls through and 11 when it returns.
		steps(cpu, 5, 0x21, 5, 0x22, 11, 0x18);
		assertEquals(0xDFF0, cpu.getSP());
	}

	@Test
	void indexedOperandsWithNegativeOffsets() throws IOException {
		Machine machine = TestRoms.load("sms",
				0xDD, 0x21, 0x10, 0xC0, 0xDD, 0x36, 0xFF, 0x5A, // LD IX,C010  LD (IX-1),5A
				0xDD, 0x34, 0xFF, 0xDD, 0x7E, 0xFF, // INC (IX-1)  LD A,(IX-1)
				0xFD, 0x21, 0x20, 0xC0, 0xFD, 0x77, 0xFE, // LD IY,C020  LD (IY-2),A
				0xFD, 0xCB, 0xFE, 0xFE, 0xDD, 0x66, 0xFF); // SET 7,(IY-2)  LD H,(IX-1)
		Cpu cpu = machine.getCpu();
		// Offsets 0xFF and 0xFE are -1 and -2. C00F gets 5A + 1 = 5B, and C01E gets 5B with bit 7
		// set.
		steps(cpu, 14, 4, 19, 8, 23, 0x0B, 19, 0x0E, 14, 0x12, 19, 0x15, 23, 0x19, 19, 0x1C);
		assertEquals(0x5B, machine.getMemory().readUnsigned(0xC00F));
		assertEquals(0xDB, machine.getMemory().readUnsigned(0xC01E));
		// H gets 5B, and L stays at its reset value.
		assertEquals(0x5B00, cpu.getHL());
		assertEquals(0xC010, cpu.getIX());
	}

	@Test
	void maskableInterruptInModes1And2() throws IOException {
		// IM 1, EI: the instruction after EI runs before the interrupt is taken
		Machine machine = TestRoms.load("sms", 0x31, 0xF0, 0xDF, 0xED, 0x56, 0xFB, 0x00, 0x00);
		Cpu cpu = machine.getCpu();
		// These steps are LD SP, IM 1 and EI.
		steps(cpu, 10, 3, 8, 5, 4, 6);
		cpu.setInterruptLine(true);
		// The NOP after EI runs first. Then the interrupt takes 13 T-states and pushes 7.
		steps(cpu, 4, 7, 13, 0x38, 4, 0x39);
		assertEquals(7, word(machine, 0xDFEE));

		// IM 2 with I = 0 reads the vector at 00FF; HALT waits on itself and returns after it
		machine = TestRoms.load("sms", place(place(new int[0x101], 0,
				0x31, 0xF0, 0xDF, 0xED, 0x47, 0xED, 0x5E, 0xFB, 0x76), 0xFF, 0x00, 0x03));
		cpu = machine.getCpu();
		// HALT takes 4 T-states on each step and keeps PC on itself at 8.
		steps(cpu, 10, 3, 9, 5, 8, 7, 4, 8, 4, 8, 4, 8);
		cpu.setInterruptLine(true);
		// The interrupt takes 19 T-states and jumps through the bytes 00, 03 at 00FF.
		steps(cpu, 19, 0x300);
		// The pushed 9 is the address past the HALT.
		assertEquals(9, word(machine, 0xDFEE));
	}

	@Test
	void nonMaskableInterruptKeepsIff2UntilRetn() throws IOException {
		Machine machine = TestRoms.load("sms", place(place(new int[0x6A], 0,
				0x31, 0xF0, 0xDF, 0xFB, 0x76), 0x66, 0xED, 0x57, 0xED, 0x45)); // LD A,I  RETN
		Cpu cpu = machine.getCpu();
		steps(cpu, 10, 3, 4, 4, 4, 4);
		cpu.nmi();
		// The NMI takes 11 T-states and pushes 5, the address past the HALT.
		steps(cpu, 11, 0x66);
		assertEquals(5, word(machine, 0xDFEE));
		// IFF1 is clear, so the asserted line waits; LD A,I shows IFF2 in P/V
		cpu.setInterruptLine(true);
		steps(cpu, 9, 0x68);
		assertEquals(CpuFlags.PARITY_OVERFLOW, cpu.getF() & CpuFlags.PARITY_OVERFLOW);
		// RETN restores IFF1, and in IM 0 the interrupt runs RST 38h
		steps(cpu, 14, 5, 13, 0x38);
	}
}

/**
 * The Z80: every documented instruction with the CB, DD, ED, FD, DDCB and FDCB prefixes, their
 * T-states, the NMI and the maskable interrupt in modes 0, 1 and 2. A goes through the Alu, the
 * pairs through CpuRegisters, and all of them set F through one shared CpuFlags.
 */
public final class Cpu {

	/**
	 * These mirror the CpuFlags masks so that the flag arithmetic below reads without the class
	 * name.
	 */
	private static final int SIGN = CpuFlags.SIGN;
	private static final int ZERO = CpuFlags.ZERO;
	private static final int BIT5 = CpuFlags.BIT5;
	private static final int HALF_CARRY = CpuFlags.HALF_CARRY;
	private static final int BIT3 = CpuFlags.BIT3;
	private static final int PARITY_OVERFLOW = CpuFlags.PARITY_OVERFLOW;
	private static final int NEGATIVE = CpuFlags.NEGATIVE;
	private static final int CARRY = CpuFlags.CARRY;

	// the flag each condition code tests, for NZ/Z, NC/C, PO/PE and P/M
	private static final int[] CONDITION_FLAGS = {ZERO, CARRY, PARITY_OVERFLOW, SIGN};

	private final CartridgeMemory memory;
	private final PortController ports;

	private final CpuFlags flags = new CpuFlags();
	private final Alu alu = new Alu(flags);
	private final CpuRegisters bc = new CpuRegisters(flags);
	private final CpuRegisters de = new CpuRegisters(flags);
	private final CpuRegisters hl = new CpuRegisters(flags);
	private final CpuRegisters ix = new CpuRegisters(flags);
	private final CpuRegisters iy = new CpuRegisters(flags);
	// a spare pair that INC and DEC of any 8-bit operand pass through, for its flag rules
	private final CpuRegisters operand = new CpuRegisters(flags);

	/**
	 * PC and SP are kept in 0..0xFFFF by masking every change.
	 */
	private int pc;
	private int sp;
	private int interruptPage;
	/**
	 * R, written only by countRefresh and LD R,A.
	 */
	private int refresh;
	/**
	 * IFF1 gates the maskable interrupt. IFF2 survives an NMI so that RETN can restore IFF1.
	 */
	private boolean iff1;
	private boolean iff2;
	private int interruptMode;
	private boolean halted;
	/**
	 * Set by EI and cleared at the start of the next step, so the interrupt is held off for
	 * exactly one instruction.
	 */
	private boolean afterEi;
	/**
	 * The line is a level: while it stays asserted and IFF1 is set, every step takes the interrupt
	 * again.
	 */
	private boolean interruptLine;
	/**
	 * Volatile so that an nmi() call from another thread is seen by the next step.
	 */
	private volatile boolean nmiPending;

	// HL, or IX or IY after a DD or FD prefix
	private CpuRegisters index;
	// the address of the current instruction's (HL), (IX+d) or (IY+d) operand
	private int address;
	// T-states of the prefixes and the displacement, added to the instruction's own count
	private int extraCycles;

	public Cpu(CartridgeMemory memory, PortController ports) {
		this.memory = memory;
		this.ports = ports;
		reset();
	}

	public void reset() {
		alu.reset();
		flags.setValue(0);
		// F is set, swapped and set again, so both F and F' start at 0.
		flags.exchangeShadow();
		flags.setValue(0);
		bc.clear();
		de.clear();
		hl.clear();
		ix.clear();
		iy.clear();
		pc = 0;
		// SP starts at 0xFFFF.
		sp = 0xFFFF;
		interruptPage = 0;
		refresh = 0;
		iff1 = false;
		iff2 = false;
		interruptMode = 0;
		halted = false;
		afterEi = false;
		// The interrupt line is left as the caller last set it.
		nmiPending = false;
	}

	public void setInterruptLine(boolean asserted) {
		interruptLine = asserted;
	}

	public void nmi() {
		nmiPending = true;
	}

	/**
	 * Takes a pending interrupt or executes one instruction; a halted CPU executes its HALT again.
	 * @return the T-states used
	 */
	public int step() {
		// no maskable interrupt is accepted right after EI
		boolean interruptsHeld = afterEi;
		afterEi = false;
		// The NMI comes before the maskable interrupt and is taken even after EI, with IFF1 clear,
		// or while halted.
		if (nmiPending) {
			nmiPending = false;
			// Only IFF1 is cleared; IFF2 keeps the state RETN puts back.
			iff1 = false;
			return acceptInterrupt(0x66, 11);
		}
		if (interruptLine && iff1 && !interruptsHeld) {
			iff1 = false;
			iff2 = false;
			if (interruptMode == 2) {
				// the bus reads 0xFF, the low byte of the vector's address
				return acceptInterrupt(memory.readWord(interruptPage << 8 | 0xFF), 19);
			}
			// in mode 0 the 0xFF on the bus is executed as RST 38h, as mode 1 does
			return acceptInterrupt(0x38, 13);
		}
		// Every step starts from HL, so a prefix affects only the instruction that follows it.
		index = hl;
		extraCycles = 0;
		int opcode = fetchOpcode();
		// In a run of prefixes the last one wins, and each adds 4 T-states and one R count; DD FD
		// 21 nn nn is LD IY,nn in 18.
		while (opcode == 0xDD || opcode == 0xFD) {
			index = opcode == 0xDD ? ix : iy;
			extraCycles += 4;
			opcode = fetchOpcode();
		}
		// extraCycles is read only after execute, because locate adds to it.
		int cycles = execute(opcode);
		return cycles + extraCycles;
	}

	private int acceptInterrupt(int target, int cycles) {
		// HALT left PC on itself; the return address is the instruction after it
		if (halted) {
			halted = false;
			pc = (pc + 1) & 0xFFFF;
		}
		// The acknowledge counts as one opcode fetch in R.
		countRefresh();
		call(target);
		return cycles;
	}

	// unprefixed opcodes, split into the fields x (bits 7-6), y (5-3), z (2-0), p (5-4), q (3)
	private int execute(int opcode) {
		int x = opcode >> 6;
		int y = (opcode >> 3) & 7;
		int z = opcode & 7;
		int p = y >> 1;
		boolean q = (y & 1) != 0;
		if (x == 1) {
			if (opcode == 0x76) {
				halted = true;
				// PC steps back onto the HALT, so each step runs it again for 4 T-states until an
				// interrupt moves PC past it.
				pc = (pc - 1) & 0xFFFF;
				return 4;
			}
			// With a prefix, 4 and 5 are IXH and IXL; DD 44 is LD B,IXH, 4 + 4 T-states.
			if (y != 6 && z != 6) {
				set8(y, get8(z));
				return 4;
			}
			// beside (IX+d) or (IY+d), H and L are themselves
			locate(6);
			// This comes after locate has added d to IX, so that get8 and set8 see the real H and
			// L.
			index = hl;
			set8(y, get8(z));
			return 7;
		}
		if (x == 2) {
			locate(z);
			arithmetic(y, get8(z));
			return z == 6 ? 7 : 4;
		}
		if (x == 0) {
			switch (z) {
			case 0:
				if (y < 2) {
					if (y == 1) {
						alu.exchangeAccumulators();
						flags.exchangeShadow();
					}
					return 4;
				}
				// The displacement is read even when the jump is not taken, so PC always skips it.
				int displacement = fetchDisplacement();
				if (y == 2) {
					bc.setHi(bc.getHi() - 1);
					if (bc.getHi() == 0) {
						return 8;
					}
					pc = (pc + displacement) & 0xFFFF;
					return 13;
				}
				// y = 3 is the plain JR; y = 4..7 are JR NZ, Z, NC and C, whose condition codes
				// are y - 4.
				if (y > 3 && !condition(y - 4)) {
					return 7;
				}
				pc = (pc + displacement) & 0xFFFF;
				return 12;
			case 1:
				if (q) {
					// getPair(2) is the index pair, so DD 29 is ADD IX,IX.
					index.add(getPair(p, false));
					return 11;
				}
				setPair(p, fetchWord(), false);
				return 10;
			case 2: {
				// LD (BC),A  LD (DE),A  LD (nn),HL  LD (nn),A, and with q set the loads back
				int target = p == 0 ? bc.getWord() : p == 1 ? de.getWord() : fetchWord();
				if (p == 2) {
					if (q) {
						index.setWord(memory.readWord(target));
					}
					else {
						writeWord(target, index.getWord());
					}
					return 16;
				}
				if (q) {
					alu.setAccumulator(memory.readUnsigned(target));
				}
				else {
					memory.write(target, alu.getAccumulator());
				}
				return p == 3 ? 13 : 7;
			}
			case 3:
				// 16-bit INC and DEC leave the flags alone
				if (p == 3) {
					// SP wraps, so 0xFFFF + 1 gives 0.
					sp = (sp + (q ? -1 : 1)) & 0xFFFF;
				}
				else if (q) {
					pair(p).decrementPair();
				}
				else {
					pair(p).incrementPair();
				}
				return 6;
			case 4:
			case 5:
				// get8 and set8 share one address, so the displacement is fetched only once.
				locate(y);
				operand.setLo(get8(y));
				if (z == 5) {
					operand.decrementLo();
				}
				else {
					operand.incrementLo();
				}
				set8(y, operand.getLo());
				return y == 6 ? 11 : 4;
			case 6:
				locate(y);
				set8(y, fetchByte());
				// LD (IX+d),n reads n while it adds d, so it takes 19, not 10 + 4 + 8
				return y == 6 && index == hl ? 10 : 7;
			default:
				accumulatorOperation(y);
				return 4;
			}
		}
		switch (z) {
		case 0:
			if (!condition(y)) {
				return 5;
			}
			// RET cc takes 11 T-states when taken and 5 otherwise.
			pc = pop();
			return 11;
		case 1:
			if (!q) {
				setPair(p, pop(), true);
				return 10;
			}
			switch (p) {
			case 0:
				pc = pop();
				return 10;
			case 1:
				bc.exchangeShadow();
				de.exchangeShadow();
				hl.exchangeShadow();
				return 4;
			case 2:
				// PC takes the pair's value; nothing is read from memory.
				pc = index.getWord();
				return 4;
			default:
				sp = index.getWord();
				return 6;
			}
		case 2: {
			// nn is fetched whether or not the jump is taken, and both cost 10.
			int target = fetchWord();
			if (condition(y)) {
				pc = target;
			}
			return 10;
		}
		case 3:
			switch (y) {
			case 0:
				pc = fetchWord();
				return 10;
			case 1:
				return executeBitOperation();
			case 2:
				ports.writePort(fetchByte(), alu.getAccumulator());
				return 11;
			case 3:
				alu.setAccumulator(ports.readPort(fetchByte()));
				return 11;
			case 4: {
				int value = memory.readWord(sp);
				writeWord(sp, index.getWord());
				index.setWord(value);
				return 19;
			}
			case 5: {
				// EX DE,HL is not changed by a DD or FD prefix
				int value = de.getWord();
				de.setWord(hl.getWord());
				hl.setWord(value);
				return 4;
			}
			case 6:
				iff1 = false;
				iff2 = false;
				return 4;
			default:
				iff1 = true;
				iff2 = true;
				afterEi = true;
				return 4;
			}
		case 4: {
			int target = fetchWord();
			if (!condition(y)) {
				return 10;
			}
			call(target);
			return 17;
		}
		case 5:
			if (!q) {
				push(getPair(p, true));
				return 11;
			}
			if (p == 0) {
				call(fetchWord());
				return 17;
			}
			// DD and FD were taken in step, so this is ED, which ignores them
			index = hl;
			return executeExtended(fetchOpcode());
		case 6:
			arithmetic(y, fetchByte());
			return 7;
		default:
			// The restart address is y * 8, so FF calls 38h.
			call(y << 3);
			return 11;
		}
	}

	// CB: rotates and shifts, BIT, RES and SET; after DD or FD the operand is (IX+d) or (IY+d),
	// its displacement before the opcode
	private int executeBitOperation() {
		boolean indexed = index != hl;
		int opcode;
		int register;
		if (indexed) {
			// DD CB d op puts the displacement before the opcode.
			address = (index.getWord() + fetchDisplacement()) & 0xFFFF;
			// fetchByte, not fetchOpcode: this opcode byte adds nothing to R.
			opcode = fetchByte();
			register = 6;
		}
		else {
			address = hl.getWord();
			opcode = fetchOpcode();
			register = opcode & 7;
		}
		int x = opcode >> 6;
		int bit = (opcode >> 3) & 7;
		// The operand is read once, before any write.
		int value = get8(register);
		// (HL) adds 7 T-states, or 4 for BIT, which writes nothing back; (IX+d) 4 more than (HL)
		int memoryCycles = register != 6 ? 0 : (x == 1 ? 4 : 7) + (indexed ? 4 : 0);
		if (x == 1) {
			// bits 5 and 3 come from the register, or for memory from the address's high byte
			int tested = value & (1 << bit);
			int undocumented = register == 6 ? address >> 8 : value;
			// C is kept, H set and N cleared. Z and P/V are set when the bit is 0; S is set only
			// when bit 7 is tested and set.
			flags.setValue(flags.getValue() & CARRY | HALF_CARRY | (tested == 0 ? ZERO | PARITY_OVERFLOW : tested & SIGN)
					| undocumented & (BIT5 | BIT3));
			return 8 + memoryCycles;
		}
		int result = x == 0 ? rotateOrShift(bit, value) : x == 2 ? value & ~(1 << bit) : value | 1 << bit;
		set8(register, result);
		// the indexed forms also copy the result into the register named by the low bits
		if (indexed && (opcode & 7) != 6) {
			index = hl;
			set8(opcode & 7, result);
		}
		return 8 + memoryCycles;
	}

	// RLC RRC RL RR SLA SRA SLL SRL; the even ones shift left, bit 7 going to carry
	private int rotateOrShift(int operation, int value) {
		int carryIn = flags.getValue() & CARRY;
		int result;
		int carryOut;
		if ((operation & 1) == 0) {
			// The new bit 0 is old bit 7 for RLC, carry for RL, 1 for SLL and 0 for SLA; SLL 0x80
			// gives 0x01 with carry 1.
			int low = operation == 0 ? value >> 7 : operation == 2 ? carryIn : operation == 6 ? 1 : 0;
			result = (value << 1 | low) & 0xFF;
			carryOut = value >> 7;
		}
		else {
			// The new bit 7 is old bit 0 for RRC, carry for RR, itself for SRA and 0 for SRL; SRA
			// 0x81 gives 0xC0 with carry 1.
			int high = operation == 1 ? value << 7 : operation == 3 ? carryIn << 7 : operation == 5 ? value : 0;
			result = value >> 1 | high & 0x80;
			carryOut = value & 1;
		}
		setLogicFlags(result, carryOut);
		return result;
	}

	private int executeExtended(int opcode) {
		int x = opcode >> 6;
		int y = (opcode >> 3) & 7;
		int z = opcode & 7;
		int p = y >> 1;
		boolean q = (y & 1) != 0;
		// ED A0-A3, A8-AB, B0-B3 and B8-BB.
		if (x == 2 && y >= 4 && z <= 3) {
			return blockOperation(y, z);
		}
		if (x != 1) {
			// the undefined ED opcodes do nothing
			return 8;
		}
		switch (z) {
		case 0: {
			// IN r,(C); y = 6 only sets the flags
			int value = ports.readPort(bc.getLo());
			if (y != 6) {
				set8(y, value);
			}
			// Carry is kept, and H and N are cleared.
			setLogicFlags(value, flags.getValue() & CARRY);
			return 12;
		}
		case 1:
			// With y = 6, OUT (C),0 writes a zero.
			ports.writePort(bc.getLo(), y == 6 ? 0 : get8(y));
			return 12;
		case 2:
			if (q) {
				// Always HL: index was set back to HL before the ED opcode.
				hl.addWithCarry(getPair(p, false));
			}
			else {
				hl.subtractWithCarry(getPair(p, false));
			}
			return 15;
		case 3: {
			int target = fetchWord();
			if (q) {
				setPair(p, memory.readWord(target), false);
			}
			else {
				writeWord(target, getPair(p, false));
			}
			return 20;
		}
		case 4: {
			// NEG is 0 - A, whose flags the Alu's subtract gives
			int value = alu.getAccumulator();
			alu.setAccumulator(0);
			alu.subtract(value);
			return 8;
		}
		case 5:
			// RETN, and RETI too, restore IFF1 from IFF2
			iff1 = iff2;
			pc = pop();
			return 14;
		case 6:
			// IM 0, 0, 1, 2 for the low two bits of y
			interruptMode = Math.max(0, (y & 3) - 1);
			return 8;
		default:
			return executeSpecialLoad(y);
		}
	}

	// LD I,A  LD R,A  LD A,I  LD A,R  RRD  RLD
	private int executeSpecialLoad(int y) {
		int accumulator = alu.getAccumulator();
		switch (y) {
		case 0:
			interruptPage = accumulator;
			return 9;
		case 1:
			// All eight bits are set here; countRefresh then keeps bit 7 as written.
			refresh = accumulator;
			return 9;
		case 2:
		case 3: {
			int value = y == 2 ? interruptPage : refresh;
			alu.setAccumulator(value);
			setLogicFlags(value, flags.getValue() & CARRY);
			// P/V shows IFF2 instead of parity
			flags.clearParityOverflow();
			if (iff2) {
				flags.setParityOverflow();
			}
			return 9;
		}
		case 4:
		case 5: {
			// the three nibbles of A's low half and (HL) turn by one place, right or left
			int value = memory.readUnsigned(hl.getWord());
			if (y == 4) {
				memory.write(hl.getWord(), (accumulator << 4 | value >> 4) & 0xFF);
				accumulator = accumulator & 0xF0 | value & 0x0F;
			}
			else {
				memory.write(hl.getWord(), (value << 4 | accumulator & 0x0F) & 0xFF);
				accumulator = accumulator & 0xF0 | value >> 4;
			}
			alu.setAccumulator(accumulator);
			setLogicFlags(accumulator, flags.getValue() & CARRY);
			return 18;
		}
		default:
			// y = 6 and 7 do nothing, in 8 T-states.
			return 8;
		}
	}

	// LDI CPI INI OUTI for z 0..3; bit 0 of y counts down (LDD...), bit 1 repeats (LDIR...)
	private int blockOperation(int y, int z) {
		int step = (y & 1) == 0 ? 1 : -1;
		// Taken before alu.compare overwrites F.
		int oldFlags = flags.getValue();
		int value;
		boolean repeat;
		if (z < 2) {
			value = memory.readUnsigned(hl.getWord());
			hl.setWord(hl.getWord() + step);
			bc.decrementPair();
			// P/V reports whether BC is still nonzero after the decrement.
			boolean remaining = bc.getWord() != 0;
			repeat = remaining;
			int undocumented;
			if (z == 0) {
				memory.write(de.getWord(), value);
				de.setWord(de.getWord() + step);
				undocumented = value + alu.getAccumulator();
				// LDI and LDD keep S, Z and C, and clear H and N.
				oldFlags &= SIGN | ZERO | CARRY;
			}
			else {
				alu.compare(value);
				int comparison = flags.getValue();
				undocumented = alu.getAccumulator() - value - ((comparison & HALF_CARRY) >> 4);
				// CPIR also stops on a match
				repeat &= (comparison & ZERO) == 0;
				// CPI keeps the carry from before the compare.
				oldFlags = comparison & (SIGN | ZERO | HALF_CARRY | NEGATIVE) | oldFlags & CARRY;
			}
			// bit 5 copies bit 1 of the undocumented sum, bit 3 its bit 3
			flags.setValue(oldFlags | (remaining ? PARITY_OVERFLOW : 0) | undocumented & BIT3
					| (undocumented << 4) & BIT5);
		}
		else {
			if (z == 2) {
				value = ports.readPort(bc.getLo());
				memory.write(hl.getWord(), value);
			}
			else {
				value = memory.readUnsigned(hl.getWord());
			}
			hl.setWord(hl.getWord() + step);
			// Only B counts for INI and OUTI; C stays the port.
			bc.setHi(bc.getHi() - 1);
			int counter;
			if (z == 2) {
				// INI's sum uses C plus or minus 1; OUTI's uses L after HL has moved.
				counter = (bc.getLo() + step) & 0xFF;
			}
			else {
				ports.writePort(bc.getLo(), value);
				counter = hl.getLo();
			}
			// Z and S follow B; the other flags come from the byte moved and the sum below
			int sum = value + counter;
			int b = bc.getHi();
			// N is bit 7 of the byte moved, shifted down to bit 1.
			flags.setValue(b & (SIGN | BIT5 | BIT3) | (b == 0 ? ZERO : 0) | (value >> 6) & NEGATIVE
					| (sum > 0xFF ? HALF_CARRY | CARRY : 0));
			// For example, 0xF0 + 0x20 = 0x110 sets H and C, and with B = 3 the parity of 0 ^ 3 is
			// even, so P/V is set.
			flags.setParity((sum & 7) ^ b);
			repeat = b != 0;
		}
		if (y >= 6 && repeat) {
			// PC goes back onto the ED byte so that the next step repeats the instruction;
			// interrupts can come in between.
			pc = (pc - 2) & 0xFFFF;
			return 21;
		}
		return 16;
	}

	// RLCA RRCA RLA RRA DAA CPL SCF CCF
	private void accumulatorOperation(int y) {
		int accumulator = alu.getAccumulator();
		// This is taken before the operation and used only by SCF and CCF.
		int kept = flags.getValue() & (SIGN | ZERO | PARITY_OVERFLOW);
		switch (y) {
		case 0:
			alu.rotateLeftCircular();
			break;
		case 1:
			alu.rotateRightCircular();
			break;
		case 2:
			alu.rotateLeftThroughCarry();
			break;
		case 3:
			alu.rotateRightThroughCarry();
			break;
		case 4:
			decimalAdjust();
			break;
		case 5:
			alu.complement();
			break;
		case 6:
			// SCF copies bits 5 and 3 from A, clears H and N, and sets C.
			flags.setValue(kept | accumulator & (BIT5 | BIT3) | CARRY);
			break;
		default:
			// CCF: H takes the old carry
			int carry = flags.getValue() & CARRY;
			// For example, with carry 1, CCF sets H and clears C.
			flags.setValue(kept | accumulator & (BIT5 | BIT3) | carry << 4 | carry ^ CARRY);
		}
	}

	// DAA: adds or subtracts 6 for each digit past 9 or with a carry out of it
	private void decimalAdjust() {
		int accumulator = alu.getAccumulator();
		int oldFlags = flags.getValue();
		int correction = 0;
		int carry = oldFlags & CARRY;
		// For example, 0x15 + 0x27 = 0x3C with no H; the low digit C is past 9, so 6 is added,
		// giving 0x42.
		if ((oldFlags & HALF_CARRY) != 0 || (accumulator & 0x0F) > 9) {
			correction = 0x06;
		}
		// A above 0x99 sets the carry even when it was clear before.
		if (carry != 0 || accumulator > 0x99) {
			correction |= 0x60;
			carry = CARRY;
		}
		// After a subtraction the correction is taken off: 0x42 - 0x15 = 0x2D with H set becomes
		// 0x27.
		int result = ((oldFlags & NEGATIVE) != 0 ? accumulator - correction : accumulator + correction) & 0xFF;
		alu.setAccumulator(result);
		setLogicFlags(result, carry);
		// H is the carry or borrow out of the low digit; N stays
		flags.setValue(flags.getValue() | (accumulator ^ result) & HALF_CARRY | oldFlags & NEGATIVE);
	}

	private void arithmetic(int operation, int value) {
		switch (operation) {
		case 0:
			alu.add(value);
			break;
		case 1:
			alu.addWithCarry(value);
			break;
		case 2:
			alu.subtract(value);
			break;
		case 3:
			alu.subtractWithBorrow(value);
			break;
		case 4:
			alu.bitwiseAnd(value);
			break;
		case 5:
			alu.bitwiseXor(value);
			break;
		case 6:
			alu.bitwiseOr(value);
			break;
		default:
			alu.compare(value);
		}
	}

	// S, Z, bits 5 and 3 and parity from the value, H and N cleared, C from carry (0 or 1)
	private void setLogicFlags(int value, int carry) {
		// carry must be 0 or 1, since it is ORed straight into bit 0.
		flags.setValue(value & (SIGN | BIT5 | BIT3) | (value == 0 ? ZERO : 0) | carry);
		flags.setParity(value);
	}

	private boolean condition(int code) {
		// Bit 0 of the code says whether the flag must be set; code 5 (PE) needs P/V set.
		return ((flags.getValue() & CONDITION_FLAGS[code >> 1]) != 0) == ((code & 1) != 0);
	}

	// 8-bit registers by their opcode number: B C D E H L (HL) A; H and L follow the index prefix
	private int get8(int register) {
		switch (register) {
		case 0:
			return bc.getHi();
		case 1:
			return bc.getLo();
		case 2:
			return de.getHi();
		case 3:
			return de.getLo();
		case 4:
			return index.getHi();
		case 5:
			return index.getLo();
		case 6:
			// This reads at address, which locate or executeBitOperation must have set.
			return memory.readUnsigned(address);
		default:
			return alu.getAccumulator();
		}
	}

	private void set8(int register, int value) {
		switch (register) {
		case 0:
			bc.setHi(value);
			break;
		case 1:
			bc.setLo(value);
			break;
		case 2:
			de.setHi(value);
			break;
		case 3:
			de.setLo(value);
			break;
		case 4:
			index.setHi(value);
			break;
		case 5:
			index.setLo(value);
			break;
		case 6:
			// Only the low byte is written, so callers may pass wider values.
			memory.write(address, value & 0xFF);
			break;
		default:
			alu.setAccumulator(value);
		}
	}

	// sets address for register 6: (HL), or (IX+d) or (IY+d) with d read from after the opcode
	private void locate(int register) {
		if (register != 6) {
			return;
		}
		address = index.getWord();
		if (index != hl) {
			address = (address + fetchDisplacement()) & 0xFFFF;
			// For example, LD A,(IX+d) takes 7 + 8 + 4 = 19.
			extraCycles += 8;
		}
	}

	// pairs by their opcode number: BC DE HL SP, or BC DE HL AF for PUSH and POP
	private CpuRegisters pair(int p) {
		return p == 0 ? bc : p == 1 ? de : index;
	}

	private int getPair(int p, boolean accumulatorPair) {
		if (p < 3) {
			return pair(p).getWord();
		}
		// A is the high byte and F the low.
		return accumulatorPair ? alu.getAccumulator() << 8 | flags.getValue() : sp;
	}

	private void setPair(int p, int value, boolean accumulatorPair) {
		if (p < 3) {
			pair(p).setWord(value);
		}
		else if (accumulatorPair) {
			alu.setAccumulator(value >> 8);
			// setValue keeps only the low byte, so the whole word can be passed.
			flags.setValue(value);
		}
		else {
			sp = value;
		}
	}

	// the low 7 bits of R count opcode fetches; bit 7 is kept
	private void countRefresh() {
		// For example, 0x7F becomes 0x00 and 0xFF becomes 0x80.
		refresh = refresh & 0x80 | (refresh + 1) & 0x7F;
	}

	private int fetchOpcode() {
		countRefresh();
		return fetchByte();
	}

	private int fetchByte() {
		int value = memory.readUnsigned(pc);
		pc = (pc + 1) & 0xFFFF;
		return value;
	}

	private int fetchDisplacement() {
		int displacement = memory.read(pc);
		pc = (pc + 1) & 0xFFFF;
		return displacement;
	}

	private int fetchWord() {
		int low = fetchByte();
		// The low byte comes first.
		return fetchByte() << 8 | low;
	}

	private void writeWord(int wordAddress, int value) {
		memory.write(wordAddress, value & 0xFF);
		// The high byte wraps, so a word at 0xFFFF ends at 0x0000.
		memory.write((wordAddress + 1) & 0xFFFF, (value >> 8) & 0xFF);
	}

	private void push(int value) {
		// SP drops by 2 before the write, so the low byte lands at the new SP.
		sp = (sp - 2) & 0xFFFF;
		writeWord(sp, value);
	}

	private int pop() {
		int value = memory.readWord(sp);
		sp = (sp + 2) & 0xFFFF;
		return value;
	}

	private void call(int target) {
		// PC already points past the instruction's bytes, so the pushed address is the return
		// address.
		push(pc);
		pc = target;
	}

	public int getPC() {
		return pc;
	}

	public int getSP() {
		return sp;
	}

	public int getA() {
		return alu.getAccumulator();
	}

	public int getF() {
		return flags.getValue();
	}

	public int getBC() {
		return bc.getWord();
	}

	public int getDE() {
		return de.getWord();
	}

	public int getHL() {
		return hl.getWord();
	}

	public int getIX() {
		return ix.getWord();
	}

	public int getIY() {
		return iy.getWord();
	}

	public int getI() {
		return interruptPage;
	}

	public int getR() {
		return refresh;
	}

	// the shadow registers are read by swapping them in and back
	public int getAlternateAF() {
		alu.exchangeAccumulators();
		flags.exchangeShadow();
		int value = getA() << 8 | getF();
		alu.exchangeAccumulators();
		flags.exchangeShadow();
		return value;
	}

	public int getAlternateBC() {
		return getShadow(bc);
	}

	public int getAlternateDE() {
		return getShadow(de);
	}

	public int getAlternateHL() {
		return getShadow(hl);
	}

	private static int getShadow(CpuRegisters pair) {
		pair.exchangeShadow();
		int value = pair.getWord();
		pair.exchangeShadow();
		return value;
	}
}

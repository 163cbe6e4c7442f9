/**
 * Turns the bytes of one Z80 instruction into its mnemonic. The opcode is split into the fields
 * x (bits 7-6), y (bits 5-3), z (bits 2-0), p (y >> 1) and q (y & 1), which pick a template.
 * The DD and FD prefixes share one path that names IX or IY in place of HL, IXH and IXL in place
 * of H and L, and (IX+d) in place of (HL).
 */
final class Disassembler {

	private static final String[] REGISTERS = {"B", "C", "D", "E", "H", "L", "(HL)", "A"};
	private static final String[] PAIRS = {"BC", "DE", "HL", "SP"};
	private static final String[] PAIRS_WITH_AF = {"BC", "DE", "HL", "AF"};
	private static final String[] CONDITIONS = {"NZ", "Z", "NC", "C", "PO", "PE", "P", "M"};
	private static final String[] ARITHMETIC = {"ADD A,", "ADC A,", "SUB ", "SBC A,", "AND ", "XOR ", "OR ", "CP "};
	private static final String[] ROTATIONS = {"RLC", "RRC", "RL", "RR", "SLA", "SRA", "SLL", "SRL"};
	private static final String[] BLOCK = "LDI CPI INI OUTI LDD CPD IND OUTD LDIR CPIR INIR OTIR LDDR CPDR INDR OTDR".split(" ");

	// Templates: lower-case letters stand for operands (see expand), the rest is copied.
	// Alternatives split by '|' are picked as choose says.
	// x = 0 then x = 3, by z
	private static final String[] MAIN = {
		"NOP|EX AF,AF'|DJNZ j|JR j|JR k,j|JR k,j|JR k,j|JR k,j",
		"LD p,w|ADD h,p",
		"LD (BC),A|LD A,(BC)|LD (DE),A|LD A,(DE)|LD (w),h|LD h,(w)|LD (w),A|LD A,(w)",
		"INC p|DEC p",
		"INC r",
		"DEC r",
		"LD r,n",
		"RLCA|RRCA|RLA|RRA|DAA|CPL|SCF|CCF",
		"RET c",
		"POP f|RET|EXX|JP (h)|LD SP,h",
		"JP c,w",
		"JP w|CB|OUT (n),A|IN A,(n)|EX (SP),h|EX DE,HL|DI|EI",
		"CALL c,w",
		"PUSH f|CALL w",
		"an",
		"RST t"
	};
	// after ED, x = 1, by z
	private static final String[] EXTENDED = {
		"IN r,(C)",
		"OUT (C),r",
		"SBC h,p|ADC h,p",
		"LD (w),p|LD p,(w)",
		"NEG",
		"RETN|RETI|RETN|RETN|RETN|RETN|RETN|RETN",
		"IM m",
		"LD I,A|LD R,A|LD A,I|LD A,R|RRD|RLD|NOP*|NOP*"
	};
	// after CB, by x
	private static final String[] BIT_OPERATIONS = {"o s", "BIT b,s", "RES b,s", "SET b,s"};

	private int address;
	private int[] code;
	// bytes used so far
	private int position;
	/**
	 * These are the fields of the opcode being expanded, set by split.
	 */
	private int x, y, z, p, q;

	// "IX" or "IY" after a DD or FD prefix, otherwise null
	private String index;
	// (IX+d) once its displacement has been read
	private String indexedOperand;
	// H and L become IXH and IXL, unless the instruction also uses (IX+d)
	private boolean indexHalves;

	/**
	 * @param code the instruction's bytes (four are enough for the longest)
	 * @return the mnemonic; getLength() then tells how many bytes it used
	 */
	String disassemble(int address, int[] code) {
		this.address = address;
		this.code = code;
		position = 0;
		index = null;
		indexedOperand = null;
		indexHalves = false;
		int opcode = fetch();
		if (opcode == 0xDD || opcode == 0xFD) {
			index = opcode == 0xDD ? "IX" : "IY";
			opcode = fetch();
			// a prefix followed by another prefix does nothing by itself
			if (opcode == 0xDD || opcode == 0xED || opcode == 0xFD) {
				// The length is 1, so the next prefix starts the following instruction.
				position = 1;
				return "NOP*";
			}
		}
		if (opcode == 0xCB) {
			// DDCB and FDCB put the displacement before the opcode and always work on (IX+d)
			if (index != null) {
				// The displacement byte comes before the opcode; it is read now and cached in
				// indexedOperand for expand.
				register(6);
			}
			split(fetch());
			if (index != null) {
				// z is forced to 6 so that 's' prints (IX+d) whatever the low bits say.
				z = 6;
			}
			return expand(BIT_OPERATIONS[x]);
		}
		if (opcode == 0xED) {
			split(fetch());
			// y = 6 has no register here: the port is read into the flags only, or 0 is written
			if (x == 1 && z < 2 && y == 6) {
				return z == 0 ? "IN F,(C)" : "OUT (C),0";
			}
			if (x == 1) {
				// index is always null here, because a prefix before ED returned above, so 'h'
				// names HL.
				return expand(choose(EXTENDED[z]));
			}
			// For example, ED B0 has y = 6 and z = 0, which gives BLOCK[8], LDIR.
			return x == 2 && z < 4 && y > 3 ? BLOCK[(y - 4) * 4 + z] : "NOP*";
		}
		split(opcode);
		if (opcode == 0x76) {
			return "HALT";
		}
		// LD H,(IX+d) and LD (IX+d),L keep the real H and L.
		indexHalves = index != null && !(x == 1 && (y == 6 || z == 6));
		if (x == 1) {
			return expand("LD r,s");
		}
		if (x == 2) {
			return expand("as");
		}
		// Rows 0..7 of MAIN hold x = 0 and rows 8..15 hold x = 3.
		return expand(choose(MAIN[x / 3 * 8 + z]));
	}

	int getLength() {
		return position;
	}

	private int fetch() {
		// code needs as many bytes as the instruction uses; an array that is too short throws
		// ArrayIndexOutOfBoundsException.
		return code[position++];
	}

	private void split(int opcode) {
		x = opcode >> 6;
		y = opcode >> 3 & 7;
		z = opcode & 7;
		p = y >> 1;
		q = y & 1;
	}

	// one alternative serves every y; two are picked by q, eight by y, five by q then p
	private String choose(String templates) {
		String[] alternatives = templates.split("\\|");
		return switch (alternatives.length) {
			case 1 -> alternatives[0];
			case 2 -> alternatives[q];
			// For example, C9 has q = 1 and p = 0, which gives RET.
			case 5 -> alternatives[q == 0 ? 0 : 1 + p];
			default -> alternatives[y];
		};
	}

	// operands are read from the bytes in the order they appear in the text
	private String expand(String template) {
		StringBuilder text = new StringBuilder();
		for (char letter : template.toCharArray()) {
			text.append(switch (letter) {
				case 'r' -> register(y);
				case 's' -> register(z);
				case 'p' -> pair(PAIRS);
				case 'f' -> pair(PAIRS_WITH_AF);
				case 'h' -> index != null ? index : "HL";
				case 'c' -> CONDITIONS[y];
				case 'k' -> CONDITIONS[y - 4];
				case 'a' -> ARITHMETIC[y];
				case 'o' -> ROTATIONS[y];
				case 'b' -> String.valueOf(y);
				// The same mapping as the Cpu's IM: y = 3 gives 2.
				case 'm' -> String.valueOf("00120012".charAt(y));
				case 't' -> hex(y * 8, 2);
				case 'n' -> hex(fetch(), 2);
				// The low byte comes first.
				case 'w' -> hex(fetch() | fetch() << 8, 4);
				// relative to the address after the displacement, which is fetched first
				case 'j' -> hex((byte) fetch() + address + position & 0xFFFF, 4);
				default -> String.valueOf(letter);
			});
		}
		return text.toString();
	}

	private String register(int number) {
		if (number == 6 && index != null) {
			if (indexedOperand == null) {
				int displacement = (byte) fetch();
				// A displacement of -128 prints as -80h.
				indexedOperand = "(" + index + (displacement < 0 ? "-" : "+") + hex(Math.abs(displacement), 2) + ")";
			}
			return indexedOperand;
		}
		return indexHalves && (number == 4 || number == 5) ? index + REGISTERS[number] : REGISTERS[number];
	}

	private String pair(String[] names) {
		return p == 2 && index != null ? index : names[p];
	}

	private static String hex(int value, int digits) {
		// For example, hex(0x38, 2) gives "38h".
		return String.format("%0" + digits + "Xh", value);
	}
}

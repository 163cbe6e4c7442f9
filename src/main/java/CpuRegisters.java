/**
 * Holds one 8-bit register pair plus its shadow copy; every setter masks to 0xFF, so each half
 * stays in 0..255 and the word in 0..0xFFFF.
 */
public final class CpuRegisters {
	
	// register pair
	private int hi = 0;
	private int lo = 0;
	
	// shadow registers, swapped with the primary ones by exchangeShadow()
	private int shadowHi = 0;
	private int shadowLo = 0;
	
	private CpuFlags flags;

	public CpuRegisters(CpuFlags flags) {
		this.flags = flags;
	}
	
	public void clear() {
		hi 			= 0;
		shadowHi 	= 0;
		lo 			= 0;
		shadowLo 	= 0;
	}

	/**
	 * Hi is the upper byte: hi 0x12, lo 0x34 gives 0x1234.
	 */
	public int getWord() {
		return ((hi << 8) | lo);
	}

	public int getHi() {
		return hi;
	}

	public int getLo() {
		return lo;
	}
	
	/**
	 * Bits above 15 are dropped: 0x12345 stores hi 0x23, lo 0x45.
	 */
	public void setWord(int value) {
		lo = value & 0xFF;
		hi = (value >> 8) & 0xFF;
	}

	public void setHi(int value) {
		hi = value & 0xFF;
	}

	public void setLo(int value) {
		lo = value & 0xFF;
	}

	// increments the pair without touching the flags
	public void incrementPair() {
		// Wraps 0xFFFF to 0x0000, because hi also wraps through its mask.
		lo = (lo + 1) & 0xFF;
		
		// increment hi if low carries 
		if (lo == 0) {
			hi = (hi + 1) & 0xFF;
		}
	}

	public void incrementLo() {
		lo = incrementWithFlags(lo);
	}

	public void incrementHi() {
		hi = incrementWithFlags(hi);
	}

	/**
	 * Only the 8-bit forms touch flags; carry is left as it was.
	 */
	private int incrementWithFlags(int value) {
		int incremented = (value + 1) & 0xFF;

		// set/reset flags
		if ((incremented & 0x0F) == 0) {
			flags.setHalfCarry();
		}
		else {
			flags.clearHalfCarry();
		}

		// 80 = 10000000
		if (incremented == 0x80) {
			flags.setParityOverflow();
		}
		else {
			flags.clearParityOverflow();
		}

		flags.clearNegative();

		if (incremented == 0) {
			flags.setZero();
		}
		else{
			flags.clearZero();
		}

		if ((incremented & 0x80) == 0) {
			flags.clearSign();
		}
		else {
			flags.setSign();
		}

		return incremented;
	}

	// decrements the pair without touching the flags
	public void decrementPair() {
		// Wraps 0x0000 to 0xFFFF: lo becomes 0xFF and borrows from hi.
		lo = (lo - 1) & 0xFF;
		
		// decrement hi if low borrows 
		if (lo == 0xFF) {
			hi = (hi - 1) & 0xFF;
		}
	}

	public void decrementLo() {
		lo = decrementWithFlags(lo);
	}

	public void decrementHi() {
		hi = decrementWithFlags(hi);
	}

	private int decrementWithFlags(int value) {
		int decremented = (value - 1) & 0xFF;

		// Half borrow means the low nibble wrapped, e.g. 0x10 - 1 = 0x0F.
		if ((decremented & 0x0F) == 0x0F) {
			flags.setHalfCarry();
		}
		else {
			flags.clearHalfCarry();
		}

		// 7F = 01111111
		if (decremented == 0x7F) {
			flags.setParityOverflow();
		}
		else {
			flags.clearParityOverflow();
		}

		flags.setNegative();

		if (decremented == 0) {
			flags.setZero();
		}
		else {
			flags.clearZero();
		}

		if ((decremented & 0x80) == 0) {
			flags.clearSign();
		}
		else {
			flags.setSign();
		}

		return decremented;
	}

	/**
	 * Calling this twice restores both pairs unchanged.
	 */
	public void exchangeShadow() {
		int tmpHi = hi;
		hi = shadowHi;
		shadowHi = tmpHi;
			
		int tmpLo = lo;
		lo = shadowLo;
		shadowLo = tmpLo;
	}

	public void add(int value){
		int dest = getWord();
		int result = dest + value;
		// The XOR leaves, at each bit, the carry that came into it from below: bit 12 is the carry
		// out of bit 11, bit 16 the carry out of bit 15. Example: 0x0FFF + 0x0001 = 0x1000 sets
		// bit 12, so half carry.
		int carryBits = dest ^ value ^ result;

		if ((carryBits & 0x1000) != 0) {
			flags.setHalfCarry();
		}
		else {
			flags.clearHalfCarry();
		}

		if ((carryBits & 0x10000) != 0) {
			flags.setCarry();
		}
		else {
			flags.clearCarry();
		}

		// The mask must come after the carry test, because bit 16 is cut off here.
		result &= 0xFFFF;

		setWord(result);

		flags.clearNegative();

		// set xy flags to the high byte of the result
		int hi = result >> 8;
		flags.copyBit3(hi);
		flags.copyBit5(hi);
	}

	public void addWithCarry(int value) {
		int dest = getWord();
		// The incoming carry joins the sum before the XOR, so it counts toward half carry and
		// carry too.
		int result = dest + value + (flags.isCarry() ? 1 : 0);
		
		int carryBits = dest ^ value ^ result;
		
		boolean halfCarry = (carryBits & 0x1000) != 0;
		boolean carry = (carryBits & 0x10000) != 0;
		
		// check if we halfcarried
		if (halfCarry) {
			flags.setHalfCarry();
		}
		else {
			flags.clearHalfCarry();
		}
		
		// check if we carried
		if (carry) {
			flags.setCarry();
		}
		else {
			flags.clearCarry();
		}
		
		// overflow when the carry into bit 15 differs from the carry out of it
		boolean overflow = ((carryBits << 1 ^ carryBits) & 0x10000) != 0;
		
		// set overflow flag
		if (overflow) {
			flags.setParityOverflow();
		}
		else {
			flags.clearParityOverflow();
		}
		
		result &= 0xFFFF;
		
		// set zero flag if the result is zero
		if (result == 0) {
			flags.setZero();
		}
		else {
			flags.clearZero();
		}
		
		// check to see if sign bit set
		if ((result & 0x8000) == 0) {
			flags.clearSign();
		}
		else {
			flags.setSign();
		}
		
		flags.clearNegative();
		setWord(result);
		
		// set xy flags to the high byte of the result
		int hi = result >> 8;
		flags.copyBit3(hi);
		flags.copyBit5(hi);
	}
	
	public void subtractWithCarry(int value) {
		int dest = getWord();
		// A negative result leaves bit 16 set after the XOR, so the carry flag ends up holding the
		// borrow.
		int result = dest - value - (flags.isCarry() ? 1 : 0);
		int carryBits = dest ^ value ^ result;
		
		boolean halfCarry = (carryBits & 0x1000) != 0;
		boolean carry = (carryBits & 0x10000) != 0;
		
		// check if we halfcarried
		if (halfCarry) {
			flags.setHalfCarry();
		}
		else {
			flags.clearHalfCarry();
		}
		
		// check if we carried
		if (carry) {
			flags.setCarry();
		}
		else {
			flags.clearCarry();
		}
		
		// overflow when the borrow into bit 15 differs from the borrow out of it
		boolean overflow = ((carryBits << 1 ^ carryBits) & 0x10000) != 0;
		
		// set overflow flag
		if (overflow) {
			flags.setParityOverflow();
		}
		else {
			flags.clearParityOverflow();
		}
		
		result &= 0xFFFF;
		
		// set zero flag if the result is zero
		if (result == 0) {
			flags.setZero();
		}
		else {
			flags.clearZero();
		}
		
		// check to see if sign bit set
		if ((result & 0x8000) == 0) {
			flags.clearSign();
		}
		else {
			flags.setSign();
		}
		
		flags.setNegative();
		setWord(result);
		
		// set xy flags to the high byte of the result
		int hi = result >> 8;
		flags.copyBit3(hi);
		flags.copyBit5(hi);
		
	}
}

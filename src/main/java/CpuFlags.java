/**
 * The Z80 F register and its shadow copy F'. Bit 7 sign, 6 zero, 5 copy of bit 5, 4 half carry,
 * 3 copy of bit 3, 2 parity/overflow, 1 negative (subtract), 0 carry.
 */
public final class CpuFlags
{
    public static final int SIGN = 0x80;
    public static final int ZERO = 0x40;
    public static final int BIT5 = 0x20;
    public static final int HALF_CARRY = 0x10;
    public static final int BIT3 = 0x08;
    public static final int PARITY_OVERFLOW = 0x04;
    public static final int NEGATIVE = 0x02;
    public static final int CARRY = 0x01;

    private int value;
    private int shadowValue;

    /**
     * @return F as an unsigned byte
     */
    public int getValue()
    {
        return value;
    }

    public void setValue(int f)
    {
        // F is always kept to one byte, so callers can pass a whole AF word or any wider value.
        value = f & 0xFF;
    }

    /**
     * Swaps F with F', as EX AF,AF' does together with Alu.exchangeAccumulators.
     */
    public void exchangeShadow()
    {
        // F' starts at 0. Cpu.reset clears both by setting F, swapping and setting again.
        int temp = value;
        value = shadowValue;
        shadowValue = temp;
    }

    /**
     * Every mask used is a single bit of the low byte, so F stays within 0..0xFF.
     */
    private void set(int mask, boolean on)
    {
        if (on)
        {
            value |= mask;
        }
        else
        {
            value &= ~mask;
        }
    }

    public void setSign()
    {
        value |= SIGN;
    }

    public void clearSign()
    {
        value &= ~SIGN;
    }

    public boolean isSign()
    {
        return (value & SIGN) != 0;
    }

    public void setZero()
    {
        value |= ZERO;
    }

    public void clearZero()
    {
        value &= ~ZERO;
    }

    public boolean isZero()
    {
        return (value & ZERO) != 0;
    }

    public void setHalfCarry()
    {
        value |= HALF_CARRY;
    }

    public void clearHalfCarry()
    {
        value &= ~HALF_CARRY;
    }

    public boolean isHalfCarry()
    {
        return (value & HALF_CARRY) != 0;
    }

    public void setParityOverflow()
    {
        value |= PARITY_OVERFLOW;
    }

    public void clearParityOverflow()
    {
        value &= ~PARITY_OVERFLOW;
    }

    public boolean isParityOverflow()
    {
        return (value & PARITY_OVERFLOW) != 0;
    }

    public void setNegative()
    {
        value |= NEGATIVE;
    }

    public void clearNegative()
    {
        value &= ~NEGATIVE;
    }

    public boolean isNegative()
    {
        return (value & NEGATIVE) != 0;
    }

    public void setCarry()
    {
        value |= CARRY;
    }

    public void clearCarry()
    {
        value &= ~CARRY;
    }

    public boolean isCarry()
    {
        return (value & CARRY) != 0;
    }


    /**
     * Sets P/V when v has an even number of set bits in its low byte, clears it otherwise.
     */
    public void setParity(int v)
    {
        set(PARITY_OVERFLOW, (Integer.bitCount(v & 0xFF) & 1) == 0);
    }

    /**
     * Copies bit 3 of v into bit 3 of F.
     */
    public void copyBit3(int v)
    {
        set(BIT3, (v & BIT3) != 0);
    }

    /**
     * Copies bit 5 of v into bit 5 of F.
     */
    public void copyBit5(int v)
    {
        set(BIT5, (v & BIT5) != 0);
    }
}

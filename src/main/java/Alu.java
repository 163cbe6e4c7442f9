/**
 * Arithmetic Logic Unit with an accumulator and a shadow accumulator for performing integer math.
 * Flag updates are delegated to CpuFlags.
 */
public final class Alu
{
    private int accumulator;
    private int shadowAccumulator;
    private CpuFlags flags;



    /**
     * Constructor
     */
    public Alu(CpuFlags f)
    {
        accumulator = 0;
        shadowAccumulator = 0;
        flags = f;
    }

    /**
     * Sets everything to zero as if powered on, but retains flags reference.
     */
    public void reset()
    {
        accumulator = 0;
        shadowAccumulator = 0;
    }



    /**
     * Returns an unsigned Accumulator
     *
     * @return the unsigned accumulator value
     */
    public int getAccumulator()
    {
        return accumulator;
    }

    /**
     * Set the accumulator to a value.
     * @param a The value to set the accumulator to, ignoring the upper 24 bits.
     */
    public void setAccumulator(int a)
    {
        // Every path that sets the accumulator keeps it in 0..255, which the flag tests rely on.
        accumulator = a & 0xFF;
    }



    /**
     * Increments Accumulator by 1.
     */
    public void increment()
    {
        accumulator = (accumulator + 1) & 0xFF;

        //Flags
        if ((accumulator & 0x0F) == 0)
        {
            flags.setHalfCarry();
        }
        else
        {
            flags.clearHalfCarry();
        }
        flags.clearNegative();
        if (accumulator == 0x80)
        {
            flags.setParityOverflow();
        }
        else
        {
            flags.clearParityOverflow();
        }
        if (accumulator == 0x00)
        {
            flags.setZero();
        }
        else
        {
            flags.clearZero();
        }
        if ((accumulator & 0x80) == 0)
        {
            flags.clearSign();
        }
        else
        {
            flags.setSign();
        }
    }

    /**
     * Decrements Accumulator by 1.
     */
    public void decrement()
    {
        accumulator = (accumulator - 1) & 0xFF;

        //Flags
        if ((accumulator & 0x0F) == 0x0F)
        {
            flags.setHalfCarry();
        }
        else
        {
            flags.clearHalfCarry();
        }
        flags.setNegative();
        if (accumulator == 0x7F)
        {
            flags.setParityOverflow();
        }
        else
        {
            flags.clearParityOverflow();
        }
        if (accumulator == 0x00)
        {
            flags.setZero();
        }
        else
        {
            flags.clearZero();
        }
        if ((accumulator & 0x80) == 0)
        {
            flags.clearSign();
        }
        else
        {
            flags.setSign();
        }
    }

    /**
     * Swaps ShadowAccumulator with Accumulator.
     */
    public void exchangeAccumulators()
    {
        int temp = accumulator;
        accumulator = shadowAccumulator;
        shadowAccumulator = temp;
    }


    /**
     * Addition is performed on the two's complement values of the 2 input numbers.
     * They are directly added together without sign-extension.
     * The signed overflow is computed against the carry values, rather than the sign bits.
     * The carry flag is set if there is a carry out of bit 7.
     *
     * @param n Must be an integer of 0 to 255
     */
    public void add(int n)
    {
        int result = accumulator + n;
        // carry contains the carry-ins in position and the carry-outs in the value.
        // i = inputs, r = result.
		// i7 i6 i5 i4 i3 i2 i1 i0
		// r7 r6 r5 r4 r3 r2 r1 r0 
		// ------------------------
		// c8 c7 c6 c5 c4 c3 c2 c1
        int carry = (this.accumulator ^ n ^ result);

        // Flags
        if ((carry & 0x10) != 0)
        {
            flags.setHalfCarry();
        }
        else
        {
            flags.clearHalfCarry();
        }
        if ((carry & 0x100) != 0)
        {
            flags.setCarry();
        }
        else
        {
            flags.clearCarry();
        }
        // Signed overflow happens when the carry into bit 7 differs from the carry out of it. For
        // 0x7F+0x01 they are 1 and 0, so overflow is set.
        if ((((carry << 1) ^ carry) & 0x100) != 0)
        {
            flags.setParityOverflow(); //Yes there is overflow.
        }
        else
        {
            flags.clearParityOverflow(); //No there is no overflow.
        }
        accumulator = result & 0xFF;
        if (accumulator == 0x00)
        {
            flags.setZero();
        }
        else
        {
            flags.clearZero();
        }
        if ((accumulator & 0x80) == 0)
        {
            flags.clearSign();
        }
        else
        {
            flags.setSign();
        }
        flags.clearNegative();
        flags.copyBit3(accumulator);
        flags.copyBit5(accumulator);
    }

    /**
     * Adds the number and the carry flag to the accumulator.
     *
     * @param n Must be an integer of 0 to 255
     */
    public void addWithCarry(int n)
    {
        // The incoming carry is added before the carry vector is formed, so it is counted in every
        // flag.
        int result = (this.accumulator + n + (flags.isCarry() ? 1 : 0));
        int carry = (this.accumulator ^ n ^ result);

        // Flags
        if ((carry & 0x10) != 0)
        {
            flags.setHalfCarry();
        }
        else
        {
            flags.clearHalfCarry();
        }
        if ((carry & 0x100) != 0)
        {
            flags.setCarry();
        }
        else
        {
            flags.clearCarry();
        }
        if ((((carry << 1) ^ carry) & 0x100) != 0)
        {
            flags.setParityOverflow(); //Yes there is overflow.
        }
        else
        {
            flags.clearParityOverflow(); //No there is no overflow.
        }
        accumulator = result & 0xFF;
        if (accumulator == 0x00)
        {
            flags.setZero();
        }
        else
        {
            flags.clearZero();
        }
        if ((accumulator & 0x80) == 0)
        {
            flags.clearSign();
        }
        else
        {
            flags.setSign();
        }
        flags.clearNegative();
        flags.copyBit3(accumulator);
        flags.copyBit5(accumulator);
    }

    /**
     * Subtracts the number from the accumulator, leaving the result in the accumulator.
     *
     * @param n Must be an integer of 0 to 255
     */
    public void subtract(int n)
    {
        int result = (this.accumulator - n);
        // With subtraction the XOR holds the borrows. A negative result has bit 8 set, so the
        // carry flag means a borrow. Example: 0x00-0x01=-1 sets carry and half carry.
        int carry = (this.accumulator ^ n ^ result);

        // Flags
        if ((carry & 0x10) != 0)
        {
            flags.setHalfCarry();
        }
        else
        {
            flags.clearHalfCarry();
        }
        if ((carry & 0x100) != 0)
        {
            flags.setCarry();
        }
        else
        {
            flags.clearCarry();
        }
        if ((((carry << 1) ^ carry) & 0x100) != 0)
        {
            flags.setParityOverflow(); //Yes there is overflow.
        }
        else
        {
            flags.clearParityOverflow(); //No there is no overflow.
        }
        accumulator = result & 0xFF;
        //flags
        if (accumulator == 0x00)
        {
            flags.setZero();
        }
        else
        {
            flags.clearZero();
        }
         if ((accumulator & 0x80) == 0)
        {
            flags.clearSign();
        }
        else
        {
            flags.setSign();
        }
        flags.setNegative();
        flags.copyBit3(accumulator);
        flags.copyBit5(accumulator);
    }

    /**
     * Subtracts the number and the carry flag from the accumulator, leaving the result in the accumulator.
     *
     * @param n Must be an integer of 0 to 255
     */
    public void subtractWithBorrow(int n)
    {
        int result = (this.accumulator - n  - (flags.isCarry() ? 1 : 0));
        int carry = (this.accumulator ^ n ^ result);

        // Flags
        if ((carry & 0x10) != 0)
        {
            flags.setHalfCarry();
        }
        else
        {
            flags.clearHalfCarry();
        }
        if ((carry & 0x100) != 0)
        {
            flags.setCarry();
        }
        else
        {
            flags.clearCarry();
        }
        if ((((carry << 1) ^ carry) & 0x100) != 0)
        {
            flags.setParityOverflow(); //Yes there is overflow.
        }
        else
        {
            flags.clearParityOverflow(); //No there is no overflow.
        }
        accumulator = result & 0xFF;
        //flags
        if (accumulator == 0x00)
        {
            flags.setZero();
        }
        else
        {
            flags.clearZero();
        }
         if ((accumulator & 0x80) == 0)
        {
            flags.clearSign();
        }
        else
        {
            flags.setSign();
        }
        flags.setNegative();
        flags.copyBit3(accumulator);
        flags.copyBit5(accumulator);
    }

    /**
     * @param n input.
     */
    public void bitwiseAnd(int n)
    {
        accumulator = accumulator & n;

        if ((accumulator & 0x80) == 0)
        {
            flags.clearSign();
        }
        else
        {
            flags.setSign();
        }
        if (accumulator == 0)
        {
            flags.setZero();
        }
        else
        {
            flags.clearZero();
        }
        // AND always sets half carry, while OR and XOR clear it. In all three, P/V holds parity,
        // not overflow.
        flags.setHalfCarry();
        flags.setParity(accumulator);
        flags.clearNegative();
        flags.clearCarry();
        flags.copyBit3(accumulator);
        flags.copyBit5(accumulator);
    }

    /**
     * @param n input.
     */
    public void bitwiseOr(int n)
    {
        accumulator = accumulator | n;

        if ((accumulator & 0x80) == 0)
        {
            flags.clearSign();
        }
        else
        {
            flags.setSign();
        }
        if (accumulator == 0)
        {
            flags.setZero();
        }
        else
        {
            flags.clearZero();
        }
        flags.clearHalfCarry();
        flags.setParity(accumulator);
        flags.clearNegative();
        flags.clearCarry();
        flags.copyBit3(accumulator);
        flags.copyBit5(accumulator);
    }

    /**
     * @param n input.
     */
    public void bitwiseXor(int n)
    {
        accumulator = accumulator ^ n;

        if (accumulator == 0)
        {
            flags.setZero();
        }
        else
        {
            flags.clearZero();
        }
        if ((accumulator & 0x80) == 0)
        {
            flags.clearSign();
        }
        else
        {
            flags.setSign();
        }
        flags.clearHalfCarry();
        flags.clearNegative();
        flags.clearCarry();
        flags.setParity(accumulator);
        flags.copyBit3(accumulator);
        flags.copyBit5(accumulator);
    }

    /**
     * This is really a trick subtraction that is only used to set the flags as if subtracted.
     *
     * @param n Must be an integer of 0 to 255
     */
    public void compare(int n)
    {
        // Same borrow arithmetic as subtract, but the accumulator is left unchanged.
        int result = (this.accumulator - n);
        int carry = (this.accumulator ^ n ^ result);
        int sResult = result & 0xFF;

        // Flags
        if ((carry & 0x10) != 0)
        {
            flags.setHalfCarry();
        }
        else
        {
            flags.clearHalfCarry();
        }
        if ((carry & 0x100) != 0)
        {
            flags.setCarry();
        }
        else
        {
            flags.clearCarry();
        }
        if ((((carry << 1) ^ carry) & 0x100) != 0)
        {
            flags.setParityOverflow(); //Yes there is overflow.
        }
        else
        {
            flags.clearParityOverflow(); //No there is no overflow.
        }
         if ((sResult & 0x80) == 0)
        {
            flags.clearSign();
        }
        else
        {
            flags.setSign();
        }
        if (sResult == 0x00)
        {
            flags.setZero();
        }
        else
        {
            flags.clearZero();
        }
        flags.setNegative();
        // The undocumented bits 3 and 5 come from the operand, not from the result as in subtract.
        flags.copyBit3(n);
        flags.copyBit5(n);
    }

    /**
     * The bits of the accumulator are complemented from 1->0 or 0->1.
     */
    public void complement()
    {
        // Only N, H, 3 and 5 change; carry, zero, sign and parity keep their earlier values.
        accumulator = (~accumulator) & 0xFF;

        flags.setNegative();
        flags.setHalfCarry();
        flags.copyBit3(accumulator);
        flags.copyBit5(accumulator);
    }

    /**
     * Rotates the accumulator to the right by 1, with bit0 rotated into the carry,
     * and the old carry rotated into bit7.
     */
    public void rotateRightThroughCarry()
    {
        int temp = accumulator;
        // These rotates set only C, N and H. S, Z and P/V are left as they were, and bits 3 and 5
        // are not copied.
        accumulator = accumulator >> 1;
        // The old carry is read before carry is overwritten below; swapping the two steps would
        // rotate in the new bit.
        if (flags.isCarry())
        {
            accumulator = accumulator | 0x80;
        }

        if ((temp & 0x01) != 0)
        {
            flags.setCarry();
        }
        else
        {
            flags.clearCarry();
        }
        flags.clearNegative();
        flags.clearHalfCarry();
    }


    /**
     * Rotates the accumulator to the left by 1, with bit7 rotated into the carry,
     * and the old carry rotated into bit0.
     */
    public void rotateLeftThroughCarry()
    {
        int temp = accumulator;
        accumulator = (accumulator << 1) & 0xFF;
        if (flags.isCarry())
        {
            accumulator = accumulator | 0x01;
        }

        if ((temp & 0x80) == 0x80)
        {
            flags.setCarry();
        }
        else
        {
            flags.clearCarry();
        }
        flags.clearNegative();
        flags.clearHalfCarry();

    }

    /**
     * Does NOT rotate through the carry!  Just a left shift, with bit7 rotated into bit0.
     */
    public void rotateLeftCircular()
    {
        int temp = accumulator;
        accumulator = (accumulator << 1) & 0xFF;
        if ((temp & 0x80) == 0x80)
        {
            flags.setCarry();
            accumulator = accumulator | 0x01;
        }
        else
        {
            flags.clearCarry();
        }

        flags.clearNegative();
        flags.clearHalfCarry();

    }

    /**
     * Does NOT rotate through the carry!  Just a right shift, with bit0 rotated into bit7.
     */
    public void rotateRightCircular()
    {
        int temp = accumulator;
        accumulator = accumulator >> 1;
        if ((temp & 0x01) != 0)
        {
            flags.setCarry();
            accumulator = accumulator | 0x80;
        }
        else
        {
            flags.clearCarry();
        }

        flags.clearNegative();
        flags.clearHalfCarry();

    }
}

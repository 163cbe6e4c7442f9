// Emulation of the noise channel: a 16-bit shift register clocked at one of three fixed rates or
// at tone channel 2's rate
public final class NoiseChannel
{
	public int volume;
	private int control;
	private int shiftRegister;
	private double phase;
	private boolean polarity;
	private double step;
	private boolean enabled;
	private ToneChannel tone2;

	public NoiseChannel(double clockRate, int sampleRate, ToneChannel tone2)
	{
		// Same units as ToneChannel, so a rate of N shifts the register clockRate / N times a
		// second.
		this.step = (clockRate / sampleRate) * 2;
		this.tone2 = tone2;
		enabled = true;

		reset();
	}

	public void reset()
	{
		volume = 0x0f;
		control = 0;
		// A nonzero seed, since from all zeros neither feedback rule could ever shift in a 1.
		shiftRegister = 0x8000;
		phase = 0;
		polarity = true;
	}

	public void toggleEnabled()
	{
		enabled = !enabled;
	}

	// Bits 0 and 1 pick the rate (0x10, 0x20, 0x40 or tone 2's period), bit 2 white noise.
	// Every write restarts the shift register.
	public void setData(int data)
	{
		control = data & 0x07;
		shiftRegister = 0x8000;
	}

	private int period()
	{
		if ((control & 0x03) == 0x03)
			return tone2.period;

		// Worked: control 0 gives 0x10, 1 gives 0x20 and 2 gives 0x40.
		return 0x10 << (control & 0x03);
	}

	public int nextSample()
	{
		if (!enabled)
			return 0;

		phase -= step;

		while (phase < 0) {

			// A period of 0 is treated as 1 so this loop always ends.
			phase += Math.max(period(), 1);
			polarity = !polarity;

			// The register shifts once for every two flips, as the tone output completes a cycle.
			if (polarity) {
				int feedback;

				if ((control & 0x04) != 0)
					feedback = (shiftRegister ^ (shiftRegister >> 3)) & 1;
				else
					feedback = shiftRegister & 1;

				shiftRegister = (shiftRegister >> 1) | (feedback << 15);
			}
		}

		// Invert the bits to get volume attenuation
		int attenuation = 0x0f - (volume & 0x0f);

		// Bit 0 sets the sign. A volume of 0x0f, as after reset, gives 0 either way.
		if ((shiftRegister & 1) != 0)
			return attenuation;
		else
			return -attenuation;
	}
}

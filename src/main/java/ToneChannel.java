// Emulation of a square wave tone channel
public final class ToneChannel
{
	public int volume;
	public int period;
	public int lowBits;
	private double phase;
	private boolean polarity;
	private double step;
	private boolean enabled;

	public ToneChannel(double clockRate, int sampleRate)
	{
		// Phase counts down by step clock units per sample. Example: a clock of 441000 at 44100 Hz
		// gives a step of 20.
		this.step = (clockRate / sampleRate) * 2;
		enabled = true;

		reset();
	}

	public void reset()
	{
		polarity = true;

		volume = 0x0f;
		period = 1;
		lowBits = 0;
		phase = 0;
	}

	public void toggleEnabled()
	{
		enabled = !enabled;
	}

	public void setData(int data)
	{
		// The period is 10 bits: the latched low nibble plus 6 high bits, at most 1023.
		period = lowBits | ((data & 0x3f) << 4);
	}

	public int nextSample()
	{
		int sample, attenuation;

		if (!enabled)
			return 0;

		phase -= step;

		if (phase < 0) {

			polarity = !polarity;

			// A period of 0 is treated as 1 so this loop always ends.
			while (phase < 0) {

				if (period > 0)
					phase += period;
				else
					phase = 1;
			}
		}

		// Invert the bits to get volume attenuation
		attenuation = 0x0f - (volume & 0x0f);

		// Periods of 4 or less are output as silence
		if (period > 4) {
			if (polarity)
				sample = attenuation;
			else
				sample = -attenuation;
		} else
			sample = 0;

		return sample;
	}
}

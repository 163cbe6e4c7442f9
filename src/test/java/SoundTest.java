import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

class SoundTest {

	@Test
	void recordsATonePlayedByTheCartridgeToOutputWav() throws Exception {
		// tone 0 latch 0x8E and data 0x0F make period 254; volume 0 is the loudest
		Machine machine = TestRoms.load("sms", 0xF3, 0x3E, 0x8E, 0xD3, 0x7F, 0x3E, 0x0F, 0xD3, 0x7F, 0x3E, 0x90, 0xD3, 0x7F, 0x18, 0xFE);
		SoundChip soundChip = machine.getSoundChip();
		File wav = new File("output.wav");
		// Without this, an old file would be read back if no recording were written.
		wav.delete();

		soundChip.toggleRecording();
		for (int frame = 0; frame < 30; frame++) {
			machine.runFrame();
			// Each call makes one frame's samples: 44100 / 60 = 735.
			soundChip.fillBuffer();
		}
		soundChip.toggleRecording();

		// WAV holds 8-bit samples unsigned; read them back signed as they were played
		AudioInputStream stream = AudioSystem.getAudioInputStream(new AudioFormat(44100, 8, 1, true, false), AudioSystem.getAudioInputStream(wav));
		byte[] samples = stream.readAllBytes();
		stream.close();
		wav.delete();

		// 30 frames of 735 samples, each one byte: the square wave of +/-30
		assertEquals(30 * 735, samples.length);
		int risingEdges = 0;
		for (int i = 0; i < samples.length; i++) {
			assertTrue(samples[i] == 30 || samples[i] == -30, "sample " + i + " is " + samples[i]);
			if (i > 0 && samples[i - 1] < 0 && samples[i] > 0) {
				risingEdges++;
			}
		}
		// half a second of 440 Hz
		assertEquals(220, risingEdges, 2);
	}

	// counts the high samples of a noise channel clocked once a sample
	private static int highSamples(NoiseChannel noise, int count) {
		int high = 0;
		for (int i = 0; i < count; i++) {
			if (noise.nextSample() > 0) {
				high++;
			}
		}
		return high;
	}

	@Test
	void noiseFollowsItsRateFeedbackAndEnable() {
		// a step of 16 clock units a sample: rate 0 (0x10) flips once a sample, shifts every two
		ToneChannel tone2 = new ToneChannel(44100 * 8, 44100);
		NoiseChannel noise = new NoiseChannel(44100 * 8, 44100, tone2);
		// The loudest volume, so high samples come out positive.
		noise.volume = 0;

		// periodic noise: the single bit comes round once in 16 shifts, so 2 samples in 32
		noise.setData(0x00);
		// 64 rounds of 32 samples with 2 high in each make 128.
		assertEquals(2 * 64, highSamples(noise, 32 * 64));

		// rate 3 takes tone 2's period: 32 shifts half as often
		tone2.period = 32;
		noise.setData(0x03);
		assertEquals(4 * 32, highSamples(noise, 64 * 32));

		// white noise feeds bits 0 and 3 back, so about half the samples are high
		noise.setData(0x04);
		int high = highSamples(noise, 20000);
		// Within 20 percent of 10000, half of 20000.
		assertTrue(high > 8000 && high < 12000, "high samples " + high);

		// a disabled channel is silent
		noise.toggleEnabled();
		assertEquals(0, noise.nextSample());
	}
}

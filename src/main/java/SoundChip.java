/*
 * Emulates a sound generator with three square-wave tone channels and a noise channel that is
 * built with a reference to the third tone channel. writeData decodes command bytes into channel
 * frequency, volume and noise settings. fillBuffer is called repeatedly to mix one buffer of
 * signed 8-bit mono samples and send it to the audio line, to output.raw, or to both. Both methods
 * return at once unless playback or recording is on.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class SoundChip
{
	private ToneChannel tone0;
	private ToneChannel tone1;
	private ToneChannel tone2;
	private NoiseChannel noiseChannel;
	/**
	 * The tone channel that takes the next byte without bit 7 set; null after a noise latch, which
	 * sends such bytes to the noise channel.
	 */
	private ToneChannel currentChannel;

	// Audio output
	private byte sampleBuffer[];
	private FileOutputStream recordWriter;
	private AudioFormat audioFormat;
	/**
	 * Stays null when the format is unsupported or no line can be obtained, so start and stop
	 * check it first.
	 */
	private SourceDataLine sourceLine;

	// Sound Chip Settings
	private double clockRate;
	private int sampleRate;
	private int bufferSize;

	// States
	private boolean playing, recording;

	/**
	 * playing starts false, so the closing togglePlayback call always runs start and leaves
	 * playback on.
	 */
	public SoundChip(double clockRate, int sampleRate)
	{

		this.clockRate = clockRate;
		this.sampleRate = sampleRate;

		this.tone0 = new ToneChannel(this.clockRate, this.sampleRate);
		this.tone1 = new ToneChannel(this.clockRate, this.sampleRate);
		this.tone2 = new ToneChannel(this.clockRate, this.sampleRate);
		this.noiseChannel = new NoiseChannel(this.clockRate, this.sampleRate, this.tone2);

		// Prepare sound channel for class
		this.audioFormat = new AudioFormat(this.sampleRate, 8, 1, true, false);

		DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);

		// Ensure the line is supported
		if (!AudioSystem.isLineSupported(info)) {
			System.out.print("Audio not supported...");
		} else {
			try {
				this.sourceLine = (SourceDataLine) AudioSystem.getLine(info);
				this.sourceLine.open(audioFormat);
				this.sourceLine.start();
			} catch (LineUnavailableException lue) {
				System.out.print("Audio Line Unavailable...");
			}
		}

		// Initliase other parameters
		this.recording = false;

		// Initialise sound buffer (60th of a second by default)
		allocateBuffer(60);

		// Reset Sound Chip
		reset();

		// On by default
		togglePlayback();
	}

	public void reset()
	{

		// Until a latch byte arrives, data bytes go to tone 0.
		this.currentChannel = tone0;

		this.tone0.reset();
		this.tone1.reset();
		this.tone2.reset();
		this.noiseChannel.reset();
	}

	public boolean isPlaying()
	{
		return this.playing;
	}

	public void togglePlayback()
	{
		if (this.playing)
			stop();
		else
			start();
	}

	public void toggleChannel(int channel)
	{

		// Channels 0 to 2 are the tones and 3 is noise; any other number is ignored.
		switch (channel) {
			case 0 :
				this.tone0.toggleEnabled();
				break;
			case 1 :
				this.tone1.toggleEnabled();
				break;
			case 2 :
				this.tone2.toggleEnabled();
				break;
			case 3 :
				this.noiseChannel.toggleEnabled();
				break;
		}
	}

	// Set the buffer size according the sound polling rate.
	public void allocateBuffer(int soundPollingRate)
	{
		// Initialise the sampleBuffer
		bufferSize = sampleRate / soundPollingRate;
		// A sample rate of 44100 polled 60 times a second gives 735 bytes; a polling rate of zero
		// throws ArithmeticException.
		sampleBuffer = new byte[bufferSize];
	}

	public void writeData(int data)
	{
		if (!this.playing && !this.recording)
			return;

		// For 0x9F, (0x9F >> 4) & 7 is 1, so tone 0 volume becomes 0x0F, which ToneChannel turns
		// into zero attenuation and silence.
		if ((data & 0x80) == 0x80) {
			// Channel change
			switch ((data >> 4) & 0x7) {
				case 0 :
					// Only lowBits is stored; the period changes when the next data byte calls
					// setData.
					tone0.lowBits = data & 0x0f;
					currentChannel = tone0;
					break; // Tone 0 Frequency
				case 1 :
					tone0.volume = data & 0x0f;
					currentChannel = tone0;
					break; // Tone Channel 0 Volume
				case 2 :
					tone1.lowBits = data & 0x0f;
					currentChannel = tone1;
					break; // Tone 1 Frequency
				case 3 :
					tone1.volume = data & 0x0f;
					currentChannel = tone1;
					break; // Tone Channel 1 Volume
				case 4 :
					tone2.lowBits = data & 0x0f;
					currentChannel = tone2;
					break; // Tone 2 Frequency
				case 5 :
					tone2.volume = data & 0x0f;
					currentChannel = tone2;
					break; // Tone Channel 2 Volume
				case 6 :
					noiseChannel.setData(data & 0x07);
					currentChannel = null;
					break; // Noise Channel settings
				case 7 :
					noiseChannel.volume = data & 0x0f;
					currentChannel = null;
					break; // Noise Channel volume
			}
		} else {
			// After 0x85 then 0x12, tone 0's period is 5 | (0x12 << 4) = 0x125; with noise latched
			// only the low three bits are kept.
			if (currentChannel != null)
				currentChannel.setData(data);
			else
				noiseChannel.setData(data & 0x07);
		}
	}

	public synchronized void start()
	{
		// Settings written before a stop are lost when playback restarts.
		reset();
		this.playing = true;
		if (this.sourceLine != null)
			this.sourceLine.start();
	}

	public synchronized void stop()
	{
		this.playing = false;
		if (this.sourceLine != null)
			this.sourceLine.stop();
	}

	// Mix the samples of all channels into the mono sound buffer,
	// then record and output it as required.
	public void fillBuffer()
	{
		if (!this.playing && !this.recording)
			return;

		int sample, i;

		for (i = 0; i < bufferSize; ++i) {
			// Each tone yields -15 to 15, or 0 when disabled; doubling and clamping keeps the sum
			// in signed byte range.
			sample = 0 + this.tone0.nextSample() + this.tone1.nextSample() + this.tone2.nextSample() + this.noiseChannel.nextSample();

			sample <<= 1;

			if (sample > 127)
				sample = 127;
			else if (sample < -128)
				sample = -128;

			sampleBuffer[i] = (byte) sample;

			// Fill the audio file, if necessary
			if (recording) {
				try {
					// The masked int is the same byte stored in sampleBuffer; write errors are
					// dropped.
					recordWriter.write(sample & 0xff);
				} catch (IOException ioe) {
				}
			}
		}

		// Output the buffer if playing
		if (this.playing) {
			try {
				sourceLine.write(sampleBuffer, 0, bufferSize);
			} catch (Exception e) {
			}
		}
	}

	//  Recording Functions

	public void toggleRecording()
	{
		if (recording)
			stopRecording();
		else
			startRecording();
	}

	private void startRecording()
	{
		if (!recording) {

			try {
				// Replaces any earlier output.raw; recording turns on only if the open succeeds.
				recordWriter = new FileOutputStream("output.raw");
				recording = true;
			} catch (IOException ioe) {
				System.out.println("Could not open file for recording");
			}
		}
	}

	public void stopRecording()
	{
		if (recording) {
			// Flush and close the file
			try {
				recordWriter.close();
				// If close throws, saveWav is skipped but recording still ends.
				saveWav();
			} catch (IOException ioe) {
				System.out.println("Failed whilst closing output.raw");
			}
			recording = false;
		}
	}

	private void saveWav()
	{
		File rawFile = new File("output.raw");
		File wavFile = new File("output.wav");

		try {
			FileInputStream fis = new FileInputStream(rawFile);
			// The length counts frames; an 8-bit mono frame is one byte, so the byte length serves
			// directly.
			AudioInputStream ais = new AudioInputStream(fis, audioFormat, rawFile.length());
			AudioSystem.write(ais, AudioFileFormat.Type.WAVE, wavFile);

			ais.close();

			rawFile.delete();

			System.out.println("OUTPUT.WAV recorded");

		} catch (Exception e) {
			System.out.println("Error writing WAV file");
		}

	}

}

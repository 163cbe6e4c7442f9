import java.net.URL;

/**
 * Creates the parts of the console, joins them and runs frames on its own thread: 262 lines of
 * 228 T-states, each followed by the VDP's line and interrupts, then the sound, the picture and
 * the speed throttle once a frame.
 */
public final class Machine implements Runnable {

	// T-states in one line
	public static final int LINE_CYCLES = 228;

	private Vdp vdp;
	private CartridgeMemory memory;
	private InputDevice input;
	private SoundChip soundChip;
	private PortController ports;
	private Cpu cpu;
	private Z80Display display;

	private Thread thread;
	private volatile boolean running;
	private boolean paused;

	// T-states left in the current line
	private int cycles;

	public Machine() {
		vdp = new Vdp();
		memory = new CartridgeMemory(vdp);
		input = new InputDevice();
		// a tone of period N plays at 3579545 / (32 x N) Hz
		soundChip = new SoundChip(3579545.0 / 32, 44100);
		ports = new PortController(vdp, input, soundChip);
		cpu = new Cpu(memory, ports);
		display = new Z80Display(vdp);
		cycles = LINE_CYCLES;
	}

	/**
	 * Stops the frames, loads the ROM and, when it loaded, resets the parts and runs it.
	 * @return false when the ROM could not be loaded; what ran before then runs on.
	 */
	public boolean load(URL url) {
		// Read before stop, which clears running, so a failed load can restart what was running.
		boolean wasRunning = running;
		stop();
		if (!memory.load(url)) {
			if (wasRunning) {
				start();
			}
			return false;
		}
		reset();
		start();
		return true;
	}

	public synchronized void reset() {
		memory.reset();
		vdp.reset();
		cpu.reset();
		soundChip.reset();
		display.resetGraphics();
		cycles = LINE_CYCLES;
	}

	public void start() {
		if (running) {
			return;
		}
		running = true;
		thread = new Thread(this, "Machine");
		SpeedThrottle.configure(60, thread);
		thread.start();
	}

	public void stop() {
		// Cleared before the notify, so a run loop waiting while paused wakes, sees the flag and
		// leaves.
		running = false;
		synchronized (this) {
			notifyAll();
		}
		// A thread joining itself would wait forever, so a stop from the machine thread only
		// clears the flag.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			}
			catch (InterruptedException e) {}
		}
		thread = null;
	}

	// the debugger stops the frames while it steps; a paused machine waits at a frame boundary
	public synchronized void setPaused(boolean paused) {
		this.paused = paused;
		notifyAll();
	}

	public void run() {
		while (running) {
			synchronized (this) {
				while (paused && running) {
					try {
						wait();
					}
					catch (InterruptedException e) {}
				}
				if (!running) {
					break;
				}
				// Only the frame holds the lock, so setPaused, reset and the debugger wait for a
				// frame boundary but not for sound, drawing or the throttle.
				runFrame();
			}
			soundChip.fillBuffer();
			if (!SpeedThrottle.shouldSkipFrame()) {
				display.renderFrame();
			}
			SpeedThrottle.throttleFrame();
		}
	}

	// runs instructions until the VDP's last line of the frame has ended
	public synchronized void runFrame() {
		// on the Master System, Start is the Pause button
		if (input.takePausePress() && vdp.useLineMode) {
			cpu.nmi();
		}
		while (!executeInstruction()) {
		}
	}

	/**
	 * Executes one instruction, then the VDP's line when its T-states are used up.
	 * @return true when the instruction ended the frame's last line
	 */
	public synchronized boolean executeInstruction() {
		// The level is sampled before every instruction from the VDP's pending flags as they stand
		// now.
		cpu.setInterruptLine(vdp.isInterruptLine());
		cycles -= cpu.step();
		if (cycles > 0) {
			return false;
		}
		// Adding keeps the overshoot. With 3 T-states left, a 7 T-state instruction leaves -4, so
		// the next line gets 224.
		cycles += LINE_CYCLES;
		return vdp.executeLine();
	}

	public Vdp getVdp() {
		return vdp;
	}

	public CartridgeMemory getMemory() {
		return memory;
	}

	public InputDevice getInput() {
		return input;
	}

	public SoundChip getSoundChip() {
		return soundChip;
	}

	public PortController getPorts() {
		return ports;
	}

	public Cpu getCpu() {
		return cpu;
	}

	public Z80Display getDisplay() {
		return display;
	}
}

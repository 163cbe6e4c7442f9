import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * The main window: the display, the menus and the program's start.
 */
public final class MainFrame extends JFrame {

	private Machine machine;
	private Z80Display display;
	private JPanel screen;
	private JFileChooser chooser;
	private JCheckBoxMenuItem automaticFrameSkip;
	private KeyConfigFrame keyConfigFrame;
	private VdpDebugFrame vdpDebugFrame;

	public MainFrame(Machine machine) {
		super("Master System Emulator");
		this.machine = machine;
		display = machine.getDisplay();

		// the display sits in a black panel, which paints the border around the Game Gear's picture
		screen = new JPanel(null);
		screen.setBackground(Color.black);
		screen.add(display);
		getContentPane().add(screen);

		// keys pressed in the window reach the pad
		addKeyListener(machine.getInput());
		// Focus stays on the frame, whose listener feeds the pad.
		display.setFocusable(false);

		setJMenuBar(createMenus());
		// Closing goes only through the listener below, so a recording is stopped before the exit.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// a recording in progress is saved before the program ends
				MainFrame.this.machine.getSoundChip().stopRecording();
				System.exit(0);
			}
		});
		// The display has fixed bounds in a null layout and would not follow a resized window.
		setResizable(false);
		fitDisplay();
	}

	// sizes the window to the Master System's picture, scaled by rowHeight; the Game Gear's stands
	// centred in it
	private void fitDisplay() {
		Vdp vdp = machine.getVdp();
		// For the Master System this is 512 wide and 192 x 2 = 384 high.
		display.setBounds(0, 0, vdp.lineWidth, 192 * vdp.rowHeight);
		screen.setPreferredSize(new Dimension(vdp.lineWidth, 192 * vdp.rowHeight));
		pack();
	}

	// loads a ROM as Open does; the user is told when it fails
	public void load(URL url) {
		if (!machine.load(url)) {
			JOptionPane.showMessageDialog(this, "Could not load " + url, "Open", JOptionPane.ERROR_MESSAGE);
		}
		// starting the machine configures the throttle anew, which clears automatic frame skip
		SpeedThrottle.adaptive = automaticFrameSkip.isSelected();
		// painting the panel again clears what an earlier game left in the Game Gear's border
		screen.repaint();
	}

	private JMenuBar createMenus() {
		JMenuBar menuBar = new JMenuBar();
		SoundChip soundChip = machine.getSoundChip();

		JMenu fileMenu = new JMenu("File");
		fileMenu.add(new AbstractAction("Open...") {
			public void actionPerformed(ActionEvent e) {
				// One chooser is made on first use and kept, so it opens where it was last left.
				if (chooser == null) {
					chooser = new JFileChooser();
					chooser.addChoosableFileFilter(new SmsRomFilter());
					// Both filters are offered, and the ExtensionFileFilter is the one selected at
					// first.
					chooser.setFileFilter(new ExtensionFileFilter());
				}
				if (chooser.showOpenDialog(MainFrame.this) == JFileChooser.APPROVE_OPTION) {
					try {
						load(chooser.getSelectedFile().toURI().toURL());
					}
					catch (MalformedURLException ex) {
						JOptionPane.showMessageDialog(MainFrame.this, ex.getMessage());
					}
				}
			}
		});
		menuBar.add(fileMenu);

		JMenu soundMenu = new JMenu("Sound");
		JCheckBoxMenuItem soundOn = new JCheckBoxMenuItem("Sound On", soundChip.isPlaying());
		soundOn.addActionListener(e -> {
			soundChip.togglePlayback();
			// The check mark is set from the chip rather than from the click, so it shows what
			// playback actually did.
			soundOn.setSelected(soundChip.isPlaying());
		});
		soundMenu.add(soundOn);
		soundMenu.addSeparator();
		String[] channels = {"Tone 1", "Tone 2", "Tone 3", "Noise"};
		for (int i = 0; i < channels.length; i++) {
			// A copy for each pass, as the lambda needs an effectively final value.
			int channel = i;
			// Items start checked and toggle without reading back, so the marks match the chip
			// only while every channel starts enabled.
			JCheckBoxMenuItem channelItem = new JCheckBoxMenuItem(channels[i], true);
			channelItem.addActionListener(e -> soundChip.toggleChannel(channel));
			soundMenu.add(channelItem);
		}
		soundMenu.addSeparator();
		JCheckBoxMenuItem record = new JCheckBoxMenuItem("Record to output.wav");
		record.addActionListener(e -> soundChip.toggleRecording());
		soundMenu.add(record);
		menuBar.add(soundMenu);

		JMenu videoMenu = new JMenu("Video");
		JCheckBoxMenuItem showFps = new JCheckBoxMenuItem("Show FPS");
		showFps.addActionListener(e -> {
			display.setShowFps(showFps.isSelected());
			// the picture is drawn again, so a counter turned off leaves nothing behind
			display.markDirty();
			screen.repaint();
		});
		videoMenu.add(showFps);
		videoMenu.addSeparator();
		ButtonGroup frameSkipGroup = new ButtonGroup();
		for (int i = 0; i <= 5; i++) {
			// A copy for each pass for the lambda. Frame Skip 0 starts selected.
			int frameSkip = i;
			JRadioButtonMenuItem frameSkipItem = new JRadioButtonMenuItem("Frame Skip " + i, i == 0);
			frameSkipItem.addActionListener(e -> SpeedThrottle.setFrameSkip(frameSkip));
			frameSkipGroup.add(frameSkipItem);
			videoMenu.add(frameSkipItem);
		}
		automaticFrameSkip = new JCheckBoxMenuItem("Automatic Frame Skip");
		automaticFrameSkip.addActionListener(e -> SpeedThrottle.adaptive = automaticFrameSkip.isSelected());
		videoMenu.add(automaticFrameSkip);
		menuBar.add(videoMenu);

		JMenu optionsMenu = new JMenu("Options");
		// an export console by default, a Japanese one when checked
		JCheckBoxMenuItem japanese = new JCheckBoxMenuItem("Japanese Console");
		// Unchecked means export, so the port gets the inverse of the check mark.
		japanese.addActionListener(e -> machine.getPorts().setExportConsole(!japanese.isSelected()));
		optionsMenu.add(japanese);
		JMenuItem keys = new JMenuItem("Keys...");
		keys.addActionListener(e -> {
			if (keyConfigFrame == null) {
				// Made once and shown again, so it keeps its state between openings.
				keyConfigFrame = new KeyConfigFrame(machine.getInput());
			}
			keyConfigFrame.setVisible(true);
		});
		optionsMenu.add(keys);
		menuBar.add(optionsMenu);

		JMenu debugMenu = new JMenu("Debug");
		JMenuItem debugger = new JMenuItem("Z80 Debugger...");
		debugger.addActionListener(e -> {
			// the game stops while the debugger steps it, and runs on when the window closes
			machine.setPaused(true);
			// setPaused above takes the machine's lock, so it returns only between frames, and no
			// further frame runs until this window closes.
			DebugWindow debugWindow = new DebugWindow(machine, machine.getCpu(), display);
			debugWindow.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent we) {
					machine.setPaused(false);
				}
			});
			debugWindow.setVisible(true);
		});
		debugMenu.add(debugger);
		JMenuItem vdpDebug = new JMenuItem("VDP Debug...");
		vdpDebug.addActionListener(e -> {
			if (vdpDebugFrame == null) {
				vdpDebugFrame = new VdpDebugFrame(machine.getVdp());
			}
			// Refreshed on every opening, as the window is reused.
			vdpDebugFrame.refreshValues();
			vdpDebugFrame.setVisible(true);
		});
		debugMenu.add(vdpDebug);
		menuBar.add(debugMenu);

		return menuBar;
	}

	public static void main(String[] args) {
		// the images are loaded relative to this class
		DebugWindow.resourceClass = MainFrame.class;
		KeyConfigPanel.resourceClass = MainFrame.class;
		// the display draws straight onto the window each frame, so menus open in windows of
		// their own above it
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		// The frame and the machine are built on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(() -> {
			MainFrame frame = new MainFrame(new Machine());
			frame.setVisible(true);
			// an optional argument is a ROM's path, loaded as Open does
			if (args.length > 0) {
				try {
					// A bad path is printed rather than shown, and the window stays open with no
					// ROM.
					frame.load(new File(args[0]).toURI().toURL());
				}
				catch (MalformedURLException e) {
					System.out.println("Error - " + e.getMessage());
				}
			}
		});
	}
}

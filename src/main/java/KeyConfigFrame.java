import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Edits the InputDevice key bindings. Only OK applies them; Cancel and closing the window reload
 * the device's current keys into the panel.
 */
public final class KeyConfigFrame extends JFrame implements ActionListener
{
	private InputDevice inputDevice;
	private KeyConfigPanel keyPanel;
	private JPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;

	public KeyConfigFrame(InputDevice inputDevice)
	{
		super();

		this.inputDevice = inputDevice;

		// Set the title
		setTitle("Key Configuration");

		// Position the Frame in middle of the desktop
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The top-left corner is placed at a quarter of the screen, so the frame is only centred
		// when it is half the screen size.
		setLocation((screenSize.width/4), (screenSize.height/4));

		// Create our KeyConfigPanel component and initialise it
		// with the keys of the given InputDevice.
		keyPanel = new KeyConfigPanel();
		getContentPane().add(keyPanel);
		keyPanel.setKeys(inputDevice.getKeys());

		// Handle window close event (same as a cancel)
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Reset to original key values
				keyPanel.setKeys(KeyConfigFrame.this.inputDevice.getKeys());
				// Hiding keeps the frame and its panel for reuse.
				hide();
			}
		});

		// Create buttons and add ActionListeners
		buttonPanel = new JPanel(new GridLayout(1,2));

		okButton = new JButton("OK");
		cancelButton = new JButton("Cancel");
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		setResizable(false);
		pack();
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton)
		{
			// Apply new key settings
			inputDevice.setKeys(keyPanel.getKeys());
			hide();
		}
		else if (e.getSource() == cancelButton)
		{
			// Reset to original key values
			keyPanel.setKeys(inputDevice.getKeys());
			hide();
		}
	}

	/**
	 * The key panel draws itself through drawScreen, and the button row is repainted separately.
	 */
	public void paint(Graphics g)
	{
		// Update the KeyConfigPanel and button panel graphics
		keyPanel.drawScreen();
		buttonPanel.repaint();
	}
}

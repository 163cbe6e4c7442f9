/*
 * Shows a snapshot of a Vdp's state in a window: eleven registers in binary, interrupt status, and
 * background and sprite settings decoded from register bits. Values are read once when the frame
 * is built and again only when Refresh is pressed, so the display goes stale while the Vdp
 * changes. Cancel hides the frame without disposing it, so it can be shown again with its last
 * values.
 */
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public final class VdpDebugFrame extends JFrame implements ActionListener
{
	/**
	 * Value labels that start empty and are filled only by refreshValues; each sits beside a
	 * caption label in one of the four panels.
	 */
	private Label reg0Value, reg1Value, reg2Value, reg3Value, reg4Value, reg5Value, reg6Value, reg7Value, reg8Value, reg9Value, reg10Value, currentLine, lineCounter, lineInterruptsEnabled,
		lineInterruptPending, frameInterruptsEnabled, frameInterruptPending, z80InterruptLine, backgroundTable, horizontalScroll, verticalScroll, lockTopTwoRows, lockRightEightColumns,
		spriteAttributeTable, spriteSize8x16, zoomSprites, shiftSpritesLeft, spriteOverflow;

	private JPanel    buttonPanel;
	private JButton   refreshButton;
	private JButton   cancelButton;
	/**
	 * Only queried, through getters, in refreshValues.
	 */
	private Vdp       vdp;

	/**
	 * Value labels must exist before the panels add them, and vdp must be set before the closing
	 * refreshValues call reads from it.
	 */
	public VdpDebugFrame(Vdp vdp) {
		super("VDP Debug Info");

		// Create labels to hold values
		reg0Value = new Label("");
		reg1Value = new Label("");
		reg2Value = new Label("");
		reg3Value = new Label("");
		reg4Value = new Label("");
		reg5Value = new Label("");
		reg6Value = new Label("");
		reg7Value = new Label("");
		reg8Value = new Label("");
		reg9Value = new Label("");
		reg10Value = new Label("");
		currentLine = new Label("");
		lineCounter = new Label("");
		lineInterruptsEnabled = new Label("");
		lineInterruptPending = new Label("");
		frameInterruptsEnabled = new Label("");
		frameInterruptPending = new Label("");
		z80InterruptLine = new Label("");
		backgroundTable = new Label("");
		horizontalScroll = new Label("");
		verticalScroll = new Label("");
		lockTopTwoRows = new Label("");
		lockRightEightColumns = new Label("");
		spriteAttributeTable = new Label("");
		spriteSize8x16 = new Label("");
		zoomSprites = new Label("");
		shiftSpritesLeft = new Label("");
		spriteOverflow = new Label("");

		this.vdp = vdp;

		// Prepare borders for the panels
		Border border = BorderFactory.createRaisedBevelBorder();
		TitledBorder registerBorder = BorderFactory.createTitledBorder(border, "Registers");
		TitledBorder interruptBorder = BorderFactory.createTitledBorder(border, "Interrupts");
		TitledBorder backgroundBorder = BorderFactory.createTitledBorder(border, "Background Layer");
		TitledBorder spriteBorder = BorderFactory.createTitledBorder(border, "Sprite Layer");

		// Create panels for register contents
		JPanel registerPanel = new JPanel(new GridLayout(6, 4));
		// The 6 by 4 grid fills row by row with caption and value pairs, two pairs per row; eleven
		// pairs use 22 of the 24 cells, leaving the last row half empty.
		registerPanel.setBorder(registerBorder);
		registerPanel.add(new Label("Reg 0 : "));
		registerPanel.add(reg0Value);
		registerPanel.add(new Label("Reg 1 : "));
		registerPanel.add(reg1Value);
		registerPanel.add(new Label("Reg 2 : "));
		registerPanel.add(reg2Value);
		registerPanel.add(new Label("Reg 3 : "));
		registerPanel.add(reg3Value);
		registerPanel.add(new Label("Reg 4 : "));
		registerPanel.add(reg4Value);
		registerPanel.add(new Label("Reg 5 : "));
		registerPanel.add(reg5Value);
		registerPanel.add(new Label("Reg 6 : "));
		registerPanel.add(reg6Value);
		registerPanel.add(new Label("Reg 7 : "));
		registerPanel.add(reg7Value);
		registerPanel.add(new Label("Reg 8 : "));
		registerPanel.add(reg8Value);
		registerPanel.add(new Label("Reg 9 : "));
		registerPanel.add(reg9Value);
		registerPanel.add(new Label("Reg 10: "));
		registerPanel.add(reg10Value);

		// Seven caption and value pairs, one per row.
		JPanel interruptPanel = new JPanel(new GridLayout(7, 2));
		interruptPanel.setBorder(interruptBorder);
		interruptPanel.add(new Label("Current Line : "));
		interruptPanel.add(currentLine);
		interruptPanel.add(new Label("Line Counter : "));
		interruptPanel.add(lineCounter);
		interruptPanel.add(new Label("Line Interrupts : "));
		interruptPanel.add(lineInterruptsEnabled);
		interruptPanel.add(new Label("Line Interrupt Pending  : "));
		interruptPanel.add(lineInterruptPending);
		interruptPanel.add(new Label("Frame Interrupts : "));
		interruptPanel.add(frameInterruptsEnabled);
		interruptPanel.add(new Label("Frame Interrupt Pending : "));
		interruptPanel.add(frameInterruptPending);
		interruptPanel.add(new Label("Z80 Interrupt Line : "));
		interruptPanel.add(z80InterruptLine);

		// Five pairs, one per row; the sprite panel below uses the same layout.
		JPanel backgroundPanel = new JPanel(new GridLayout(5, 2));
		backgroundPanel.setBorder(backgroundBorder);
		backgroundPanel.add(new Label("Background Table : "));
		backgroundPanel.add(backgroundTable);
		backgroundPanel.add(new Label("Horizontal Scroll : "));
		backgroundPanel.add(horizontalScroll);
		backgroundPanel.add(new Label("Vertical Scroll : "));
		backgroundPanel.add(verticalScroll);
		backgroundPanel.add(new Label("Lock Top Two Rows : "));
		backgroundPanel.add(lockTopTwoRows);
		backgroundPanel.add(new Label("Lock Right Eight Columns : "));
		backgroundPanel.add(lockRightEightColumns);

		JPanel spritePanel = new JPanel(new GridLayout(5, 2));
		spritePanel.setBorder(spriteBorder);
		spritePanel.add(new Label("Sprite Attribute Table : "));
		spritePanel.add(spriteAttributeTable);
		spritePanel.add(new Label("8x16 Sprites : "));
		spritePanel.add(spriteSize8x16);
		spritePanel.add(new Label("Zoom Sprites : "));
		spritePanel.add(zoomSprites);
		spritePanel.add(new Label("Shift 8 Pixels To Left : "));
		spritePanel.add(shiftSpritesLeft);
		spritePanel.add(new Label("Sprite Overflow : "));
		spritePanel.add(spriteOverflow);

		// Background and sprite panels form the top row, registers and interrupts the bottom row.
		JPanel mainPanel = new JPanel(new GridLayout(2, 2));
		mainPanel.add(backgroundPanel);
		mainPanel.add(spritePanel);
		mainPanel.add(registerPanel);
		mainPanel.add(interruptPanel);

		buttonPanel = new JPanel(new GridLayout(1, 2));
		refreshButton = new JButton("Refresh");
		cancelButton = new JButton("Cancel");
		buttonPanel.add(refreshButton);
		buttonPanel.add(cancelButton);

		getContentPane().add(mainPanel);
		// A JFrame content pane uses BorderLayout by default, so the main panel fills the center
		// and the string "South" places the buttons below it.
		getContentPane().add(buttonPanel, "South");

		// Register ourselves with the buttons
		refreshButton.addActionListener(this);
		cancelButton.addActionListener(this);

		// Other setup
		setResizable(false);
		pack();
		pack();

		// Fills the labels before the frame is first shown.
		refreshValues();
	}

	/**
	 * Both buttons report to this listener; the event source decides between reading fresh values
	 * and hiding.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == refreshButton)
			refreshValues();
		else if (e.getSource() == cancelButton)
			hide();
	}

	public void refreshValues()
	{
		// Registers are shown in binary with no leading zeros, so a value of 6 reads 110 and 0
		// reads 0.
		reg0Value.setText(Integer.toBinaryString(vdp.getRegister(0)));
		reg1Value.setText(Integer.toBinaryString(vdp.getRegister(1)));
		reg2Value.setText(Integer.toBinaryString(vdp.getRegister(2)));
		reg3Value.setText(Integer.toBinaryString(vdp.getRegister(3)));
		reg4Value.setText(Integer.toBinaryString(vdp.getRegister(4)));
		reg5Value.setText(Integer.toBinaryString(vdp.getRegister(5)));
		reg6Value.setText(Integer.toBinaryString(vdp.getRegister(6)));
		reg7Value.setText(Integer.toBinaryString(vdp.getRegister(7)));
		reg8Value.setText(Integer.toBinaryString(vdp.getRegister(8)));
		reg9Value.setText(Integer.toBinaryString(vdp.getRegister(9)));
		reg10Value.setText(Integer.toBinaryString(vdp.getRegister(10)));
		currentLine.setText(Integer.toString(vdp.getCurrentLine()));
		// The counter is shown against register 10, for example 3 / 255.
		lineCounter.setText(Integer.toString(vdp.getLineCounter()) + " / " + Integer.toString(vdp.getRegister(10)));

		// The enable flags are single bits: line interrupts come from bit 4 of register 0, frame
		// interrupts below from bit 5 of register 1.
		if ((vdp.getRegister(0) & 0x10) == 0x10)
			lineInterruptsEnabled.setText("Enabled");
		else
			lineInterruptsEnabled.setText("Disabled");

		lineInterruptPending.setText(Boolean.toString(vdp.isLineInterruptPending()));

		if ((vdp.getRegister(1) & 0x20) == 0x20)
			frameInterruptsEnabled.setText("Enabled");
		else
			frameInterruptsEnabled.setText("Disabled");

		frameInterruptPending.setText(Boolean.toString(vdp.isFrameInterruptPending()));

		z80InterruptLine.setText(Boolean.toString(vdp.isInterruptLine()));

		// Keeps bits 1 to 3 of register 2 and shifts them up by 10: a register value of 0xFF gives
		// 0x0E << 10 = 0x3800.
		backgroundTable.setText("0x" + Integer.toHexString((vdp.getRegister(2) & 0x0F & ~1) << 10));

		// Scroll values are the raw register values in decimal.
		horizontalScroll.setText(Integer.toString(vdp.getRegister(8)));
		verticalScroll.setText(Integer.toString(vdp.getRegister(9)));

		// Register 0 bit 6 drives the top-rows lock and bit 7 the right-columns lock.
		if ((vdp.getRegister(0) & 0x40) == 0x40)
			lockTopTwoRows.setText("Enabled");
		else
			lockTopTwoRows.setText("Disabled");

		if ((vdp.getRegister(0) & 0x80) == 0x80)
			lockRightEightColumns.setText("Enabled");
		else
			lockRightEightColumns.setText("Disabled");

		// Clears bits 0 and 7 of register 5 and shifts by 7: 0xFF gives 0x7E << 7 = 0x3F00.
		spriteAttributeTable.setText("0x" + Integer.toHexString((vdp.getRegister(5) & ~1 & ~0x80) << 7));

		// Register 1 bit 1 reports 8x16 sprites and bit 0 zoom.
		if ((vdp.getRegister(1) & 0x02) == 0x02)
			spriteSize8x16.setText("Enabled");
		else
			spriteSize8x16.setText("Disabled");

		if ((vdp.getRegister(1) & 0x01) == 0x01)
			zoomSprites.setText("Enabled");
		else
			zoomSprites.setText("Disabled");

		// Register 0 bit 3 reports the eight-pixel left shift.
		if ((vdp.getRegister(0) & 0x08) == 0x08)
			shiftSpritesLeft.setText("Enabled");
		else
			shiftSpritesLeft.setText("Disabled");

		// Overflow, like the pending flags, comes from a Vdp query rather than a register bit and
		// shows as true or false.
		spriteOverflow.setText(Boolean.toString(vdp.isSpriteOverflow()));
	}

}

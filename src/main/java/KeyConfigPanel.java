/*
 * Lets the user remap seven controller inputs by clicking a hotspot on a background picture and
 * then pressing a key. Mouse motion picks the hovered hotspot through updateHover, a press on it
 * sets waitingForKey, and the next key press stores that key's code in the matching field and
 * clears the flag. The event handlers that change state then call drawScreen, which paints the
 * picture, a translucent red highlight over the hovered hotspot and a column of labels with the
 * current key names. The mapping is read and written as a seven-element array through getKeys and
 * setKeys.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.RoundRectangle2D;
import java.net.URL;

import javax.swing.JPanel;

public final class KeyConfigPanel extends JPanel implements MouseMotionListener, MouseListener, KeyListener {

	/**
	 * Cached from getGraphics on the first drawScreen call and reused for every later draw.
	 */
	private Graphics2D graphics;
	private Image background;
		
	// coords of last mouse move
	private int mouseX;
	private int mouseY;

	// text font stuff
	private Font labelFont;
	private FontMetrics labelMetrics;
		
	// buttons
	private RoundRectangle2D fire1Button;
	private RoundRectangle2D fire2Button;
	private RoundRectangle2D startButton;
	private RoundRectangle2D leftButton;
	private RoundRectangle2D rightButton;
	private RoundRectangle2D upButton;
	private RoundRectangle2D downButton;
		
	// button currently under the mouse
	private RoundRectangle2D hoveredButton;
	
	// key mappings		
	private int upKey;
	private int downKey;
	private int leftKey;
	private int rightKey;
	private int fire1Key;
	private int fire2Key;
	private int startKey;

	/**
	 * True between a press on a hotspot and the next key press; while set, mouse motion does not
	 * change the hovered hotspot.
	 */
	private boolean waitingForKey;
		
	public KeyConfigPanel() {
		
		mouseX = 0;
		mouseY = 0;
		
		// mouse detection options
		fire1Button = new RoundRectangle2D.Double(295, 78, 20, 20, 30, 30);
		fire2Button = new RoundRectangle2D.Double(320, 58, 20, 20, 30, 30);
		startButton = new RoundRectangle2D.Double(302, 32, 11, 18, 30, 30);
		
		//up, down, left, right buttons
		leftButton 		= new RoundRectangle2D.Double(27, 72, 10, 13, 0, 0);
		rightButton 	= new RoundRectangle2D.Double(56, 72, 10, 14, 0, 0);
		upButton 		= new RoundRectangle2D.Double(40, 60, 12, 12, 0, 0);
		downButton 		= new RoundRectangle2D.Double(41, 87, 11, 12, 0, 0);
		
		hoveredButton = null;
		
		// key mappings
		upKey 		= KeyEvent.VK_UP;
		downKey 	= KeyEvent.VK_DOWN;
		leftKey 	= KeyEvent.VK_LEFT;
		rightKey 	= KeyEvent.VK_RIGHT;
		fire1Key 	= KeyEvent.VK_Z;
		fire2Key 	= KeyEvent.VK_X;
		startKey 	= KeyEvent.VK_ENTER;		
		
		waitingForKey = false;
		
		labelFont = new Font("SansSerif", Font.PLAIN, 6);
		
		// get background image
		if (resourceClass == null) {
			// Looked up once and kept in the static field, so later panels reuse it; the picture
			// is then resolved relative to that class.
			resourceClass = forName("z");
		}
		URL backgroundUrl = resourceClass.getResource("images/keyconfig.jpg");
		background = Toolkit.getDefaultToolkit().getImage(backgroundUrl);
		 		
		// Blocks until the picture is loaded so getPreferredSize can read its real width and
		// height.
		MediaTracker tracker = new MediaTracker(this);
 		tracker.addImage(background, 0);
		 	
		try {
			tracker.waitForID(0);
		}
		catch (InterruptedException e) {}
		 
		addKeyListener(this);
		addMouseMotionListener(this);
		addMouseListener(this);
	}
		
	/**
	 * Expects at least seven codes in the order up, down, left, right, fire 1, fire 2, start; a
	 * shorter array throws ArrayIndexOutOfBoundsException partway, leaving the earlier fields
	 * already changed.
	 */
	public void setKeys(int[] keys) {
		upKey = keys[0];
		downKey = keys[1];
		leftKey = keys[2];
		rightKey = keys[3];
		fire1Key = keys[4];
		fire2Key = keys[5];
		startKey = keys[6];
	}
	
	public int[] getKeys() {
		// Returns a new array in the same order setKeys reads, so the two round-trip.
		return new int[] {upKey, downKey, leftKey, rightKey, fire1Key, fire2Key, startKey};
	}

	// updates the hovered button and redraws when it changes
	public void mouseMoved(MouseEvent e) {
		mouseX = e.getX();
		mouseY = e.getY();
		
		// Redraws to remove the highlight when the pointer leaves the hotspot it was over;
		// updateHover has already cleared hoveredButton by then.
		if (hoveredButton != null && !waitingForKey) {
			if (!updateHover(hoveredButton)) {
				drawScreen();
			}
		}
		
		if (!waitingForKey) {
			// The chain stops at the first hotspot containing the pointer, leaving it in
			// hoveredButton; if none does, each failed test leaves hoveredButton null. A hit
			// redraws on every move, even inside the same hotspot.
			if (updateHover(fire1Button) || updateHover(fire2Button) ||
				updateHover(startButton) || updateHover(leftButton)  ||
				updateHover(rightButton) || updateHover(upButton)    ||
				updateHover(downButton)) {
				drawScreen();
			}
		}
		
		if (hoveredButton != null) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		else {
			setCursor(Cursor.getDefaultCursor());
		}
	}
		
	public void mouseDragged(MouseEvent e) {}
	 
	public void mouseClicked(MouseEvent e) {}
	 	
	public void mousePressed(MouseEvent e) {
		mouseX = e.getX();
		mouseY = e.getY();
		
		// Rechecks the press point against the hovered hotspot, so a press inside it starts key
		// capture and any other press cancels a pending one.
		if (hoveredButton != null && updateHover(hoveredButton)) {
			waitingForKey = true;
		}
		else {
			waitingForKey = false;
		}
		
		// Takes keyboard focus so the next key press reaches keyPressed.
		requestFocus();
		drawScreen();
	}
	
	public void mouseReleased(MouseEvent e) {}
	
	public void mouseEntered(MouseEvent e) {}
	    
	public void mouseExited(MouseEvent e) {}
	    
	public void keyTyped(KeyEvent e) {}
	
	public void keyReleased(KeyEvent e) {}
	
	public void keyPressed(KeyEvent e) {

		if (waitingForKey) {
			if (hoveredButton.equals(fire1Button)) {
				fire1Key = e.getKeyCode();
			}
			else if (hoveredButton.equals(fire2Button)) {
				fire2Key = e.getKeyCode();
			}
			else if (hoveredButton.equals(startButton)) {
				startKey = e.getKeyCode();
			}
			else if (hoveredButton.equals(upButton)) {
				upKey = e.getKeyCode();
			}
			else if (hoveredButton.equals(downButton)) {
				downKey = e.getKeyCode();
			}
			else if (hoveredButton.equals(leftButton)) {
				leftKey = e.getKeyCode();
			}
			else if (hoveredButton.equals(rightButton)) {
				rightKey = e.getKeyCode();
			}
			
			// Capture ends after a single key, so each click remaps one input.
			waitingForKey = false;
		}

		drawScreen();
	}

	/**
	 * Inclusive test against the hotspot's bounding box: with x 295 and width 20, pointer x from
	 * 295 to 315 counts. It overwrites hoveredButton either way, so callers rely on the result of
	 * the last call.
	 */
	public boolean updateHover(RoundRectangle2D button) {
		if ((mouseX >= button.getX()) && 
			(mouseX <= button.getX() + button.getWidth()) &&
	        (mouseY >= button.getY()) &&
	        (mouseY <= button.getY() + button.getHeight())) {
	        
			hoveredButton = button;
			return true;
		}
		else {
			hoveredButton = null;
			return false;
		}
	}
	
	public void drawScreen() {
		
		if (graphics == null) {
			graphics = (Graphics2D) getGraphics();
		}
		
		// draw background
		graphics.drawImage(background, 0, 0, this);
		
		// if hovering over a button draw it
		if (hoveredButton != null) {
			
			// Fills the hotspot at half opacity so the picture shows through, then restores full
			// opacity so the text below is drawn solid.
			int rule = AlphaComposite.SRC_OVER;
			graphics.setComposite(AlphaComposite.getInstance(rule, 0.5f));
			graphics.setPaint(Color.red);  
			graphics.fill(hoveredButton);
			graphics.setComposite(AlphaComposite.getInstance(rule, 1.0f));
		}

		graphics.setPaint(Color.white);
		graphics.setFont(labelFont);

		// get font data and calc leading
		labelMetrics = graphics.getFontMetrics(labelFont);
		// Rows step by the font height plus two pixels; labels start at y 43 and the key names
		// share those rows 45 pixels to the right.
		int leading = labelMetrics.getHeight() + 2;
				
		// draw labels
		int labelX = 133;
		int labelY = 43; // starting point (adds leading to get to next line)

		graphics.drawString("Up",     labelX, labelY);
		graphics.drawString("Down",   labelX, labelY+=leading);
		graphics.drawString("Left",   labelX, labelY+=leading);
		graphics.drawString("Right",  labelX, labelY+=leading);
		graphics.drawString("Fire 1", labelX, labelY+=leading);
		graphics.drawString("Fire 2", labelX, labelY+=leading);
		graphics.drawString("Start",  labelX, labelY+=leading);					
		
		// render key names
		int keyY = 43;
		int keyX = labelX + 45;
		
		// With no hovered hotspot every key name keeps the white paint set above; otherwise only
		// the hovered row turns red.
		if (hoveredButton != null) {
			if (hoveredButton.equals(upButton)) {
				graphics.setPaint(Color.red);
			}
			else {
				graphics.setPaint(Color.white);
			}
		}	
		
		// hoveredButton is non-null whenever waitingForKey is true, so this equals call is only
		// reached with a hotspot present.
		if ((waitingForKey) && (hoveredButton.equals(upButton))) {
			graphics.drawString("Press Key", keyX, keyY);
		}
		else {
			graphics.drawString(KeyEvent.getKeyText(upKey), keyX, keyY);
		}
		
		if (hoveredButton != null) {
			if (hoveredButton.equals(downButton)) {
				graphics.setPaint(Color.red);
			}
			else {
				graphics.setPaint(Color.white);
			}
		}			
		
		if ((waitingForKey) && (hoveredButton.equals(downButton))) {
			graphics.drawString("Press Key", keyX, keyY+=leading);
		}
		else {
			graphics.drawString(KeyEvent.getKeyText(downKey), keyX, keyY+=leading);
		}
		
		if (hoveredButton != null) {
			if (hoveredButton.equals(leftButton)) {
				graphics.setPaint(Color.red);
			}
			else {
				graphics.setPaint(Color.white);
			}
		}
		
		if ((waitingForKey) && (hoveredButton.equals(leftButton))) {
			graphics.drawString("Press Key", keyX, keyY+=leading);	
		}	
		else {
			graphics.drawString(KeyEvent.getKeyText(leftKey), keyX, keyY+=leading);	
		}
		
		if (hoveredButton != null) {
			if (hoveredButton.equals(rightButton)) {
				graphics.setPaint(Color.red);
			}
			else {
				graphics.setPaint(Color.white);
			}
		}
		
		if ((waitingForKey) && (hoveredButton.equals(rightButton))) {
			graphics.drawString("Press Key", keyX, keyY+=leading);	
		}	
		else {
			graphics.drawString(KeyEvent.getKeyText(rightKey), keyX, keyY+=leading);
		}	
			
		if (hoveredButton != null) {
			if (hoveredButton.equals(fire1Button)) {
				graphics.setPaint(Color.red);
			}
			else {
				graphics.setPaint(Color.white);
			}
		}
		
		if ((waitingForKey) && (hoveredButton.equals(fire1Button))) {
			graphics.drawString("Press Key", keyX, keyY+=leading);	
		}
		else {
			graphics.drawString(KeyEvent.getKeyText(fire1Key), keyX, keyY+=leading);
		}
			
		if (hoveredButton != null) {
			if (hoveredButton.equals(fire2Button)) {
				graphics.setPaint(Color.red);
			}
			else {
				graphics.setPaint(Color.white);
			}
		}
		
		if ((waitingForKey) && (hoveredButton.equals(fire2Button))) {
			graphics.drawString("Press Key", keyX, keyY+=leading);	
		}
		else {
			graphics.drawString(KeyEvent.getKeyText(fire2Key), keyX, keyY+=leading);
		}
		
		if (hoveredButton != null) {
			if (hoveredButton.equals(startButton)) {
				graphics.setPaint(Color.red);
			}
			else {
				graphics.setPaint(Color.white);
			}
		}
		
		if ((waitingForKey) && (hoveredButton.equals(startButton))) {
			graphics.drawString("Press Key", keyX, keyY+=leading);	
		}
		else {
			graphics.drawString(KeyEvent.getKeyText(startKey), keyX, keyY+=leading);
		}		
	}

	// no-op overrides; the panel draws itself in drawScreen()
	
	public void paintComponent(Graphics g) {}
	 	
	public void update(Graphics g) {}
	    
	public void repaint(long tm, int x, int y, int width, int height) {}
	    
	public void paintAll(Graphics g) {}

	public Dimension getPreferredSize() {
		// Uses the picture's size, which is known because the constructor waited for it to load.
		return new Dimension(background.getWidth(this), background.getHeight(this));
	}
	 
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
	/**
	 * Shared by every panel and public, so other code can set it before the first panel is built
	 * and skip the lookup.
	 */
	public static Class resourceClass;
	
	public static Class forName(String className) {
	    try {
	        return Class.forName(className);
	    } catch (ClassNotFoundException ex) {
	        // A missing class is rethrown as an Error, so construction fails rather than
	        // continuing with no picture.
	        throw new NoClassDefFoundError(ex.getMessage());
	    }
	}	
}

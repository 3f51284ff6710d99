/*
 * Runs the game's screen: a thread calls update and repaint about every 40 ms, while key events
 * arrive on the event thread. Because update, paint and key are synchronized, each sees the menu
 * and the dialog as a whole. The menu runs until it reports a chosen action, which opens a dialog
 * or exits. While a dialog is shown it takes the ticks and the keys, and when it closes the menu
 * is reset.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas: its loop, the soft-key bar, and the main menu with a dialog
 * over it.
 */
public final class Platform extends Canvas implements Runnable {
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;
	/**
	 * Pack 1, sprite 2 in Resources' id layout.
	 */
	private static final int HELP_ICON = 65538;
	// actions of the main menu's items
	private static final int HELP = 0;
	private static final int ABOUT = 1;
	private static final int EXIT = 2;
	private static Platform canvas;
	private static String[] texts;
	volatile boolean running = true;
	private final DCSweet midlet;
	private final ScrollMenu menu;
	private Dialog dialog;

	Platform(DCSweet midlet) {
		setFullScreenMode(true);
		canvas = this;
		this.midlet = midlet;
		this.menu = new ScrollMenu();
		this.menu.initItems(0, 3, Graphics.HCENTER | Graphics.VCENTER);
		this.menu.setTitle(text(0), null, Graphics.HCENTER);
		this.menu.setItem(HELP, 0, text(2), null, HELP);
		this.menu.setItem(ABOUT, 0, text(3), null, ABOUT);
		this.menu.setItem(EXIT, 0, text(4), null, EXIT);
		// A soft-key code is also a line of the text table: code 1 labels the left key with
		// text(1).
		this.menu.softKeyCodes[0] = 1;
		// The menu's area stops at the soft-key bar, 20 pixels above the screen's bottom.
		this.menu.setAnchor(0, 0, screenWidth(), screenHeight() - softKeyHeight());
		this.menu.reset();
	}

	static int screenWidth() {
		return canvas.getWidth();
	}

	static int screenHeight() {
		return canvas.getHeight();
	}

	static int softKeyHeight() {
		return 20;
	}

	/**
	 * Line id of the text table, with a line break inside a text written as the two characters
	 * \n.
	 */
	static String text(int id) {
		// The table is read once, on first use, and split on line feeds with carriage returns
		// dropped, so either line ending gives the same lines. A break written as the two
		// characters stays in the string as written.
		if (texts == null) {
			Vector lines = new Vector();
			StringBuffer line = new StringBuffer();
			try {
				Reader in = new InputStreamReader(Platform.class.getResourceAsStream("/text.txt"), "UTF-8");
				for (int c = in.read(); c != -1; c = in.read()) {
					if (c == '\n') {
						lines.addElement(line.toString());
						line.setLength(0);
					} else if (c != '\r') {
						line.append((char) c);
					}
				}
				in.close();
			} catch (IOException e) {
				throw new RuntimeException("text table: " + e);
			}
			// The text after the last line feed becomes the final entry, which is empty if the
			// file ends with a line feed.
			lines.addElement(line.toString());
			texts = new String[lines.size()];
			lines.copyInto(texts);
		}
		return texts[id];
	}

	/**
	 * The keypad code of the key's game action, '2', '4', '5', '6' or '8'; other keys come back
	 * unchanged.
	 */
	static int gameAction(int keyCode) {
		switch (canvas.getGameAction(keyCode)) {
			case UP:
				return KEY_NUM2;
			case LEFT:
				return KEY_NUM4;
			case FIRE:
				return KEY_NUM5;
			case RIGHT:
				return KEY_NUM6;
			case DOWN:
				return KEY_NUM8;
		}
		return keyCode;
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (this.running) {
			long now = System.currentTimeMillis();
			// The real elapsed time is passed on, not the 40 ms sleep, so animations keep their
			// pace when a tick runs long.
			update((int) (now - last));
			last = now;
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private synchronized void update(int ms) {
		if (this.dialog != null) {
			this.dialog.update(ms);
			// A dialog whose state is 0 is dropped, and the menu is reset before it gets ticks
			// again.
			if (this.dialog.getState() == 0) {
				this.dialog = null;
				this.menu.reset();
			}
			return;
		}
		int[] event = this.menu.update(ms);
		// Only an event whose first value is 1 is acted on, and its second value is the action
		// number given to setItem.
		if (event == null || event[0] != 1) {
			return;
		}
		switch (event[1]) {
			case HELP:
				this.dialog = new Dialog(0, 0, 0, 5, HELP_ICON);
			break;
			case ABOUT:
				this.dialog = new Dialog(0, 0, 2, 0, text(3), text(6), 0, 0, false);
			break;
			case EXIT:
				this.midlet.exit();
			break;
		}
	}

	protected final synchronized void paint(Graphics g) {
		int width = screenWidth();
		int height = screenHeight();
		g.setClip(0, 0, width, height);
		this.menu.paint(g);
		if (this.dialog != null) {
			this.dialog.paint(g);
		}
		// The clip is set again so that the bar covers the full width, whatever clip the menu or
		// dialog left.
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, height - softKeyHeight(), width, softKeyHeight());
		for (int i = 0; i < 2; i++) {
			int code = this.menu.softKeyCodes[i];
			if (KeyState.isOn(code)) {
				ScrollMenu.drawText(DCSweet.mainFont, g, text(code), i == 0 ? 2 : width - 2, height - 2, Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT));
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		key(keyCode, 0);
	}

	protected final void keyReleased(int keyCode) {
		key(keyCode, 1);
	}

	private synchronized void key(int keyCode, int type) {
		if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
			// A soft key reaches the menu only while its code is on; a dialog's content turns
			// them off until the menu's reset.
			int code = this.menu.softKeyCodes[keyCode == SOFT_LEFT ? 0 : 1];
			// Soft keys act on press only and reach the menu as type 3, even while a dialog is
			// shown.
			if (type == 0 && KeyState.isOn(code)) {
				this.menu.handleKey(code, 3);
			}
		} else if (this.dialog != null) {
			this.dialog.handleKey(keyCode, type);
		} else {
			this.menu.handleKey(keyCode, type);
		}
	}
}

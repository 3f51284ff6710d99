/*
 * Starts the game once: it fills the shared font tables and ScrollMenu's statics, reads saved
 * progress from the record store into SaveState, then builds the canvas, shows it and runs its
 * loop on a new thread. Leaving through exit or destroyApp stops that loop and writes SaveState
 * back as record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet: sets up fonts and sprites, loads the saved progress and shows the game's canvas.
 */
public final class DCSweet extends MIDlet {
	private static final String STORE = "save";
	/**
	 * Sprite ids in Resources' layout: pack 1, sprites 0 and 1, read from /1.spr with the sheet
	 * /1.png.
	 */
	private static final int UP_ARROW = 65536;
	private static final int DOWN_ARROW = 65537;
	// system fonts: a dialog's title, white outlined in black, and its text, black on the box
	static final Object[] mainFont = new Object[10];
	static final Object[] subFont = new Object[10];
	private Platform platform;

	protected final void startApp() {
		// startApp runs again after a pause, and the existing canvas and its thread are kept
		// instead of being built a second time.
		if (this.platform != null) {
			return;
		}
		try {
			ScrollMenu.loadFont(mainFont, null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff, 0x000000);
			ScrollMenu.loadFont(subFont, null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x000000, -1);
		} catch (IOException e) {
			// a system font reads no stream
		}
		ScrollMenu.titleFontData = mainFont;
		ScrollMenu.rowFontData = mainFont;
		ScrollMenu.columnFontData = subFont;
		ScrollMenu.upArrow = Resources.loadAnimation(UP_ARROW);
		ScrollMenu.downArrow = Resources.loadAnimation(DOWN_ARROW);
		ScrollMenu.arrowSize = 9;
		ScrollMenu.arrowGap = 9;
		load();
		this.platform = new Platform(this);
		Display.getDisplay(this).setCurrent(this.platform);
		new Thread(this.platform).start();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		// The loop reads the volatile flag after its current tick and ends. The save then writes
		// whatever SaveState holds.
		this.platform.running = false;
		save();
	}

	final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	private static void load() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// Only record 1 is read. With a new, empty store, or on a store error, SaveState keeps
			// its current values.
			if (store.getNumRecords() > 0) {
				SaveState.getInstance().load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			return;
		}
	}

	private static void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SaveState.getInstance().save(new DataOutputStream(bytes));
		byte[] record = bytes.toByteArray();
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// The first record added to a store gets id 1, so load finds it there on the next run.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			return;
		}
	}
}

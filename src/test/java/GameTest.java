/*
 * Runs the real game in a headless phone emulator, once for the whole class, and drives it through
 * the canvas's key handlers. Results are checked through SaveState, KeyState and pixels of the
 * screen painted into a 176x220 image. All tests share that one running game, so a test that moves
 * the menu or opens a dialog leaves it on its first item with no dialog. Timing rests on sleeps
 * sized to the game's 40 ms tick.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in the phone with no window and plays it through the canvas's keys.
 */
public class GameTest {
	private static final int SOFT_LEFT = -6;
	private static final int SELECT = 1;
	// colours of the placeholder art and the dialog's box
	private static final int EDGE = 0x7a2a20;
	private static final int CORNER = 0x4d1209;
	private static final int BOX = 0xffffff;

	@BeforeClass
	public static void startGame() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "DCSweet" });
		// Waits for the canvas to be current and for Select to be on before any test presses a
		// key.
		waitUntil(() -> platform() != null && KeyState.isOn(SELECT));
	}

	private static Platform platform() {
		Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		return current instanceof Platform ? (Platform) current : null;
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 150 tries, about three seconds, then fails if the condition
		// still does not hold.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
		// a few more ticks, so that an opening dialog is fully open
		Thread.sleep(120);
	}

	private static void press(int keyCode) throws InterruptedException {
		platform().keyPressed(keyCode);
		platform().keyReleased(keyCode);
		// 100 ms is about two ticks of the game loop, so the loop has acted on the key before the
		// next step.
		Thread.sleep(100);
	}

	private static void pressAction(int gameAction) throws InterruptedException {
		press(platform().getKeyCode(gameAction));
	}

	private static int pixel(int x, int y) {
		// Each call paints a fresh image of the screen's size and reads one pixel with its alpha
		// masked off.
		Image screen = Image.createImage(176, 220);
		platform().paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	// inside the dialog's box, left of its text
	private static boolean dialogShown() {
		// x 23 is five pixels inside the box's left edge at x 18.
		return pixel(23, 100) == BOX;
	}

	@Test
	public void menuOpensHelpAndFireClosesIt() throws Exception {
		// Help is the menu's first item and is selected at start, so FIRE opens its dialog.
		pressAction(Canvas.FIRE);
		waitUntil(GameTest::dialogShown);
		assertFalse(KeyState.isOn(SELECT));
		pressAction(Canvas.FIRE);
		waitUntil(() -> KeyState.isOn(SELECT));
		assertFalse(dialogShown());
	}

	@Test
	public void menuPlacedLowerKeepsItsRowsAboveTheSoftKeyBar() {
		ScrollMenu menu = new ScrollMenu();
		menu.initItems(0, 12, 0);
		menu.setStyle(2);
		for (int i = 0; i < 12; i++) {
			menu.setItem(i, 0, Platform.text(3), null, i);
		}
		// the main menu's height, moved down by 100, so the bar (y 200 on) cuts it short
		menu.setAnchor(0, 100, 176, 200);
		Image screen = Image.createImage(176, 220);
		menu.paint(screen.getGraphics());
		// the bar left of the centred down arrow
		int[] bar = new int[60 * 20];
		screen.getRGB(bar, 0, 60, 0, 200, 60, 20);
		for (int i = 0; i < bar.length; i++) {
			// A new mutable image starts all white, so any pixel the menu draws in this strip
			// fails the test.
			assertEquals(0xffffff, bar[i] & 0xffffff);
		}
	}

	@Test
	public void gameActionsMapToKeypadCodes() {
		Platform canvas = platform();
		int[] actions = { Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN };
		// The character codes of '2', '4', '5', '6' and '8'.
		int[] keypad = { 50, 52, 53, 54, 56 };
		for (int i = 0; i < actions.length; i++) {
			assertEquals(keypad[i], Platform.gameAction(canvas.getKeyCode(actions[i])));
		}
		assertEquals(Canvas.KEY_POUND, Platform.gameAction(Canvas.KEY_POUND));
		assertEquals(SOFT_LEFT, Platform.gameAction(SOFT_LEFT));
	}

	@Test
	public void softKeyReachesTheMenuOnlyWhileOn() throws Exception {
		// Select is the left soft key's code, so this picks the selected first item, Help.
		press(SOFT_LEFT);
		waitUntil(GameTest::dialogShown);
		// off under the dialog: had it reached the menu, Help would open again after the close
		press(SOFT_LEFT);
		pressAction(Canvas.FIRE);
		waitUntil(() -> KeyState.isOn(SELECT));
		Thread.sleep(200);
		assertFalse(dialogShown());
		assertTrue(KeyState.isOn(SELECT));
	}

	@Test
	public void textTableKeepsLineBreaksForWrapping() {
		assertEquals("Main Menu", Platform.text(0));
		assertEquals("Select", Platform.text(SELECT));
		ScrollMenu.wrapFont = DCSweet.subFont;
		// At 1000 pixels, far wider than the screen, the three lines must come from breaks written
		// in the text.
		assertEquals(3, ScrollMenu.wrapText(Platform.text(6), 1000, 0, 0, true).length);
	}

	@Test
	public void spritePlaysItsFramesByTheirTimes() {
		assertNull(Resources.loadAnimation(-1));
		Animation arrow = Resources.loadAnimation(65536);
		assertEquals(3, arrow.animations.length);
		// the press animation, played once: a larger frame, then the still one
		arrow.setAnimation(1, 1, true);
		// The press animation's first frame lasts exactly 120 ms: after 119 ms it is still 11
		// wide, and one more millisecond moves to the 9-wide frame.
		arrow.update(119);
		assertEquals(11, arrow.bounds[2]);
		arrow.update(1);
		assertEquals(9, arrow.bounds[2]);
		assertFalse(arrow.isFinished());
		// Within the next 120 ms the single play reaches its end, and Animation keeps the last
		// frame instead of wrapping to the first.
		arrow.update(120);
		assertTrue(arrow.isFinished());
		assertEquals(9, arrow.bounds[2]);
		arrow.setAnimation(2, -1, true);
		// With loops of -1 the count never reaches zero, so even 100 s of updates leave the
		// animation unfinished.
		arrow.update(100000);
		assertFalse(arrow.isFinished());
	}

	@Test
	public void aboutDialogIsFramedByItsPieces() throws Exception {
		pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		waitUntil(GameTest::dialogShown);
		// the box is 140 wide at x 18 and 156 high at y 32 on the 176x220 screen
		assertEquals(CORNER, pixel(18, 32));
		assertEquals(EDGE, pixel(60, 32));
		assertEquals(EDGE, pixel(18, 100));
		assertEquals(EDGE, pixel(158, 100));
		assertEquals(EDGE, pixel(60, 188));
		// 18 + 140 = 158 and 32 + 156 = 188 give the right and bottom edges.
		assertEquals(CORNER, pixel(158, 188));
		pressAction(Canvas.FIRE);
		waitUntil(() -> KeyState.isOn(SELECT));
		// UP moves the selection back to Help for the tests that follow.
		pressAction(Canvas.UP);
	}

	private static byte[] record(int seed) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The record holds 41 ints of seed * 1000 + i, then one flag per catalog entry that
		// alternates with the seed's parity: 41 * 4 + 8 = 172 bytes. The tests compare these bytes
		// with SaveState's own output, so they pass only while its record has this layout.
		for (int i = 0; i < 41; i++) {
			out.writeInt(seed * 1000 + i);
		}
		for (int i = 0; i < Catalog.entries.length; i++) {
			out.writeBoolean((i + seed) % 2 == 0);
		}
		return bytes.toByteArray();
	}

	private static byte[] saved() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SaveState.getInstance().save(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	@Test
	public void progressSavedAtExitIsReadByTheNextRun() throws Exception {
		byte[] progress = record(1);
		SaveState.getInstance().load(new DataInputStream(new ByteArrayInputStream(progress)));
		// Two DOWNs from Help reach Exit, whose exit saves through destroyApp.
		pressAction(Canvas.DOWN);
		pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof DCSweet));
		assertArrayEquals(progress, RecordStore.openRecordStore("save", false).getRecord(1));

		// Seed 2 in memory shows whether the restarted game reads the store, since without that
		// read saved() would still give seed 2.
		SaveState.getInstance().load(new DataInputStream(new ByteArrayInputStream(record(2))));
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitUntil(() -> platform() != null && KeyState.isOn(SELECT));
		assertArrayEquals(progress, saved());
	}

	@Test
	public void cutShortRecordKeepsTheValuesReadBeforeTheCut() throws Exception {
		byte[] before = record(3);
		// Ten bytes hold two whole ints of seed 4 and two bytes of a third.
		byte[] cut = Arrays.copyOf(record(4), 10);
		SaveState.getInstance().load(new DataInputStream(new ByteArrayInputStream(before)));
		SaveState.getInstance().load(new DataInputStream(new ByteArrayInputStream(cut)));
		// two whole ints come from the cut record, the rest stays
		byte[] expected = before.clone();
		System.arraycopy(cut, 0, expected, 0, 8);
		assertArrayEquals(expected, saved());
	}
}

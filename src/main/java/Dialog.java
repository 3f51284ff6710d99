/*
 * Shows a message box made of a ScrollMenu inside a filled rectangle with eight tiled border
 * animations. A progress counter animates the box open and closed. Callers build it from a text id
 * or from a title and message, then call update each tick with elapsed milliseconds, call paint
 * each frame, and pass keys to handleKey. update moves the state from opening (1) to open (2) once
 * progress reaches 20, and from closing (3) to closed (0) once it falls back to 0. The content is
 * painted, updated and sent keys only while the dialog is open.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Dialog {
	/**
	 * Fill colour for the box, indexed by kind in paint; kind 5 never reads it because paint skips
	 * the box for that kind.
	 */
	private static final int[] palette = { 0xffffff, 0xffffff, 0xffffff, 0xa63834, 0xa63834 };
	// border animation ids for each dialog kind: edges and corners around the box
	private static final int[][] frameIds = { { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { 65563, 65567, 65562, 65559, 65555, 65557, 65560, 65565 }, { 65568, 65572, 65562, 65559, 65555, 65557, 65560, 65570 }, { 65581, 65589, 65580, 65577, 65573, 65575, 65578, 65585 }, { 65583, 65590, 65580, 65577, 65573, 65575, 65578, 65587 } };

	/**
	 * Sizes the box to four fifths of the screen width and four fifths of the height less the soft
	 * key bar, then centres it vertically. On a 240x320 screen with a 20 pixel bar: width 192,
	 * height 236, topY 160-118=42. The dialog starts in the opening state with progress 0.
	 */
	private Dialog(int x, int y, int kind) {
		int width = 4 * Platform.screenWidth() / 5;
		int height = 4 * Platform.screenHeight() / 5 - Platform.softKeyHeight();
		this.maxWidth = width;
		this.maxHeight = height;
		this.kind = kind;
		this.topY = Platform.screenHeight() / 2 - height / 2;
		this.progress = 0;
		this.state = 1;
		this.content = null;
		this.frame = 0;
		this.hasTitle = false;
		this.dismissFlag = -1;
		// Kind 5 has no frame, so frameIds needs no row for it and borderPieces stays null; paint
		// skips the frame under the same test.
		if (this.kind != 5) {
			this.borderPieces = new Animation[frameIds[kind].length];
			for (int i = 0; i < this.borderPieces.length; i++) {
				this.borderPieces[i] = Resources.loadAnimation(frameIds[kind][i]);
			}
		}
		Resources.loadAnimation(-1);
		Resources.loadAnimation(-1);
		Resources.loadAnimation(-1);
	}

	Dialog(int x, int y, int mode, int textId) {
		this(x, y, 1, mode, textId, -1);
	}

	Dialog(int x, int y, int mode, int textId, int iconId) {
		this(x, y, 1, mode, textId, iconId);
	}

	/**
	 * Whatever kind it is given, this constructor builds the frame for kind 1.
	 */
	private Dialog(int x, int y, int kind, int mode, int textId, int iconId) {
		this(x, y, 1);
		int width = 4 * Platform.screenWidth() / 5;
		int height = 4 * Platform.screenHeight() / 5 - Platform.softKeyHeight();
		// Subtraction binds tighter than the shift, so this is half the free space: (320-236)>>1 =
		// 42, the same as the base constructor.
		int top = Platform.screenHeight() - height >> 1;
		if (top != -1) {
			this.topY = top;
		}
		this.content = new ScrollMenu();
		this.content.initItems(1, 4, Graphics.HCENTER | Graphics.VCENTER);
		this.content.setStyle(2);
		this.content.setFonts(DCSweet.mainFont, DCSweet.subFont, null);
		int index = 0;
		// When an icon loads it takes item 0, and the text moves to item 1.
		this.icon = Resources.loadAnimation(iconId);
		if (this.icon != null) {
			this.content.setItemAnimation(index, 1, null, this.icon, -1);
			index++;
		}
		this.content.setItem(index, 1, Platform.text(textId), null, -1);
		if (height == -1) {
			int measuredHeight = this.content.measureHeight(width, Platform.screenHeight() / 2);
			this.content.layout(width, measuredHeight, false);
			this.maxHeight = this.content.contentHeight;
		} else {
			this.content.layout(width, height + 20, false);
		}
		this.content.reset();
		reset();
	}

	/**
	 * Builds its frame for kind 2. The title, when given, sits above the box.
	 */
	Dialog(int x, int y, int kind, int mode, String title, String message, int style, int align, boolean flag) {
		this(x, y, 2);
		int width = 4 * Platform.screenWidth() / 5;
		int height = 4 * Platform.screenHeight() / 5 - Platform.softKeyHeight();
		int top = Platform.screenHeight() - height >> 1;
		if (top != -1) {
			this.topY = top;
		}
		this.content = new ScrollMenu();
		this.content.initItems(1, 4, Graphics.HCENTER | Graphics.VCENTER);
		this.content.setStyle(2);
		this.content.setFonts(DCSweet.mainFont, DCSweet.subFont, null);
		int index = 0;
		if (title != null) {
			this.hasTitle = true;
			if (this.hasTitle) {
				// Centres the title line on the top border: for an edge piece 15 high, 15-7=8
				// pixels above topY, then half a font height higher.
				int titleY = this.topY - (this.borderPieces[0].bounds[3] - this.borderPieces[0].bounds[3] / 2) - ScrollMenu.fontHeight(DCSweet.mainFont) / 2;
				this.content.screenY = titleY;
				this.content.screenWidth = Platform.screenWidth();
				this.content.screenHeight = Platform.screenHeight();
				this.content.screenBottomGap = 30;
			}
			this.content.setTitleAnimation(title, null, Graphics.HCENTER);
		}
		this.icon = Resources.loadAnimation(-1);
		if (this.icon != null) {
			this.content.setItemAnimation(index, 1, null, this.icon, -1);
			index++;
		}
		this.content.setItem(index, 1, message, null, -1);
		if (height == -1) {
			int measuredHeight = this.content.measureHeight(width, Platform.screenHeight() / 2);
			this.content.layout(width, measuredHeight, false);
			this.maxHeight = this.content.contentHeight;
		} else {
			this.content.layout(width, height + 20, false);
		}
		this.content.reset();
		reset();
	}

	private void reset() {
		this.frame = 0;
		Resources.loadAnimation(-1);
		Resources.loadAnimation(-1);
		Resources.loadAnimation(-1);
		Resources.loadAnimation(-1);
		Resources.loadAnimation(-1);
	}

	public final void paint(Graphics g) {
		int screenWidth = Platform.screenWidth();
		Platform.screenHeight();
		// Nothing is drawn until progress reaches 5, so the first ticks of opening show nothing.
		if (this.progress < 5) {
			return;
		}
		if (this.kind != 5) {
			// The box grows in twentieths of its full size: at progress 10, a maxWidth of 192
			// gives 96. The top stays at topY, so the box grows downward while staying centred
			// horizontally.
			int boxWidth = Math.min(this.maxWidth, this.maxWidth * Math.abs(this.progress) / 20);
			int boxHeight = Math.min(this.maxHeight, this.maxHeight * Math.abs(this.progress) / 20);
			int left = (screenWidth >> 1) - (boxWidth >> 1);
			int top = this.topY;
			g.setColor(palette[this.kind]);
			g.fillRect(left, top, boxWidth, boxHeight);
			// Clips to the box width so the last tiled top and bottom piece cannot run past the
			// right edge.
			g.setClip(left, 0, boxWidth, Platform.screenHeight());
			for (int x = left; x < left + boxWidth; x += this.borderPieces[0].bounds[2]) {
				this.borderPieces[0].draw(g, x, top);
				this.borderPieces[4].draw(g, x, top + boxHeight);
			}
			g.setClip(0, top, Platform.screenWidth(), boxHeight);
			// The side edges are tiled by the height of piece 2, in the same way the top and
			// bottom are tiled by the width of piece 0.
			for (int y = top; y < top + boxHeight; y += this.borderPieces[2].bounds[3]) {
				this.borderPieces[2].draw(g, left + boxWidth, y);
				this.borderPieces[6].draw(g, left, y);
			}
			// The clip is cleared before the corners are drawn, so they can extend outside the
			// box.
			g.setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());
			this.borderPieces[1].draw(g, left + boxWidth, top);
			this.borderPieces[3].draw(g, left + boxWidth, top + boxHeight);
			this.borderPieces[5].draw(g, left, top + boxHeight);
			this.borderPieces[7].draw(g, left, top);
		}
		if (this.content != null && this.state == 2) {
			int contentY = this.topY - 10;
			this.content.paintAt(g, screenWidth / 2 - this.maxWidth / 2, contentY);
		}
	}

	// state: 0 closed, 1 opening, 2 open, 3 closing
	public final void update(int ms) {
		switch (this.state) {
			case 1:
				// Elapsed milliseconds are added straight to progress, capped at 20. With 8 ms
				// ticks this goes 8, 16, 20, and the third tick opens the dialog.
				this.progress = Math.min(this.progress + ms, 20);
				if (this.progress == 20) {
					setState(2);
				}
			break;
			case 2:
				this.elapsed += ms;
				if (this.content != null) {
					this.content.update(ms);
				}
			break;
			case 3:
				// Closing runs the same scale downward, to 0, where the state becomes closed.
				this.progress = Math.max(this.progress - ms, 0);
				if (this.progress == 0) {
					setState(0);
				}
			break;
		}
	}

	public final void handleKey(int keyCode, int action) {
		if (this.state != 2) {
			return;
		}
		// Only actions 0 and 1 reach the dialog; game action KEY_NUM5 closes it on action 0, and
		// other keys go to the content.
		if (action != 0 && action != 1) {
			return;
		}
		switch (Platform.gameAction(keyCode)) {
			case Canvas.KEY_NUM5:
				if (action == 0) {
					this.close();
				}
			break;
			default:
				if (this.content != null) {
					this.content.handleKey(keyCode, action);
				}
			break;
		}
	}

	/**
	 * Has effect only while open; calls made during opening or after closing are ignored.
	 */
	public final void close() {
		if (this.state == 2) {
			this.setState(3);
		}
	}

	private void setState(int newState) {
		if (newState == 2) {
			// Forces full size, so paint draws the whole box from the first open frame.
			this.progress = 20;
		}
		this.state = newState;
	}

	public final int getState() {
		return this.state;
	}

	/**
	 * Assumes content exists; every public constructor sets it.
	 */
	public final void refresh() {
		this.content.softKeyCodes[0] = 1;
		this.content.reset();
	}

	/**
	 * Leaves the state unchanged, so an open dialog stays invisible until progress is raised to 5
	 * again.
	 */
	public final void resetProgress() {
		this.progress = 0;
	}

	public final void markDismissed() {
		this.dismissFlag = 1;
		if (this.dismissFlag == 0) {
			this.maxHeight += ((Animation) null).bounds[3] / 2;
		}
	}

	private int maxWidth;
	private int maxHeight;
	/**
	 * Fixed top edge of the box, shared by the frame and the content position.
	 */
	private int topY;
	private int state;
	/**
	 * Open amount, from 0 to 20.
	 */
	private int progress;
	private int elapsed;
	private int frame;
	private boolean hasTitle;
	private int kind;
	private int dismissFlag;
	private Animation[] borderPieces;
	private Animation icon;
	private ScrollMenu content;
}

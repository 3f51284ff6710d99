import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite: animations of frames cut from one sheet image. Each frame is { x, y, width, height,
 * originX, originY, time } with the region on the sheet, the point of the frame drawn at the
 * position given to draw, and the time it shows in milliseconds (0 holds it).
 */
public final class Animation {
	short[][][] animations;
	// current frame: originX, originY, width, height
	final short[] bounds = new short[4];
	private Image sheet;
	private int animation;
	private int frame;
	private int time;
	private int loops;
	private boolean finished;

	Animation(Image sheet, short[][][] animations) {
		this.sheet = sheet;
		this.animations = animations;
		setAnimation(0, -1, true);
	}

	/**
	 * Plays animation index loops times, -1 for ever; restart, or another index, starts it from
	 * its first frame.
	 */
	public final void setAnimation(int index, int loops, boolean restart) {
		if (restart || index != this.animation) {
			this.frame = 0;
			this.time = 0;
		}
		this.animation = index;
		this.loops = loops;
		this.finished = false;
		setBounds();
	}

	public final int getAnimation() {
		return this.animation;
	}

	public final boolean isFinished() {
		return this.finished;
	}

	public final void update(int ms) {
		short[][] frames = this.animations[this.animation];
		this.time += ms;
		while (!this.finished && frames[this.frame][6] > 0 && this.time >= frames[this.frame][6]) {
			this.time -= frames[this.frame][6];
			if (++this.frame == frames.length) {
				// A counted play ends on its last frame.
				if (this.loops > 0 && --this.loops == 0) {
					this.finished = true;
					this.frame--;
				} else {
					this.frame = 0;
				}
			}
		}
		setBounds();
	}

	public final void draw(Graphics g, int x, int y) {
		short[] f = this.animations[this.animation][this.frame];
		g.drawRegion(this.sheet, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
	}

	public final void dispose() {
		this.sheet = null;
	}

	private void setBounds() {
		short[] f = this.animations[this.animation][this.frame];
		this.bounds[0] = f[4];
		this.bounds[1] = f[5];
		this.bounds[2] = f[2];
		this.bounds[3] = f[3];
	}
}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads sprites. An id is a pack number in its high 16 bits and a sprite of that pack in its low
 * 16; pack n is the sheet /n.png and the data /n.spr.
 */
public final class Resources {
	/**
	 * The data holds, per sprite in id order, a byte count of animations, per animation a byte
	 * count of frames, and per frame its x and y on the sheet (shorts), its width, height,
	 * originX and originY (bytes) and its time (short). A sprite with no animations leaves its id
	 * unused.
	 */
	static Animation loadAnimation(int id) {
		if (id == -1) {
			return null;
		}
		String pack = "/" + (id >>> 16);
		try {
			DataInputStream in = new DataInputStream(Resources.class.getResourceAsStream(pack + ".spr"));
			try {
				short[][][] animations = null;
				for (int sprite = 0; sprite <= (id & 0xffff); sprite++) {
					animations = new short[in.readByte()][][];
					for (int a = 0; a < animations.length; a++) {
						animations[a] = new short[in.readByte()][];
						for (int f = 0; f < animations[a].length; f++) {
							animations[a][f] = new short[] { in.readShort(), in.readShort(), in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readShort() };
						}
					}
				}
				return new Animation(Image.createImage(pack + ".png"), animations);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("sprite " + id + ": " + e);
		}
	}
}

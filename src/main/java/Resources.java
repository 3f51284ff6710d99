import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads sprites. An id is a pack number in its high 16 bits and a sprite of that pack in its low
 * 16; pack n is the sheet /n.png and the data /n.spr.
 */
public final class Resources {
	// decoded sheets by pack name: the sprites of a pack share one image
	private static final Hashtable sheets = new Hashtable();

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
				Image sheet = (Image) sheets.get(pack);
				if (sheet == null) {
					sheet = Image.createImage(pack + ".png");
					sheets.put(pack, sheet);
				}
				return new Animation(sheet, animations);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("sprite " + id + ": " + e);
		}
	}
}

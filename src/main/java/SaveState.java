/*
 * Keeps one shared save record: 41 ints plus one boolean per Catalog entry. load and save stream
 * these in the same order, the ints first and then the booleans.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveState {
	private int[] nums;
	private boolean[] battlerGround;
	private static SaveState instance = null;

	protected SaveState() {
		this.nums = new int[41];
		for (int i = 0; i < 41; i++)
			this.nums[i] = 0;
		// Sized from Catalog.entries at construction, so the record's length on the stream depends
		// on the catalog size.
		this.battlerGround = new boolean[Catalog.entries.length];
		for (int i = 0; i < Catalog.entries.length; i++)
			this.battlerGround[i] = false;
	}

	/**
	 * Created on first call and reused afterwards.
	 */
	public static SaveState getInstance() {
		if (null == instance)
			instance = new SaveState();
		return instance;
	}

	public final void load(DataInputStream dataInputStream) {
		try {
			for (int i = 0; i < 41; i++)
				nums[i] = dataInputStream.readInt();
			for (int i = 0; i < Catalog.entries.length; i++)
				battlerGround[i] = dataInputStream.readBoolean();
		} catch (Exception e) {
			return;
		}
	}

	public final void save(DataOutputStream dataOutputStream) {
		try {
			for (int i = 0; i < 41; i++)
				dataOutputStream.writeInt(nums[i]);
			for (int i = 0; i < Catalog.entries.length; i++)
				dataOutputStream.writeBoolean(battlerGround[i]);
		} catch (Exception e) {
			return;
		}
	}
}

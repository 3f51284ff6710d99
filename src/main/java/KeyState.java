import java.util.Hashtable;

/**
 * The state of each soft-key code; a code is on while its state is 0.
 */
public final class KeyState {
	private static final Hashtable states = new Hashtable();

	static void clear() {
		states.clear();
	}

	static void setState(int code, int state) {
		states.put(new Integer(code), new Integer(state));
	}

	static boolean isOn(int code) {
		return new Integer(0).equals(states.get(new Integer(code)));
	}
}

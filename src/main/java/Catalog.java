/**
 * The game's grounds; saved progress keeps a flag for each.
 */
public final class Catalog {
	static final String[] entries = { "Meadow", "Forest", "River", "Canyon", "Desert", "Volcano", "Glacier", "Castle" };
}

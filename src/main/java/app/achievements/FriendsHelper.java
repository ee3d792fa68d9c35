/*
 * Provides a static handle entry point that returns immediately without reading or changing its
 * listener or map.
 */
package app.achievements;

import java.util.Map;

public final class FriendsHelper {
	public static void handle(final CellAdapter.CellListener cl, final Map m) {
	}
	
}

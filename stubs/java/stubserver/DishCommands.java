/*
 * Part of the stand-in for the app's backend (stubs/): the dish area's commands.
 * See StubServer for the extension API.
 */
package stubserver;

final class DishCommands {
	private DishCommands() {
	}

	static void register(StubServer s) {
		// Filled in by the dishes issue (t3=d,*, in,8).
	}
}

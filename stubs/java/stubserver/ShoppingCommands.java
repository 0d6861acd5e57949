/*
 * Part of the stand-in for the app's backend (stubs/): the shopping area's commands.
 * See StubServer for the extension API.
 */
package stubserver;

final class ShoppingCommands {
	private ShoppingCommands() {
	}

	static void register(StubServer s) {
		// Filled in by the shopping-list issue (t3=l,*).
	}
}

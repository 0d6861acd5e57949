/*
 * Part of the stand-in for the app's backend (stubs/): the home area's commands.
 * See StubServer for the extension API.
 */
package stubserver;

final class HomeCommands {
	private HomeCommands() {
	}

	static void register(StubServer s) {
		// Filled in by the home-screen issue (t3=h,7; dish flag toggles used from Home).
	}
}

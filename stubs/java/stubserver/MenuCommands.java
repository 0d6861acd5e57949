/*
 * Part of the stand-in for the app's backend (stubs/): the menu area's commands.
 * See StubServer for the extension API.
 */
package stubserver;

final class MenuCommands {
	private MenuCommands() {
	}

	static void register(StubServer s) {
		// Filled in by the weekly-menu issue (t3=m,*, menu generation and the c,14 upload).
	}
}

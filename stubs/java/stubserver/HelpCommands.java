/*
 * Part of the stand-in for the app's backend (stubs/): the help area's commands.
 * See StubServer for the extension API.
 */
package stubserver;

final class HelpCommands {
	private HelpCommands() {
	}

	static void register(StubServer s) {
		// Filled in by the help issue (help-screen commands, if any).
	}
}

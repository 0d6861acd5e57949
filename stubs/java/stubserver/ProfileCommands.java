/*
 * Part of the stand-in for the app's backend (stubs/): the profile area's commands.
 * See StubServer for the extension API.
 */
package stubserver;

final class ProfileCommands {
	private ProfileCommands() {
	}

	static void register(StubServer s) {
		// Filled in by the profile issue (t3=u,4/5/9/11/15/16/20/21/26, c,12, c,13, s,4/5/6).
	}
}

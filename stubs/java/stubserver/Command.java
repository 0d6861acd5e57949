/*
 * Part of the stand-in for the app's backend (stubs/): one command of the server.
 * See StubServer for how an area registers its commands.
 */
package stubserver;

/**
 * One server command (a "t3=X,N" of /api, or a path). It gets the request and returns the reply:
 * a JSONObject or JSONArray (sent as HTTP 200 application/json; charset UTF-8), a {@link Reply}
 * (any status, content type and bytes), or null (HTTP 404).
 * Commands run one at a time under the lock of the server's {@link Store}.
 */
public interface Command {
	Object handle(Request request) throws Exception;
}

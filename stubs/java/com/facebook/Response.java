// Stand-in for the Facebook SDK 3 Response (com.facebook.Response): handed to request callbacks; the
// callers read nothing from it.
package com.facebook;

public class Response {

	Response() {
	}
}

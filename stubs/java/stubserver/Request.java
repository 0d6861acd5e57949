/*
 * Part of the stand-in for the app's backend (stubs/): one HTTP request with its parameters merged
 * from the query string and the body (form-urlencoded or multipart/form-data).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Request {
	public final String method;
	/** Path without the query, e.g. "/api" or "/subscribe/1". */
	public final String path;
	/** The query as sent (still encoded), or "". */
	public final String rawQuery;
	/** Header names in lower case; first value only. */
	public final Map<String, String> headers;
	/** The body as received. */
	public final byte[] body;
	private final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	public Request(String method, String path, String rawQuery, Map<String, String> headers, byte[] body) {
		this.method = method;
		this.path = path;
		this.rawQuery = rawQuery == null ? "" : rawQuery;
		this.headers = headers;
		this.body = body == null ? new byte[0] : body;
		parseForm(this.rawQuery);
		String type = headers.get("content-type");
		if (type == null)
			type = "";
		String lower = type.toLowerCase();
		if (lower.startsWith("multipart/form-data"))
			parseMultipart(type);
		else if (this.body.length > 0 && (lower.startsWith("application/x-www-form-urlencoded") || type.isEmpty()))
			parseForm(new String(this.body, Reply.UTF8));
	}

	/** First value of a parameter (query or body), or null. */
	public String param(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** First value, or def when absent. */
	public String param(String name, String def) {
		String value = param(name);
		return value == null ? def : value;
	}

	/** First value trimmed, "" when absent. */
	public String text(String name) {
		String value = param(name);
		return value == null ? "" : value.trim();
	}

	/** All values of a repeated parameter in order (e.g. "ingredient[]"); empty when absent. */
	public List<String> params(String name) {
		List<String> values = params.get(name);
		return values == null ? Collections.<String>emptyList() : Collections.unmodifiableList(values);
	}

	public boolean has(String name) {
		return params.containsKey(name);
	}

	/** Every parameter, in the order first seen. */
	public Map<String, List<String>> paramMap() {
		return Collections.unmodifiableMap(params);
	}

	/** Bytes of an uploaded file part (multipart), or null. */
	public byte[] file(String name) {
		return files.get(name);
	}

	/** The "t3" command ("u,2"), or null. */
	public String command() {
		String t3 = param("t3");
		return t3 == null ? null : t3.trim();
	}

	private void add(String name, String value) {
		List<String> values = params.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			params.put(name, values);
		}
		values.add(value);
	}

	private void parseForm(String text) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			if (eq < 0)
				add(decode(pair), "");
			else
				add(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
	}

	/**
	 * Lenient form decoding: '+' is a space, a valid %XX a byte, anything else is kept as written
	 * (the app puts some values in the query without encoding them; a raw byte of the request line
	 * arrives as a char below 0x100). The bytes are read as UTF-8, else as ISO-8859-1.
	 */
	static String decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < text.length() && hex(text.charAt(i + 1)) >= 0
					&& hex(text.charAt(i + 2)) >= 0) {
				out.write(hex(text.charAt(i + 1)) * 16 + hex(text.charAt(i + 2)));
				i += 2;
			} else if (c < 0x100) {
				out.write(c);
			} else {
				int end = Character.isHighSurrogate(c) && i + 1 < text.length() ? i + 2 : i + 1;
				byte[] bytes = text.substring(i, end).getBytes(Reply.UTF8);
				out.write(bytes, 0, bytes.length);
				i = end - 1;
			}
		}
		byte[] bytes = out.toByteArray();
		try {
			return Reply.UTF8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString();
		} catch (java.nio.charset.CharacterCodingException e) {
			return new String(bytes, Charset.forName("ISO-8859-1"));
		}
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	private void parseMultipart(String contentType) {
		String boundary = null;
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				boundary = part.substring(9).trim();
				if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
					boundary = boundary.substring(1, boundary.length() - 1);
			}
		}
		if (boundary == null)
			return;
		byte[] delimiter = ("--" + boundary).getBytes(Reply.UTF8);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start = skipLine(start);
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(Reply.UTF8), start);
			if (headerEnd < 0)
				break;
			String partHeaders = new String(body, start, headerEnd - start, Reply.UTF8);
			int contentStart = headerEnd + 4;
			int next = indexOf(body, delimiter, contentStart);
			if (next < 0)
				break;
			int contentEnd = next;
			if (contentEnd >= 2 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n')
				contentEnd -= 2;
			byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
			System.arraycopy(body, contentStart, content, 0, content.length);
			String name = null;
			String fileName = null;
			for (String line : partHeaders.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) {
					name = attribute(line, "name");
					fileName = attribute(line, "filename");
				}
			}
			if (name != null) {
				if (fileName != null)
					files.put(name, content);
				else
					add(name, new String(content, Reply.UTF8));
			}
			pos = next;
		}
	}

	private int skipLine(int pos) {
		while (pos < body.length && body[pos] != '\n')
			pos++;
		return pos + 1;
	}

	private static String attribute(String line, String key) {
		for (String piece : line.split(";")) {
			piece = piece.trim();
			int eq = piece.indexOf('=');
			if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(key)) {
				String value = piece.substring(eq + 1).trim();
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1)
					value = value.substring(1, value.length() - 1);
				return value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	@Override
	public String toString() {
		return method + " " + path + (rawQuery.isEmpty() ? "" : "?" + rawQuery);
	}
}

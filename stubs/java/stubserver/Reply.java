/*
 * Part of the stand-in for the app's backend (stubs/): a reply with status, content type and body.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Reply {
	static final Charset UTF8 = Charset.forName("UTF-8");
	public static final String JSON_TYPE = "application/json; charset=UTF-8";

	public final int status;
	public final String contentType;
	public final byte[] body;

	public Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body == null ? new byte[0] : body;
	}

	public static Reply json(JSONObject json) {
		return json(200, json.toString());
	}

	public static Reply json(JSONArray json) {
		return json(200, json.toString());
	}

	public static Reply json(int status, String jsonText) {
		return new Reply(status, JSON_TYPE, jsonText.getBytes(UTF8));
	}

	public static Reply html(String html) {
		return new Reply(200, "text/html; charset=UTF-8", html.getBytes(UTF8));
	}

	/** An error with a JSON body {"error": message} (the app's AQuery gives its handler null for it). */
	public static Reply error(int status, String message) {
		return json(status, StubServer.obj("error", message).toString());
	}

	/** Image bytes; the type is taken from the bytes' signature (PNG, GIF, else JPEG). */
	public static Reply image(byte[] bytes) {
		String type = "image/jpeg";
		if (bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P')
			type = "image/png";
		else if (bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I')
			type = "image/gif";
		return new Reply(200, type, bytes);
	}

	/** A solid-colour RGB PNG of the given size. */
	public static byte[] png(int rgb, int width, int height) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < height; y++) {
				raw.write(0);
				for (int x = 0; x < width; x++) {
					raw.write(rgb >> 16 & 0xff);
					raw.write(rgb >> 8 & 0xff);
					raw.write(rgb & 0xff);
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw.toByteArray());
			deflater.finish();
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!deflater.finished())
				packed.write(buf, 0, deflater.deflate(buf));
			deflater.end();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(width);
			h.writeInt(height);
			h.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(data, "IHDR", header.toByteArray());
			chunk(data, "IDAT", packed.toByteArray());
			chunk(data, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] content) throws IOException {
		byte[] name = type.getBytes(UTF8);
		out.writeInt(content.length);
		out.write(name);
		out.write(content);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(content);
		out.writeInt((int) crc.getValue());
	}
}

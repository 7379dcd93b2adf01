/*
 * Replacement back end written for this project (stubs/server): the app's own server can't be had,
 * so this small program stands in for it on this machine. Not the product's server code.
 *
 * Reads a POST body: multipart/form-data (fields and files) or a url-encoded form. loopj's client
 * may send two Content-Type headers (its own "multipart/form-data" and the entity's, with the
 * boundary), so the boundary is looked for in every header and, failing that, in the body itself.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

final class Multipart {

	private Multipart() {
	}

	static void parse(List<String> contentTypes, byte[] body, Req into) {
		String boundary = null;
		boolean urlEncoded = false;
		for (String ct : contentTypes) {
			if (ct == null) continue;
			String lower = ct.toLowerCase(Locale.ROOT);
			if (lower.startsWith("application/x-www-form-urlencoded")) urlEncoded = true;
			int i = lower.indexOf("boundary=");
			if (i >= 0 && boundary == null) {
				String b = ct.substring(i + "boundary=".length());
				int semi = b.indexOf(';');
				if (semi >= 0) b = b.substring(0, semi);
				boundary = b.trim().replace("\"", "");
			}
		}
		if (boundary == null && body.length > 2 && body[0] == '-' && body[1] == '-') {
			int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			if (eol > 2) boundary = new String(body, 2, eol - 2, StandardCharsets.ISO_8859_1);
		}
		if (boundary == null) {
			if (urlEncoded || body.length > 0) Req.parseQuery(new String(body, StandardCharsets.UTF_8), into.params);
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			start = skipEol(body, start);
			int next = indexOf(body, delimiter, start);
			if (next < 0) break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
			readPart(body, start, end, into);
			pos = next;
		}
	}

	private static void readPart(byte[] body, int start, int end, Req into) {
		int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		if (headersEnd < 0 || headersEnd > end) return;
		String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
		String name = null, filename = null, contentType = null;
		for (String line : headers.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) continue;
			String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = line.substring(colon + 1).trim();
			if (key.equals("content-disposition")) {
				name = attribute(value, "name");
				filename = attribute(value, "filename");
			} else if (key.equals("content-type")) {
				contentType = value;
			}
		}
		if (name == null) return;
		int dataStart = headersEnd + 4;
		byte[] data = new byte[Math.max(0, end - dataStart)];
		System.arraycopy(body, dataStart, data, 0, data.length);
		if (filename != null) {
			into.files.put(name, new Req.Part(name, filename, contentType, data));
		} else {
			into.params.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
		}
	}

	private static String attribute(String header, String attr) {
		for (String piece : header.split(";")) {
			String p = piece.trim();
			if (p.toLowerCase(Locale.ROOT).startsWith(attr + "=")) {
				String v = p.substring(attr.length() + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	private static int skipEol(byte[] b, int i) {
		if (i < b.length && b[i] == '\r') i++;
		if (i < b.length && b[i] == '\n') i++;
		return i;
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}
}

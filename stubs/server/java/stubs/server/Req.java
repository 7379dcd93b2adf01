/*
 * Replacement back end written for this project (stubs/server): the app's own server can't be had,
 * so this small program stands in for it on this machine. Not the product's server code.
 *
 * One request as the endpoints see it: host, path, the query's parameters and, for POSTs, the form
 * fields and files.
 */
package stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {

	/** A failed request: the HTTP status and a message sent back as {"error": message}. */
	static final class ApiError extends RuntimeException {
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static final class Part {
		final String name, filename, contentType;
		final byte[] bytes;

		Part(String name, String filename, String contentType, byte[] bytes) {
			this.name = name;
			this.filename = filename;
			this.contentType = contentType;
			this.bytes = bytes;
		}

		String text() {
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	final String method, host, path;
	final Map<String, String> params = new LinkedHashMap<>();
	final Map<String, Part> files = new LinkedHashMap<>();
	/** The query string as it came, for endpoints that read repeated parameters (static maps). */
	final String rawQuery;

	Req(String method, String host, String path, String rawQuery) {
		this.method = method;
		this.host = host;
		this.path = path;
		this.rawQuery = rawQuery;
		parseQuery(rawQuery, params);
	}

	static void parseQuery(String q, Map<String, String> into) {
		if (q == null || q.isEmpty()) return;
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.putIfAbsent(decode(k), decode(v));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * A parameter, or null when it is missing. RestJsonCall leaves a ":name:" placeholder in the URL
	 * when it had no value for it; that counts as missing.
	 */
	String s(String name) {
		String v = params.get(name);
		if (v == null) return null;
		if (v.length() > 2 && v.startsWith(":") && v.endsWith(":") && v.indexOf(' ') < 0) return null;
		return v;
	}

	String s(String name, String def) {
		String v = s(name);
		return v == null ? def : v;
	}

	String required(String name) {
		String v = s(name);
		if (v == null) throw new ApiError(400, "missing parameter " + name);
		return v;
	}

	int i(String name) {
		String v = required(name).trim();
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(v);
			} catch (NumberFormatException e2) {
				throw new ApiError(400, "bad number " + name + "=" + v);
			}
		}
	}

	int i(String name, int def) {
		return s(name) == null || s(name).trim().isEmpty() ? def : i(name);
	}

	long l(String name) {
		String v = required(name).trim();
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(v);
			} catch (NumberFormatException e2) {
				throw new ApiError(400, "bad number " + name + "=" + v);
			}
		}
	}

	double d(String name) {
		String v = required(name).trim();
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			throw new ApiError(400, "bad number " + name + "=" + v);
		}
	}

	double d(String name, double def) {
		return s(name) == null || s(name).trim().isEmpty() ? def : d(name);
	}

	boolean b(String name) {
		String v = required(name).trim();
		return v.equalsIgnoreCase("true") || v.equals("1");
	}
}

/*
 * Part of a plain stand-in for the service's server (not the real one): reads the
 * multipart/form-data body of the voice upload into its named parts.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class Multipart {
	private Multipart() {
	}

	/** The parts by field name (text fields and files alike as bytes), or null when the body is not a form. */
	static Map<String, byte[]> parse(String contentType, byte[] body) {
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
			return null;
		}
		String boundary = null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				boundary = p.substring(9).replace("\"", "");
			}
		}
		if (boundary == null || boundary.isEmpty()) {
			return null;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = { '\r', '\n', '\r', '\n' };
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			int next = indexOf(body, delim, start);
			if (next < 0) {
				return null;
			}
			int headEnd = indexOf(body, crlf2, start);
			if (headEnd < 0 || headEnd > next) {
				return null;
			}
			String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataEnd = next - 2; // the CRLF before the next delimiter
			String name = dispositionParam(headers, "name");
			if (name != null && dataEnd >= headEnd + 4) {
				parts.put(name, Arrays.copyOfRange(body, headEnd + 4, dataEnd));
			}
			pos = next;
		}
		return parts;
	}

	private static String dispositionParam(String headers, String param) {
		for (String line : headers.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-disposition:")) {
				for (String p : line.split(";")) {
					p = p.trim();
					if (p.startsWith(param + "=")) {
						return p.substring(param.length() + 1).replace("\"", "");
					}
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}

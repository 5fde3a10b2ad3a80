/*
 * Models one SIP message. parse splits raw text at the first blank line into a header block and a
 * body, reads the start line as either a request or a status line, joins folded lines and expands
 * compact header names. toString rebuilds the wire form with a freshly computed Content-Length.
 * Headers stay in an ordered list of name/value pairs, and lookups match names case-insensitively.
 * Static helpers pull parameters, URIs, users and hosts out of header values.
 */
package quarivia;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses and builds one SIP message: start line, headers in order, body.
 */
public class SipMessage {
	public String method = "";
	public String uri = "";
	/**
	 * Zero marks a request, and both isRequest and toString rely on it.
	 */
	public int code = 0;
	public String reason = "";
	public List<String[]> headers = new ArrayList<String[]>();
	public String body = "";

	/**
	 * Maps single-letter compact header names to full names; longName matches them
	 * case-insensitively.
	 */
	static final String[][] COMPACT = {{"v", "Via"}, {"f", "From"}, {"t", "To"}, {"i", "Call-ID"}, {"m", "Contact"},
		{"l", "Content-Length"}, {"c", "Content-Type"}, {"k", "Supported"}, {"o", "Event"}, {"r", "Refer-To"}};

	public static SipMessage request(String method, String uri) {
		SipMessage m = new SipMessage();
		m.method = method;
		m.uri = uri;
		return m;
	}

	/**
	 * Returns null when the text is not a SIP message.
	 */
	public static SipMessage parse(String text) {
		// skip is the separator's length. The code tries a CRLF blank line first, then a bare LF
		// one, and otherwise treats all the text as headers with an empty body.
		int end = text.indexOf("\r\n\r\n");
		int skip = 4;
		if (end < 0) {
			end = text.indexOf("\n\n");
			skip = 2;
		}
		if (end < 0) {
			end = text.length();
			skip = 0;
		}
		String[] lines = text.substring(0, end).split("\r?\n");
		String[] first = lines[0].split(" ", 3);
		// A start line needs three space-separated parts; the third part keeps any further spaces,
		// as in a reason phrase.
		if (first.length < 3) {
			return null;
		}
		SipMessage m = new SipMessage();
		if (first[0].startsWith("SIP/")) {
			// A non-numeric status code throws NumberFormatException here instead of returning
			// null.
			m.code = Integer.parseInt(first[1]);
			m.reason = first[2];
		} else if (first[2].startsWith("SIP/")) {
			m.method = first[0];
			m.uri = first[1];
		} else {
			return null;
		}
		for (int i = 1; i < lines.length; i++) {
			String l = lines[i];
			// A continuation line is joined to the previous header's value with one space, so
			// "Subject: a" followed by "\tb" becomes "a b".
			if ((l.startsWith(" ") || l.startsWith("\t")) && !m.headers.isEmpty()) {
				String[] h = m.headers.get(m.headers.size() - 1);
				h[1] = h[1] + " " + l.trim();
				continue;
			}
			int c = l.indexOf(':');
			// A line with no colon, or one starting with a colon, is dropped.
			if (c > 0) {
				m.headers.add(new String[] {longName(l.substring(0, c).trim()), l.substring(c + 1).trim()});
			}
		}
		m.body = text.substring(Math.min(text.length(), end + skip));
		return m;
	}

	static String longName(String name) {
		for (String[] c : COMPACT) {
			if (c[0].equalsIgnoreCase(name)) {
				return c[1];
			}
		}
		return name;
	}

	public boolean isRequest() {
		return code == 0;
	}

	public String get(String name) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				return h[1];
			}
		}
		return "";
	}

	public List<String> getAll(String name) {
		List<String> r = new ArrayList<String>();
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				// Splits on commas that are outside double quotes and outside angle brackets, so
				// "\"Doe, J\" <sip:a@h>, <sip:c@h>" gives two values.
				for (String v : h[1].split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)(?![^<]*>)")) {
					r.add(v.trim());
				}
			}
		}
		return r;
	}

	public SipMessage add(String name, String value) {
		headers.add(new String[] {name, value});
		return this;
	}

	/**
	 * Replaces the first header of that name, or adds it.
	 */
	public SipMessage set(String name, String value) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				h[1] = value;
				return this;
			}
		}
		return add(name, value);
	}

	public void remove(String name) {
		headers.removeIf(h -> h[0].equalsIgnoreCase(name));
	}

	/**
	 * A header parameter such as tag or branch; "" when absent.
	 */
	public static String param(String value, String name) {
		for (String p : value.split(";")) {
			int e = p.indexOf('=');
			if (e > 0 && p.substring(0, e).trim().equalsIgnoreCase(name)) {
				// Quotes are removed from the value, so tag="x" yields x.
				return p.substring(e + 1).trim().replace("\"", "");
			}
		}
		return "";
	}

	/**
	 * The URI inside a name-addr header value, without angle brackets or parameters after them.
	 */
	public static String uriOf(String value) {
		int a = value.indexOf('<');
		if (a >= 0) {
			return value.substring(a + 1, value.indexOf('>', a));
		}
		int s = value.indexOf(';');
		return (s > 0 ? value.substring(0, s) : value).trim();
	}

	/**
	 * The display name of a From/To value, "" when none.
	 */
	public static String displayOf(String value) {
		int a = value.indexOf('<');
		return a > 0 ? value.substring(0, a).trim().replace("\"", "") : "";
	}

	public static String userOf(String uri) {
		String u = uri.replaceFirst("^sips?:", "");
		int at = u.indexOf('@');
		// Without '@', any port or parameters are cut off: "sip:h:5070;lr" gives "h".
		return at >= 0 ? u.substring(0, at) : u.replaceFirst("[:;].*$", "");
	}

	/**
	 * host:port of a URI; the port defaults to 5060.
	 */
	public static String hostOf(String uri) {
		String u = uri.replaceFirst("^sips?:", "");
		// When there is no '@', indexOf returns -1 and the substring starts at 0. For example,
		// "sips:bob@h;transport=tcp" gives "h:5060".
		u = u.substring(u.indexOf('@') + 1).replaceFirst("[;?>].*$", "");
		return u.contains(":") ? u : u + ":5060";
	}

	public String tag(String header) {
		return param(get(header), "tag");
	}

	public int cseq() {
		// The number before the method is read, so "42 INVITE" gives 42.
		return Integer.parseInt(get("CSeq").split(" ")[0].trim());
	}

	public String cseqMethod() {
		String[] c = get("CSeq").trim().split("\\s+");
		return c.length > 1 ? c[1] : "";
	}

	public String branch() {
		return param(get("Via"), "branch");
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(isRequest() ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + code + " " + reason).append("\r\n");
		for (String[] h : headers) {
			// Any stored Content-Length is skipped, because it is rebuilt below from the UTF-8
			// byte count; a body "é" counts as 2.
			if (!h[0].equalsIgnoreCase("Content-Length")) {
				b.append(h[0]).append(": ").append(h[1]).append("\r\n");
			}
		}
		b.append("Content-Length: ").append(body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
		return b.toString();
	}
}

/*
 * Part of the web API stand-in (stubs/api), which replaces the app's server that can't be had.
 * A minimal JSON reader/writer, since the JDK has none: objects become LinkedHashMap, arrays
 * ArrayList, numbers Long (integral) or Double, plus String, Boolean and null.
 */
package nl.obbetix.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** Parses one JSON value; throws IllegalArgumentException on bad input. */
	public static Object parse(String text) {
		Json p = new Json(text);
		p.skip();
		Object v = p.value();
		p.skip();
		if (p.i != p.s.length()) {
			throw p.fail("trailing text");
		}
		return v;
	}

	/** Writes a value made of Map, Collection, String, Number, Boolean and null. */
	public static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private Object value() {
		if (i >= s.length()) {
			throw fail("unexpected end");
		}
		char c = s.charAt(i);
		switch (c) {
			case '{':
				return object();
			case '[':
				return array();
			case '"':
				return string();
			case 't':
				return word("true", Boolean.TRUE);
			case 'f':
				return word("false", Boolean.FALSE);
			case 'n':
				return word("null", null);
			default:
				if (c == '-' || (c >= '0' && c <= '9')) {
					return number();
				}
				throw fail("unexpected '" + c + "'");
		}
	}

	private Map<String, Object> object() {
		Map<String, Object> map = new LinkedHashMap<>();
		i++;
		skip();
		if (peek() == '}') {
			i++;
			return map;
		}
		while (true) {
			skip();
			if (peek() != '"') {
				throw fail("expected a key");
			}
			String key = string();
			skip();
			expect(':');
			skip();
			map.put(key, value());
			skip();
			char c = next();
			if (c == '}') {
				return map;
			}
			if (c != ',') {
				throw fail("expected ',' or '}'");
			}
		}
	}

	private List<Object> array() {
		List<Object> list = new ArrayList<>();
		i++;
		skip();
		if (peek() == ']') {
			i++;
			return list;
		}
		while (true) {
			skip();
			list.add(value());
			skip();
			char c = next();
			if (c == ']') {
				return list;
			}
			if (c != ',') {
				throw fail("expected ',' or ']'");
			}
		}
	}

	private String string() {
		i++;
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = next();
			if (c == '"') {
				return sb.toString();
			}
			// Raw control characters such as a newline or tab are kept as they are, although the
			// JSON standard allows them in a string only when escaped.
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = next();
			// Any escape letter other than b, f, n, r, t or u is kept as the letter itself. This
			// covers the \", \\ and \/ escapes of the JSON standard, but it also accepts letters
			// that the standard rejects, such as \x, which gives x.
			switch (e) {
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (i + 4 > s.length()) {
						throw fail("bad \\u escape");
					}
					sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default: sb.append(e);
			}
		}
	}

	private Number number() {
		int start = i;
		if (peek() == '-') {
			i++;
		}
		boolean integral = true;
		// Digits and the characters . e E + - are taken in any order, and the text is then left to
		// Long or Double parsing. So forms the JSON standard forbids are still read, such as 01 as
		// 1 or 1. as 1.0, and only text that parsing rejects fails.
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				i++;
			} else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
				integral = false;
				i++;
			} else {
				break;
			}
		}
		String n = s.substring(start, i);
		try {
			if (integral) {
				try {
					return Long.parseLong(n);
				} catch (NumberFormatException tooBig) {
					return Double.parseDouble(n);
				}
			}
			return Double.parseDouble(n);
		} catch (NumberFormatException e) {
			throw fail("bad number " + n);
		}
	}

	private Object word(String w, Object v) {
		if (!s.startsWith(w, i)) {
			throw fail("unexpected word");
		}
		i += w.length();
		return v;
	}

	private void skip() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private char peek() {
		return i < s.length() ? s.charAt(i) : '\0';
	}

	private char next() {
		if (i >= s.length()) {
			throw fail("unexpected end");
		}
		return s.charAt(i++);
	}

	private void expect(char c) {
		if (next() != c) {
			throw fail("expected '" + c + "'");
		}
	}

	private IllegalArgumentException fail(String why) {
		return new IllegalArgumentException("JSON: " + why + " at " + i);
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else if (v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				sb.append("null");
			} else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				sb.append((long) d).append(".0");
			} else {
				sb.append(d);
			}
		} else if (v instanceof Number) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append('}');
		} else if (v instanceof Iterable) {
			sb.append('[');
			Iterator<?> it = ((Iterable<?>) v).iterator();
			while (it.hasNext()) {
				write(sb, it.next());
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append(']');
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String str) {
		sb.append('"');
		for (int k = 0; k < str.length(); k++) {
			char c = str.charAt(k);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		sb.append('"');
	}
}

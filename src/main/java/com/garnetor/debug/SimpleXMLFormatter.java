package com.garnetor.debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Indents XML text for people to read. Each element goes on its own
 * line, indented by its depth. An element whose content is only text
 * stays on one line, and an element mixing text with other nodes is
 * kept as it is on one line, so no text content changes; only
 * whitespace between tags is dropped. Text that cannot be read as
 * XML is returned unchanged.
 */
public class SimpleXMLFormatter {

	private static final String INDENT = "  ";

	private static final int TEXT = 0, START = 1, END = 2, EMPTY = 3, OTHER = 4;

	/** One piece of the input: a tag, a text run, a comment, a CDATA section, etc. */
	private static class Token {
		int type, start, end;
		String name;
	}

	/** An element, or a single token that is not an element. */
	private static class Item {
		Token first, last;
		List children;
	}

	private SimpleXMLFormatter() {}

	public static String format(String xml) {
		if (xml == null)
			return null;
		try {
			List tokens = tokenize(xml);
			if (tokens == null)
				return xml;
			List items = new ArrayList();
			int[] pos = { 0 };
			while (pos[0] < tokens.size()) {
				Item item = build(tokens, pos);
				if (item == null)
					return xml;
				items.add(item);
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < items.size(); i++)
				write(xml, (Item)items.get(i), 0, sb);
			return sb.toString();
		} catch (RuntimeException e) {
			return xml;
		} catch (StackOverflowError e) {
			return xml;
		}
	}

	/** Splits the text into tokens, or returns null if it is not XML. */
	private static List tokenize(String s) {
		List tokens = new ArrayList();
		int i = 0, n = s.length();
		while (i < n) {
			Token t = new Token();
			t.start = i;
			if (s.charAt(i) != '<') {
				t.type = TEXT;
				int j = s.indexOf('<', i);
				i = j < 0 ? n : j;
			} else if (s.startsWith("<!--", i)) {
				t.type = OTHER;
				i = after(s, "-->", i + 4);
			} else if (s.startsWith("<![CDATA[", i)) {
				t.type = TEXT;
				i = after(s, "]]>", i + 9);
			} else if (s.startsWith("<?", i)) {
				t.type = OTHER;
				i = after(s, "?>", i + 2);
			} else if (s.startsWith("<!", i)) {
				// a declaration such as DOCTYPE, which may hold [...]
				t.type = OTHER;
				i = tagEnd(s, i + 2, true);
			} else {
				boolean end = s.startsWith("</", i);
				int j = i + (end ? 2 : 1);
				int k = j;
				while (k < n && " \t\r\n/>".indexOf(s.charAt(k)) < 0)
					k++;
				if (k == j || !isNameStart(s.charAt(j)))
					return null;
				t.name = s.substring(j, k);
				i = tagEnd(s, k, false);
				if (i > 0)
					t.type = end ? END : s.charAt(i - 2) == '/' ? EMPTY : START;
			}
			if (i < 0)
				return null;
			t.end = i;
			tokens.add(t);
		}
		return tokens;
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_' || c == ':';
	}

	/** Position just after the first occurrence of end at or after from, or -1. */
	private static int after(String s, String end, int from) {
		int j = s.indexOf(end, from);
		return j < 0 ? -1 : j + end.length();
	}

	/** Position just after the '>' closing a tag, skipping quoted values (and [...] if brackets), or -1. */
	private static int tagEnd(String s, int i, boolean brackets) {
		char quote = 0;
		int depth = 0;
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (brackets && c == '[') {
				depth++;
			} else if (brackets && c == ']') {
				depth--;
			} else if (c == '<' && !brackets) {
				return -1;
			} else if (c == '>' && depth <= 0) {
				return i + 1;
			}
		}
		return -1;
	}

	/** Builds the item starting at pos[0], or returns null if the tags do not match. */
	private static Item build(List tokens, int[] pos) {
		Item item = new Item();
		item.first = item.last = (Token)tokens.get(pos[0]++);
		if (item.first.type == END)
			return null;
		if (item.first.type != START)
			return item;
		item.children = new ArrayList();
		while (pos[0] < tokens.size()) {
			Token t = (Token)tokens.get(pos[0]);
			if (t.type == END) {
				pos[0]++;
				if (!t.name.equals(item.first.name))
					return null;
				item.last = t;
				return item;
			}
			Item child = build(tokens, pos);
			if (child == null)
				return null;
			item.children.add(child);
		}
		return null;
	}

	private static void write(String s, Item item, int depth, StringBuffer sb) {
		String text = s.substring(item.first.start, item.last.end);
		if (item.children == null) {
			// whitespace between tags is dropped
			if (item.first.type == TEXT && text.trim().length() == 0)
				return;
			line(text, depth, sb);
			return;
		}
		boolean hasText = false, onlyText = true;
		for (int i = 0; i < item.children.size(); i++) {
			Item c = (Item)item.children.get(i);
			if (c.first.type != TEXT)
				onlyText = false;
			else if (s.substring(c.first.start, c.first.end).trim().length() > 0)
				hasText = true;
		}
		if (onlyText || hasText) {
			// no children, only text, or text mixed with elements: kept as it is
			line(text, depth, sb);
			return;
		}
		line(s.substring(item.first.start, item.first.end), depth, sb);
		for (int i = 0; i < item.children.size(); i++)
			write(s, (Item)item.children.get(i), depth + 1, sb);
		line(s.substring(item.last.start, item.last.end), depth, sb);
	}

	private static void line(String text, int depth, StringBuffer sb) {
		if (sb.length() > 0)
			sb.append('\n');
		for (int i = 0; i < depth; i++)
			sb.append(INDENT);
		sb.append(text);
	}
}

/*
 * Part of the stand-in for the other app's script service (see ScriptService and the README): turns
 * a T-SQL batch of the app into statements that H2 takes. "@@rowcount" is left for the service,
 * which knows the previous statement's update count.
 */
package com.fs.jtds;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TSqlBridge {
	private static final Pattern DROP_TEMP = Pattern.compile("(?is)if\\s+object_id\\s*\\(\\s*'tempdb\\.\\.#(\\w+)'\\s*\\)"
			+ "\\s+is\\s+not\\s+null\\s+begin\\s+drop\\s+table\\s+#\\w+\\s+end");
	private static final Pattern INTO_TEMP = Pattern.compile("(?i)\\s+into\\s+#(\\w+)");
	private static final Pattern WITH = Pattern.compile("(?is)\\bwith\\s+(\\w+)\\s+as\\s*\\(\\s*select\\s+");
	private static final Pattern STR = Pattern.compile("(?i)\\bstr\\s*\\(");

	private TSqlBridge() {
	}

	static List<String> rewrite(String batch) {
		List<String> statements = new ArrayList<String>();
		for (String part : split(DROP_TEMP.matcher(batch).replaceAll("drop table if exists $1"))) {
			String s = part.trim();
			if (s.isEmpty())
				continue;
			Matcher into = INTO_TEMP.matcher(s);
			if (into.find())
				s = "create local temporary table " + into.group(1) + " as " + s.substring(0, into.start()) + s.substring(into.end());
			s = lpad(withColumns(s.replaceAll("#(\\w+)", "$1")));
			// update t set ... from t where (...) select ...: H2 wants the update without "from t"
			// and the select as a statement of its own
			int from = topLevel(s, "from", 0), where = topLevel(s, "where", 0);
			int select = where < 0 ? -1 : topLevel(s, "select", where);
			if (s.regionMatches(true, 0, "update ", 0, 7) && from > 0 && where > from && select > where
					&& s.substring(from + 4, where).trim().equalsIgnoreCase(s.substring(7).trim().split("\\s+")[0])) {
				statements.add(s.substring(0, from) + s.substring(where, select));
				statements.add(s.substring(select));
			} else
				statements.add(s);
		}
		return statements;
	}

	/** with x as (select a as p, b as q ...: H2 wants with recursive x(p, q) as (... */
	private static String withColumns(String s) {
		Matcher m = WITH.matcher(s);
		if (!m.find())
			return s;
		List<String> names = new ArrayList<String>();
		for (String item : s.substring(m.end(), topLevel(s, "from", m.end())).split(",")) {
			String[] words = item.trim().split("[\\s.]+");
			names.add(words[words.length - 1]);
		}
		return s.substring(0, m.start()) + "with recursive " + m.group(1) + "(" + String.join(", ", names) + ") as (select "
				+ s.substring(m.end());
	}

	/** str(e, n) is lpad(e, n); str(e) is lpad(e, 10). */
	private static String lpad(String s) {
		StringBuilder b = new StringBuilder();
		Matcher m = STR.matcher(s);
		int last = 0;
		while (m.find(last)) {
			int close = m.end(), depth = 1;
			for (; depth > 0; close++)
				depth += s.charAt(close) == '(' ? 1 : s.charAt(close) == ')' ? -1 : 0;
			String args = s.substring(m.end(), close - 1);
			b.append(s, last, m.start()).append("lpad(").append(args).append(topLevel(args, ",", 0) < 0 ? ", 10)" : ")");
			last = close;
		}
		return b.append(s.substring(last)).toString();
	}

	/** Index of word outside quotes and parentheses, from start on; -1 when there is none. */
	private static int topLevel(String s, String word, int start) {
		int depth = 0;
		boolean quoted = false;
		boolean isWord = Character.isLetter(word.charAt(0));
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			else if (quoted)
				continue;
			else if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (depth == 0 && s.regionMatches(true, i, word, 0, word.length())
					&& (!isWord || (i == 0 || !isWordChar(s.charAt(i - 1)))
							&& (i + word.length() == s.length() || !isWordChar(s.charAt(i + word.length())))))
				return i;
		}
		return -1;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/** Splits on ; outside quotes. */
	private static List<String> split(String batch) {
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < batch.length(); i++) {
			char c = batch.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			else if (c == ';' && !quoted) {
				parts.add(batch.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(batch.substring(start));
		return parts;
	}
}

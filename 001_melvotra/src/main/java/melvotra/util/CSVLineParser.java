package melvotra.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Splits a line into tokens at delimiter characters. Quote pairs (e.g. {@code ""} or {@code ()}) group
 * characters, delimiters included, into one token; an escape character takes the next character as
 * it is. Empty tokens are dropped (an empty quoted token is kept).
 */
public final class CSVLineParser {
	/** Option: keep the opening quote characters in the tokens. */
	public static final int KEEP_OPEN_QUOTES = 1;
	/** Option: keep the closing quote characters in the tokens. */
	public static final int KEEP_CLOSE_QUOTES = 2;

	private CSVLineParser() {
	}

	/**
	 * @param delims the delimiter characters
	 * @param quotes quote pairs, open then close (e.g. {@code "''\"\""}); a single character quotes
	 *        with itself
	 */
	public static List<String> parse(String line, String delims, String quotes) {
		// No comment characters, no escape (0) and no options.
		return parse(new ArrayList<>(), line, delims, quotes, null, (char)0, 0);
	}

	/**
	 * As {@link #parse(String, String, String)}; bit {@code i} of {@code quotedVals} is set if token
	 * {@code i} was quoted (in whole or in part).
	 */
	public static List<String> parse(String line, String delims, String quotes, BitSet quotedVals) {
		return parse(new ArrayList<>(), line, delims, quotes, null, (char)0, 0, quotedVals);
	}

	/**
	 * @param out the list the tokens are added to (and returned)
	 * @param comments characters that end the line (none if null)
	 * @param escape the escape character (0 for none)
	 * @param options {@link #KEEP_OPEN_QUOTES}, {@link #KEEP_CLOSE_QUOTES}
	 */
	public static List<String> parse(List<String> out, String line, String delims, String quotes, String comments,
			char escape, int options) {
		return parse(out, line, delims, quotes, comments, escape, options, null);
	}

	private static List<String> parse(List<String> out, String line, String delims, String quotes, String comments,
			char escape, int options, BitSet quotedVals) {
		StringBuilder tok = new StringBuilder();
		boolean quoted = false;
		// The open and close characters of the quote in force; depth counts its nesting.
		char open = 0, close = 0;
		int depth = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// The escape works inside quotes too. An escape as the last character has nothing to
			// take and is handled as an ordinary character.
			if (escape != 0 && c == escape && i + 1 < line.length()) {
				tok.append(line.charAt(++i));
				continue;
			}
			// Inside quotes, delimiters and comment characters are plain text; only the matching
			// close ends the quote.
			if (depth > 0) {
				if (c == close) {
					// Only the outermost close is dropped (unless KEEP_CLOSE_QUOTES); inner closes
					// stay, so "(a(b)c)" gives a(b)c.
					if (--depth == 0) {
						if ((options & KEEP_CLOSE_QUOTES) != 0)
							tok.append(c);
						continue;
					}
				} else if (c == open && open != close) {
					depth++;
				}
				tok.append(c);
				continue;
			}
			if (comments != null && comments.indexOf(c) >= 0)
				break;
			int q = openQuote(quotes, c);
			if (q >= 0) {
				quoted = true;
				open = c;
				// With an odd-length quotes string, the last character quotes with itself.
				close = q + 1 < quotes.length() ? quotes.charAt(q + 1) : c;
				depth = 1;
				if ((options & KEEP_OPEN_QUOTES) != 0)
					tok.append(c);
				continue;
			}
			if (delims.indexOf(c) >= 0) {
				// Consecutive delimiters make empty tokens, which add drops; add also resets
				// quoted for the next token.
				quoted = add(out, tok, quoted, quotedVals);
				continue;
			}
			tok.append(c);
		}
		// Ends the last token; an unclosed quote still yields what was collected.
		add(out, tok, quoted, quotedVals);
		return out;
	}

	/** The index of {@code c} as an opening quote in the pairs, or -1. */
	private static int openQuote(String quotes, char c) {
		if (quotes == null)
			return -1;
		// Steps by two, since only the even positions hold opening quotes.
		for (int i = 0; i < quotes.length(); i += 2)
			if (quotes.charAt(i) == c)
				return i;
		return -1;
	}

	/** Ends a token; returns false (the next token is not quoted yet). */
	private static boolean add(List<String> out, StringBuilder tok, boolean quoted, BitSet quotedVals) {
		// A quoted empty token is kept, so a,"",b gives [a, , b].
		if (tok.length() > 0 || quoted) {
			if (quoted && quotedVals != null)
				quotedVals.set(out.size());
			out.add(tok.toString());
		}
		tok.setLength(0);
		return false;
	}
}

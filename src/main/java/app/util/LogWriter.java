/*
 * Sends written text to the debug log under a fixed tag, one entry per line: characters build up
 * until a newline, flush or close.
 */
package app.util;

import android.util.Log;

import java.io.Writer;

public class LogWriter extends Writer {

	private StringBuilder buffer = new StringBuilder(128);
	private final String tag;


	public LogWriter(String tag) {
		this.tag = tag;
	}

	@Override
	public void close() {
		flushLine();
	}

	@Override
	public void flush() {
		flushLine();
	}

	@Override
	public void write(char[] chars, int offset, int count) {
		for (int i = 0; i < count; ++i) {
			char ch = chars[offset + i];
			if (ch == '\n') {
				flushLine();
			} else {
				buffer.append(ch);
			}
		}
	}

	private void flushLine() {
		// Empty lines are skipped, so writing a, newline, newline, b logs "a" once and keeps "b"
		// buffered.
		if (buffer.length() > 0) {
			Log.d(tag, buffer.toString());
			buffer.delete(0, buffer.length());
		}
	}
}

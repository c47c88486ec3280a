/*
 * Mirrors debug and error messages to Android's log and, while a writer is open, appends each one
 * as a "level/tag: message" line to smartroads.log in the app's files directory. init and deinit
 * open and close the shared static writer. They and the write step are synchronized on the class,
 * so lines do not interleave and no write meets a half-closed writer.
 */
package com.calberex.smartroads;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Sends d and e to android.util.Log and, between init and deinit, also appends them to a log file
 * in the app's files folder.
 */
public class Log {

	private static Writer mWriter = null;

	public static synchronized void init(Context context) {
		// Closing any earlier writer first keeps a second init from leaving a file open.
		deinit();
		try {
			// The true flag appends, so lines from earlier runs are kept.
			mWriter = new FileWriter(new File(context.getFilesDir(), "smartroads.log"), true);
		} catch (IOException e) {
			android.util.Log.e("Log", "Cannot open the log file", e);
		}
	}

	public static synchronized void deinit() {
		if (mWriter != null) {
			try {
				mWriter.close();
			} catch (IOException e) {
				android.util.Log.e("Log", "Cannot close the log file", e);
			}
			mWriter = null;
		}
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
		write("D", tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
		write("E", tag, msg);
	}

	private static synchronized void write(String level, String tag, String msg) {
		if (mWriter != null) {
			try {
				mWriter.write(level + "/" + tag + ": " + msg + "\n");
				// Flushing each line puts it in the file at once rather than leaving it in the
				// writer's buffer.
				mWriter.flush();
			} catch (IOException e) {
				android.util.Log.e("Log", "Cannot write the log file", e);
			}
		}
	}
}

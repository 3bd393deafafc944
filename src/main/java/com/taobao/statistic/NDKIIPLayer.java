package com.taobao.statistic;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The trace store: log lines are held in memory and written out to the trace file in the app's
 * files folder, from which they are uploaded.
 */
final class NDKIIPLayer {
	private static File filesDir = null;
	private static File traceFile = null;
	private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Bytes held in memory before they are written out.
	 */
	private static long bufferSize = 0L;
	/**
	 * The most bytes the trace file keeps; lines past it are dropped.
	 */
	private static long maxFileSize = 0L;
	private static boolean closed = true;

	/**
	 * Whether the store can be used in this app: its files folder exists or can be made.
	 */
	static synchronized boolean java_side_init(Context context) {
		filesDir = context.getFilesDir();
		return filesDir != null && (filesDir.isDirectory() || filesDir.mkdirs());
	}

	static synchronized void Init(long memorySize, long fileSize, String packageName, String traceFileName) {
		bufferSize = memorySize;
		maxFileSize = fileSize;
		traceFile = new File(filesDir, traceFileName);
		buffer.reset();
		closed = false;
	}

	/**
	 * Adds one line; after Uninit each line is written out at once.
	 */
	static synchronized void AddTrace(String line) {
		if (traceFile != null) {
			try {
				buffer.write((line + "\n").getBytes("UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (closed || buffer.size() >= bufferSize) {
				Flush();
			}
		}
	}

	static synchronized void Flush() {
		if (traceFile != null && buffer.size() > 0) {
			long room = maxFileSize - traceFile.length();
			byte[] data = buffer.toByteArray();
			int length = data.length;
			while (length > room && length > 0) {
				length = lastIndexOf(data, length - 1) + 1;
			}
			try {
				FileOutputStream out = new FileOutputStream(traceFile, true);
				out.write(data, 0, length);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			buffer.reset();
		}
	}

	private static int lastIndexOf(byte[] data, int end) {
		int i = end - 1;
		while (i >= 0 && data[i] != '\n') {
			i--;
		}
		return i;
	}

	/**
	 * Bytes waiting for upload: those in the file and those still held.
	 */
	static synchronized long GetTracePackageSize() {
		return traceFile == null ? 0L : traceFile.length() + buffer.size();
	}

	static synchronized void Uninit() {
		Flush();
		closed = true;
	}

	static synchronized File GetTraceFile() {
		return traceFile;
	}

	/**
	 * The lines of a trace file, "" where there are none.
	 */
	static synchronized String ReadTracePackage(File file) {
		if (file == null || !file.exists()) {
			return "";
		}
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int length;
			while ((length = in.read(chunk)) != -1) {
				content.write(chunk, 0, length);
			}
			in.close();
			return content.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Empties the package of what was read from it, keeping lines written since.
	 */
	static synchronized void ClearTracePackage(File file, String sent) {
		try {
			String rest = ReadTracePackage(file).substring(sent.length());
			FileOutputStream out = new FileOutputStream(file);
			out.write(rest.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

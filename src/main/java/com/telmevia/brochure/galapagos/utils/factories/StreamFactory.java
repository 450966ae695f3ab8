/*
 * Opens buffered file streams, zip readers and MD5 digests, and can wrap a file stream in a
 * byte-counting MonitoredInputStream. Each create call opens a new stream that the caller owns and
 * must close. Closing a MonitoredInputStream also closes the stream it wraps.
 */
package com.telmevia.brochure.galapagos.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {
	@Inject
	public StreamFactory() {
	}

	public InputStream createFileInputStream(File file) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * bufferSize goes straight to BufferedInputStream, which rejects zero or less with
	 * IllegalArgumentException.
	 */
	public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file), bufferSize);
	}

	/**
	 * Counting sits above the buffer, so it reflects bytes handed to the caller, not bytes fetched
	 * from disk.
	 */
	public MonitoredInputStream createMonitoredFileInputStream(File file) throws FileNotFoundException {
		return new MonitoredInputStream(createFileInputStream(file));
	}

	public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException {
		return new MonitoredInputStream(createFileInputStream(file, bufferSize));
	}

	/**
	 * With append true, writes go after existing content; with false, the file is truncated when
	 * opened.
	 */
	public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
		return new BufferedOutputStream(new FileOutputStream(file, append));
	}

	public OutputStream createFileOutputStream(File file, boolean append, int bufferSize) throws FileNotFoundException {
		return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
	}

	public ZipInputStream createZipInputStream(InputStream inputStream) {
		return new ZipInputStream(inputStream);
	}

	public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5");
	}

	public static class MonitoredInputStream extends InputStream {
		/**
		 * Running total of bytes returned by all three read overloads.
		 */
		private int _bytesRead = 0;
		private final InputStream _source;

		public MonitoredInputStream(InputStream source) throws FileNotFoundException {
			_source = source;
		}

		@Override
		public int read() throws IOException {
			int b = _source.read();
			// -1 means end of stream and adds nothing; any real byte value from 0 to 255 adds one.
			if (b != -1) {
				_bytesRead += 1;
			}
			return b;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			int bytesRead = _source.read(buffer);
			if (bytesRead != -1) {
				_bytesRead += bytesRead;
			}
			return bytesRead;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int bytesRead = _source.read(buffer, offset, length);
			if (bytesRead != -1) {
				_bytesRead += bytesRead;
			}
			return bytesRead;
		}

		public int getBytesRead() {
			return _bytesRead;
		}

		@Override
		public void close() throws IOException {
			// The wrapped source is what holds the file; the base InputStream close does nothing.
			_source.close();
			super.close();
		}
	}
}

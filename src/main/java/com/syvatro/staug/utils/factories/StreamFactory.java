/*
 * Builds buffered file streams, zip readers and MD5 digests through an injectable singleton.
 * MonitoredInputStream wraps a stream and adds up the byte counts its read calls return, and the
 * monitored factory method stacks it on top of a buffered file stream.
 */
package com.syvatro.staug.utils.factories;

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

/**
 * A factory class for providing commonly used Java objects like streams.
 */

@Singleton
public class StreamFactory {

    @Inject
    public StreamFactory() {
    }

    public InputStream createFileInputStream(File file) throws FileNotFoundException {
        // Uses BufferedInputStream's default buffer size; if the file cannot be opened,
        // FileNotFoundException is thrown before any wrapping happens.
        return new BufferedInputStream(new FileInputStream(file));
    }

    public InputStream createFileInputStream(File file, int bufSize) throws FileNotFoundException {
        // bufSize must be greater than zero, or BufferedInputStream throws
        // IllegalArgumentException.
        return new BufferedInputStream(new FileInputStream(file), bufSize);
    }

    /**
     * Returns an input stream that monitors how many bytes it has read.
     */
    public MonitoredInputStream createMonitoredFileInputStream(File file, int bufSize) throws FileNotFoundException {
        // Counting happens above the buffer, so the total is the bytes handed to the caller, not
        // the bytes the buffer read from the file.
        return new MonitoredInputStream(createFileInputStream(file, bufSize));
    }

    public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
        // With append true, writes go after the existing content; with false, the file is
        // truncated.
        return new BufferedOutputStream(new FileOutputStream(file, append));
    }

    public OutputStream createFileOutputStream(File file, boolean append, int bufSize) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append), bufSize);
    }

    public ZipInputStream createZipInputStream(InputStream s) {
        return new ZipInputStream(s);
    }

    public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
        // MessageDigest.getInstance returns a new digest object on each call, so each caller gets
        // its own state.
        return MessageDigest.getInstance("MD5");
    }

    /**
     * A wrapper around an input stream that monitors/records how many bytes have been read.
     */
    public static class MonitoredInputStream extends InputStream {

        private final InputStream _fos;
        /**
         * Running total of bytes returned by reads; because it is an int, it wraps after 2^31-1
         * bytes.
         */
        private int               _bytesRead = 0;

        public MonitoredInputStream(InputStream fos) throws FileNotFoundException {
            _fos = fos;
        }

        @Override
        public int read() throws IOException {
            int res = _fos.read();
            // A result of -1 marks end of stream and is not counted; any other result is one byte.
            if (res != -1) {
                _bytesRead++;
            }
            return res;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            int b = _fos.read(buffer);
            if (b != -1) {
                // Adds the number of bytes actually read, which can be fewer than buffer.length: a
                // 100-byte read with 40 bytes left adds 40.
                _bytesRead += b;
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            int b = _fos.read(buffer, byteOffset, byteCount);
            if (b != -1) {
                _bytesRead += b;
            }
            return b;
        }

        @Override
        public void close() throws IOException {
            _fos.close();
            // InputStream.close does nothing itself, so closing the wrapped stream is what
            // releases the file.
            super.close();
        }
    }
}

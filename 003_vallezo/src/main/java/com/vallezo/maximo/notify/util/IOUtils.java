package com.vallezo.maximo.notify.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class IOUtils {
    /**
     * Copies input stream to output stream, returning the number of bytes copied
     * @throws java.io.IOException
     */
    public static long streamCopy(InputStream source, OutputStream sink, int buffersize)
            throws IOException {
        long totalRead = 0;
        int bytesRead;
        byte[] buffer = new byte[buffersize];

        while((bytesRead = source.read(buffer)) > 0) {
            sink.write(buffer, 0, bytesRead);
            totalRead += bytesRead;
        }
        return totalRead;
    }

    /**
     * Copies reader to writer, returning the number of characters copied
     * @throws java.io.IOException
     */
    public static long streamCopy(Reader source, Writer sink, int buffersize)
            throws IOException{
        long totalRead = 0;
        int bytesRead;
        char[] buffer = new char[buffersize];

        while((bytesRead = source.read(buffer)) > 0) {
            sink.write(buffer, 0, bytesRead);
            totalRead += bytesRead;
        }
        return totalRead;
    }

    /**
     * Copies the characters of a file to a Writer
     * @throws java.io.IOException
     */
    public static long fileToWriter(final File sourcefile, Writer writer, int buffersize) throws IOException {
        final FileReader r = new FileReader(sourcefile);
        try {
            return streamCopy(r, writer, buffersize);
        } finally {
            try {
                r.close();
            } catch (IOException e) {
                System.err.printf("Error closing file:%s%n", e);
            }
        }
    }

    /**
     * Loads a file to a byte array as raw bytes
     * @throws java.io.IOException
     */
    public static byte[] fileToBytes(final File sourcefile, int buffersize) throws IOException {
        final FileInputStream r = new FileInputStream(sourcefile);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int bytesRead;
            byte[] buffer = new byte[buffersize];
            while((bytesRead = r.read(buffer)) > 0) {
                baos.write(buffer, 0, bytesRead);
            }
            return baos.toByteArray();
        } finally {
            try{
                r.close();
            } catch (IOException e) {
                System.err.printf("Error closing file:%s%n", e);
            }
        }
    }

    /**
     * Loads a file to a String
     * @throws java.io.IOException
     */
    public static String fileToString(final File sourcefile, int buffersize) throws IOException {
        StringWriter sw = new StringWriter();
        fileToWriter(sourcefile, sw, buffersize);
        return sw.toString();
    }

    /**
     * Writes a String to a file, returning the String's length
     * @throws java.io.IOException
     */
    public static long stringToFile(String source, File dest) throws IOException {
        final Writer sink = new FileWriter(dest);
        try {
            sink.write(source);
            return source.length();
        } finally {
            try{
                sink.close();
            } catch (IOException e) {
                System.err.printf("Error closing file:%s%n", e);
            }
        }
    }
}

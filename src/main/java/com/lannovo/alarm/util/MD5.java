package com.lannovo.alarm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {
    private MD5() {}

    static MessageDigest getDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] md5(byte[] bytes) {
        return getDigest().digest(bytes);
    }

    /**
     * Calculate the MD5 of the given ByteBuffer, and return it as a byte array.
     *
     * @param buffer buffer to read from
     * @return byte[] containing the md5
     */
    public static byte[] md5(ByteBuffer buffer) {
        MessageDigest md = getDigest();
        md.update(buffer);
        return md.digest();
    }

    /**
     *
     * Calculate the MD5 of the provided data.
     *
     * @param data data to calculate checksum for
     * @return byte[] containing the md5
     */
    public static byte[] md5(String data) {
        return md5(data.getBytes());
    }

    /**
     * Calculate the MD5 of the provided data, and return it as a hex string.
     *
     * @param data data to calculate checksum for
     * @return MD5 checksum as a hex string
     */
    public static String md5Hex(byte[] data) {
        return StringUtil.bytesToHexString(md5(data));
    }

    /**
     * Calculate the MD5 of the given ByteBuffer, and return it as a hex string.
     *
     * @param buffer buffer to read from
     * @return MD5 checksum as a hex string
     */
    public static String md5Hex(ByteBuffer buffer) {
        return StringUtil.bytesToHexString(md5(buffer));
    }

    /**
     * Calculate the MD5 of the given String, and return it as a hex string.
     *
     * @param string String to read from
     * @return MD5 checksum as a hex string
     */
    public static String md5Hex(String string) {
        return StringUtil.bytesToHexString(md5(string));
    }

    /**
     * Calculate the MD5 of the given file, and return it as a hex string.
     *
     * @param file to read from
     * @return MD5 checksum as a hex string
     * @throws java.io.IOException if any I/O error occurs
     */
    public static String md5Hex(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.toString());
        }

        String ret = null;
        InputStream fileIn = null;
        try {
            fileIn = new FileInputStream(file);
            ret = md5Hex(fileIn);
        }
        finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                }
                catch (Exception e) { // ignore
                }
            }
        }
        return ret;
    }

    /**
     * Calculate the MD5 of the given stream, and return it as a hex string.
     *
     * @param input stream to read from
     * @return MD5 checksum as a hex string
     * @throws java.io.IOException if any I/O error occurs
     */
    public static String md5Hex(InputStream input) throws IOException {
        long buf_size = input.available();
        if( buf_size < 512 ) {
            buf_size = 512;
        }
        if( buf_size > 65536 ) {
            buf_size = 65536;
        }
        byte[] bytes = new byte[(int)buf_size];

        MessageDigest md = getDigest();

        for (;;) {
            int read = input.read(bytes);
            if (read == -1) {
                break;
            }
            md.update(bytes, 0, read);
        }

        return StringUtil.bytesToHexString(md.digest());
    }
}

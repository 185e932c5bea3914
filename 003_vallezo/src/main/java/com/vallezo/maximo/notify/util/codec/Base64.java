package com.vallezo.maximo.notify.util.codec;

/**
 * The add-on's Base64 calls, served by commons-codec. Decoding accepts both the standard and the
 * URL-safe alphabet; encoding uses the standard alphabet without line breaks.
 */
public class Base64 {

    public static byte[] decodeBase64(String base64String) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64String);
    }

    public static String encodeBase64String(byte[] binaryData) {
        return org.apache.commons.codec.binary.Base64.encodeBase64String(binaryData);
    }
}

package com.garvozo.ubiomacpa;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Turns the byte fields of a file header into values.
 */
public class CByteManager {

    /**
     * The bytes as UTF-8 text; NUL padding is kept for the caller to trim.
     */
    public String ByteArrayToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * The first 4 bytes as a little-endian int.
     */
    public int BytesToInt(byte[] data) {
        return ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}

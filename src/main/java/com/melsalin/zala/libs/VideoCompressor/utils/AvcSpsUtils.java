/*
 * Returns the buffer's byte at absolute index zero without moving its position.
 */
package com.melsalin.zala.libs.VideoCompressor.utils;

import java.nio.ByteBuffer;

public class AvcSpsUtils {

    public static byte getProfileIdc(ByteBuffer byteBuffer)
    {
        byte profile_idc = byteBuffer.get(0);
        return profile_idc;
    }
}

package com.taobao.bulldozer.hash.algorithm;

import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.tools.Constant;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the key's string; each group of four digest bytes gives one 32-bit hash.
 */
public class MD5HashFunction implements HashFunction<RouteKey<?>> {

    @Override
    public int hash(RouteKey<?> key) {
        // This uses digest bytes 0 to 3. The int cast keeps the 32 bits, so values above 2^31-1
        // come out negative.
        return (int) hash(computeMd5(key), 0);
    }

    @Override
    public byte[] computeMd5(RouteKey<?> key) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5.digest(String.valueOf(key.getKey()).getBytes(Constant.DEFAULT_ENCODE));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not supported", e);
        }
    }

    /**
     * The unsigned little-endian value of digest bytes 4*seed to 4*seed+3.
     */
    @Override
    public long hash(byte[] bytes, int seed) {
        // Each byte is masked with 0xFF to stop sign extension, so the result is in 0..2^32-1.
        // Bytes 01 02 03 04 at seed 0 give 0x04030201. A 16-byte MD5 digest allows seeds 0 to 3
        // only; a higher seed throws ArrayIndexOutOfBoundsException.
        return ((long) (bytes[3 + seed * 4] & 0xFF) << 24)
                | ((long) (bytes[2 + seed * 4] & 0xFF) << 16)
                | ((long) (bytes[1 + seed * 4] & 0xFF) << 8)
                | (bytes[seed * 4] & 0xFF);
    }
}

/*
 * Contract for hashing route keys: an int hash of a key, an MD5 digest of a key, and a seeded long
 * hash of raw bytes.
 */
package com.taobao.bulldozer.hash.algorithm;

import com.taobao.bulldozer.hash.RouteKey;

/**
 * 
 *  计算Key对应Hash值的接口
 */
public interface HashFunction<K extends RouteKey<?>> {
    
    public static final long NON_HASH_CODE = 0L;
    
    public static final long MAX_HASH_CODE = Long.MAX_VALUE;

    /**
     * 取得Key对应的Hash值
     */
    public int hash(K key);

    /**
     * 计算Key对应的md5值
     */
    public byte[] computeMd5(K key);
    
    /**
     * 根据提供的seed取hash值
     */
    public long hash(byte[] bytes, int seed);


}

/*
 * Wraps the value, of type T, that hashing and routing use as a key.
 */
package com.taobao.bulldozer.hash;

public interface RouteKey<T> {

    /**
     * 获得Hash Key
     */
    public T getKey();
}

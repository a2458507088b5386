/*
 * Splits a "host:port" machine entry at its last colon into an immutable pair, and turns a missing
 * host or colon, or a non-numeric port, into InvalidConfigException.
 */
package com.taobao.bulldozer.tools;

import com.taobao.bulldozer.common.NetworkingException;

import java.util.AbstractMap;

/**
 * Parses a machine entry "host:port".
 */
public final class UrlParser {

    private UrlParser() {
    }

    public static Entry<String, Integer> parseUrl(String url) throws NetworkingException.InvalidConfigException {
        int colon = url.lastIndexOf(':');
        // -1 means there is no colon, and 0 means the host is empty, as in ":7001".
        if (colon <= 0) {
            throw new NetworkingException.InvalidConfigException("invalid url, expected host:port: " + url);
        }
        try {
            // "host:" reaches Integer.valueOf("") and fails here with a NumberFormatException.
            return new Entry<>(url.substring(0, colon), Integer.valueOf(url.substring(colon + 1)));
        } catch (NumberFormatException e) {
            throw new NetworkingException.InvalidConfigException("invalid port in url: " + url, e);
        }
    }

    public static class Entry<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {
        private static final long serialVersionUID = 1L;

        public Entry(K key, V value) {
            super(key, value);
        }
    }
}

/*
 * Route key that holds a String id and returns it unchanged.
 */
package com.taobao.bulldozer.hash;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class StringRouteKey implements RouteKey<String> {

    private String nid;

    public StringRouteKey(String nid) {
        this.nid = nid;
    }

    @Override
    public String getKey() {
        return nid;
    }

    @Override
    public String toString() {
        // Reflection-based output, for example StringRouteKey[nid=abc].
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}

/*
 * A key-value contract for storing configuration as raw bytes, where every operation may throw
 * InvalidClusterException when the backing store fails.
 */
package com.taobao.bulldozer.component.cfg;

import com.taobao.bulldozer.common.NetworkingException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ConfigManage {
    /**
     * Path segment under which config keys are kept; interface fields are implicitly static and
     * final.
     */
    final static String CONFIG_PRE_PATH = "config-center";
    
    boolean containsKey(@Nonnull String key) throws NetworkingException.InvalidClusterException;

    /**
     * Returns null when the key is absent.
     */
    @Nullable byte[] get(@Nonnull final String key) throws NetworkingException.InvalidClusterException;

    void put(@Nonnull String key, byte[] value) throws NetworkingException.InvalidClusterException;

    void remove(@Nonnull String key) throws NetworkingException.InvalidClusterException;

}

package com.taobao.bulldozer.route;

import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.hash.RouteKey;

import java.util.Map;

/**
 * Picks one machine of a node: of the key's node, or of the node named. Null where there is none.
 */
public interface SecondaryRoute<C extends Client> {

    /**
     * The map serves id lookups and the locator serves key lookups.
     */
    void setNodeAndCopies(Map<Integer, NamedNode<C>> nodes, NodeLocator<C> locator);

    C doConvertRead(RouteKey<?> key);

    C doConvertWrite(RouteKey<?> key);

    /**
     * The second conversions take the node by id instead of locating it from the key.
     */
    C doSecondConvertRead(int nodeId, RouteKey<?> key);

    C doSecondConvertWrite(int nodeId, RouteKey<?> key);
}

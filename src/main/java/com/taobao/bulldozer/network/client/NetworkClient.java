/*
 * Contract for cluster clients that map a route key to server connections, and it also inherits
 * the distributed-lock operations. Callers pick a connection for reading or writing, may narrow
 * the choice within a node by a second key, and can look up the node that owns a key.
 */
package com.taobao.bulldozer.network.client;

import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.component.lock.DistributionLock;
import com.taobao.bulldozer.hash.RouteKey;

import java.util.List;

public interface NetworkClient<C extends Client> extends DistributionLock{

    /**
     * 返回处理该分区的所有服务器连接的集合
     *
     * @param key
     * @return 集群的保存该分区数据的所有服务器的集合
     * @throws NetworkingException.NoMachineException
     */
    List<C> writeableClient(RouteKey<?> key) throws NetworkingException.NoMachineException;

    /**
     * 返回一台处理该分区的服务器连接.
     *
     * @param key
     * @return 集群的一台保存该分区数据的服务器
     * @throws NetworkingException.NoMachineException
     */
    C readableClient(RouteKey<?> key) throws NetworkingException.NoMachineException;

    /**
     * Picks a write connection inside the node with this id using the secondary key; the base
     * client throws NoMachineException when none is found.
     */
    public C doSecondConvertWrite( final int nodeId , final RouteKey<?> secondlyKey) throws NetworkingException.NoMachineException ;
    
    public C doSecondConvertRead( final int nodeId , final RouteKey<?> secondlyKey) throws NetworkingException.NoMachineException;

    /**
     * 返回保存某一分区的机器
     *
     * @param key
     * @return
     */
    NamedNode<C> getNode(RouteKey<?> key);

    byte[] loadSchemaDefination(long stamp) throws NetworkingException;

    void shutdown();
}

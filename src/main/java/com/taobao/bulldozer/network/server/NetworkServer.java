/*
 * Public server-side contract covering handler registration, binding to a node id, marking that
 * node or its machine available, unavailable or standby, versioned schema storage, node lookup and
 * routing, and config access. Through DistributionLock, implementations also provide its locking
 * operations. In BaseNetworkServer the per-node operations act on the id that bind stores, so bind
 * comes before them.
 */
package com.taobao.bulldozer.network.server;

import com.google.protobuf.Message;
import com.taobao.bulldozer.common.MachineChangeCallback;
import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.common.ServiceStatus;
import com.taobao.bulldozer.component.cfg.ConfigManage;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.component.lock.DistributionLock;
import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.msg.MessageHandler;

import java.util.Map;

/**
 * 对外的服务端接口
 * 
 */
public interface NetworkServer<C extends Client>
                                                extends
                                                    DistributionLock {

    /**
     * 注册消息处理器提供服务
     * 
     * @param requestMessage 请求消息
     * @param responseMessage 响应消息
     * @param handler 处理器
     */
    void registerHandler(Message requestMessage, Message responseMessage, MessageHandler handler);

    /**
     * 绑定服务节点ID
     * 
     * @param nodeId
     * @param markAvailable 是否标记节点可用
     */
    void bind(int nodeId, boolean markAvailable) throws NetworkingException.InvalidNodeException, NetworkingException;

    /**
     * 获取自己的节点
     * 
     * @return
     */
    NamedNode<C> getSelfNode() throws NetworkingException.InvalidNodeException;

    /**
     * 标记自己的节点可用
     * 
     * @return
     */
    String markAvailable();

    /**
     * 标记自己的节点不可用
     * 
     * @return
     */
    String markUnavailable();

    /**
     * 把某台机器上的某个节点标记为可用
     */
    void makeMachineAvailable();

    /**
     * 把某台机器上的某个节点标记为不可用
     */
    void makeMachineUnAvailable();

    /**
     * 标记为准备状态
     */
    void makeMarkMachineStandby();

    /**
     * 关闭服务
     */
    void shutdown();

    /**
     * 以字节数组存储schema,由调用者控制生成和解析
     * 
     * @param schema
     * @throws NetworkingException
     */
    void setSchema(byte[] schema) throws NetworkingException;

    /**
     * 读取指定版本号存储的schema信息,由调用者控制解析
     * 
     * @param version
     * @return
     * @throws NetworkingException
     */
    byte[] loadSchemaDefination(long version) throws NetworkingException;

    /**
     * 获取注册的所有服务节点
     * 
     * @return
     */
    Map<Integer, NamedNode<C>> getCurrentNodes();

    /**
     * 获取zookeeper成功执行的事件
     * 
     * @return
     */
    long getGoalTime();

    /**
     * 对机器变更添加回调
     * 
     * @param callback
     */
    void addCallback(MachineChangeCallback callback);

    /**
     * 获取配置管理器
     * 
     * @return
     */
    ConfigManage getConfigManage();

    /**
     * 获取配置信息
     */
    NetworkServerConfig getConfig();

    /**
     * Returns the node a route key maps to; BaseNetworkServer answers with its locator's primary
     * node for the key.
     */
    NamedNode<C> getNode(RouteKey<?> key);

    /**
     * Status of this server's own node, from which of its read, write or standby machine sets
     * holds this server; UNKNOW when none does.
     */
    ServiceStatus getSelfServiceStatus();

}

/*
 * ZooKeeper-backed server base: the constructor hands the service name, connect string, session
 * timeout, node mode and client factory to VirtualZooKeeper, builds a node locator over the
 * current nodes, and registers a machine-change callback that reloads that locator. bind stores
 * the node id and marks the node available or unavailable. Later per-node calls, machine marking,
 * shutdown and getSelfServiceStatus all act on that stored id, so bind must come first. getNode
 * routes a key through the locator, and getSelfServiceStatus decides this server's role from the
 * machine sets of its own node.
 */
package com.taobao.bulldozer.network.server;

import com.google.protobuf.Message;
import com.taobao.bulldozer.common.MachineChangeCallback;
import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.common.ServiceStatus;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.component.client.ClientFactory;
import com.taobao.bulldozer.component.zookeeper.VirtualZooKeeper;
import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.hash.algorithm.MD5HashFunction;
import com.taobao.bulldozer.loadavg.ConsistentHashPartitionedLoadBalancerFactory;
import com.taobao.bulldozer.loadavg.LoadBalancerFactory;
import com.taobao.bulldozer.msg.MessageHandler;
import com.taobao.bulldozer.route.EqualNodeLocator;
import com.taobao.bulldozer.route.NodeLocator;
import com.taobao.zookeeper.WatchedEvent;
import com.taobao.zookeeper.Watcher;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseNetworkServer<C extends Client> extends VirtualZooKeeper<C> implements NetworkServer<C> {
    private final Logger                    log = LoggerFactory.getLogger(BaseNetworkServer.class);
    private final NetworkServerConfig       config;
    /**
     * Written by bind and read by every per-node operation; volatile so a value set by bind is
     * seen by other threads. It stays 0 until bind runs.
     */
    protected volatile int                  nodeId;
    /**
     * Starts from the node map at construction and is refreshed by the callback registered in the
     * constructor.
     */
    protected final NodeLocator<C> locator;                 // 可用性服务定位器

    public BaseNetworkServer(NetworkServerConfig config, ClientFactory<C> clientFactory) {

        // Default load balancing is a consistent-hash partitioned factory using MD5; here only its
        // hash function is used, to build the locator.
        this(config, clientFactory, new ConsistentHashPartitionedLoadBalancerFactory<>(new MD5HashFunction()));
    }

    public BaseNetworkServer(NetworkServerConfig config, ClientFactory<C> clientFactory,
                             LoadBalancerFactory<C> loadBalancerFactory) {

        super(config.getServiceName(), config.getZooKeeperConnectString(), config.getZooKeeperSessionTimeoutMillis(),
              config.getNodeMode(), clientFactory);
        this.config = config;
        this.locator = new EqualNodeLocator<>(getCurrentNodes(), loadBalancerFactory.getHashFunction());
        // The callback replaces the locator's nodes and copies with the current node map, so
        // routing follows changes to the node set.
        this.addCallback(new MachineChangeCallback() {

            @Override
            public void process(WatchedEvent event) {

                if (event.getType() != Watcher.Event.EventType.None
                    || event.getType() != Watcher.Event.EventType.NodeDataChanged) {
                    locator.setNodeAndCopies(getCurrentNodes());
                }
            }
        });
    }

    @Override
    public final void processEvents(WatchedEvent event) {

        // Delegates to the inherited processEvent; final, so subclasses cannot change how events
        // are dispatched.
        processEvent(event);

    }

    @Override
    public void registerHandler(Message requestMessage, Message responseMessage, MessageHandler handler) {

    }

    @Override
    public void bind(int nodeId, boolean markAvailable) throws NetworkingException.InvalidNodeException,
                                                       NetworkingException {

        log.info("make Node:{}{}avaliable", nodeId, markAvailable ? " is " : "isn't ");
        // Must be stored before marking, because markAvailable and markUnavailable read this field
        // and do not take the argument.
        this.nodeId = nodeId;
        if (markAvailable) {
            String msg = markAvailable();
            log.info(msg);
        } else {
            String msg = markUnavailable();
            log.info(msg);
        }
    }

    @Override
    public NamedNode<C> getSelfNode() throws NetworkingException.InvalidNodeException {

        // Looks up the node for the id stored by bind.
        return getNodeWithId(nodeId);

    }

    @Override
    public String markAvailable() {

        return makeNodeAvailable(nodeId);

    }

    @Override
    public String markUnavailable() {

        return makeNodeUnAvailable(nodeId);
    }

    @Override
    public void makeMachineAvailable() {

        // Sends the stored node id with this server's configured URL; the boolean picks available
        // (true) or unavailable (false).
        makeMachineAblility(nodeId, config.getUrl(), true);
    }

    @Override
    public void makeMachineUnAvailable() {

        makeMachineAblility(nodeId, config.getUrl(), false);
    }

    @Override
    public void makeMarkMachineStandby() {

        handleMarkMachineStandby(nodeId, config.getUrl());
    }

    @Override
    public void shutdown() {

        // A NetworkingException while clearing this node is only logged, so close() still runs.
        try {
            handlerClearSelf(nodeId, config.getUrl());
        } catch (NetworkingException e) {
            log.error("close networkServer error!", e);
        }
        close();
    }

    /**
     * Returns the same map as getCurrentNodes under a second name.
     */
    public Map<Integer, NamedNode<C>> getNodes() {

        return this.getCurrentNodes();
    }

    @Override
    public long getGoalTime() {

        return super.getGoalTime();
    }

    @Override
    public NetworkServerConfig getConfig() {

        return config;
    }

    @Override
    @SuppressWarnings("unchecked")
    public NamedNode<C> getNode(RouteKey<?> key) {

        // Uses the locator's primary choice, which follows the node set last loaded into the
        // locator.
        return this.locator.getPrimary(key);
    }

    @Override
    public ServiceStatus getSelfServiceStatus() {

        // Checks the sets in priority order (read, then write, then standby), and the first set
        // containing this machine decides the result. For example, a machine in both the read and
        // write sets reports READABLE.
        NamedNode<C> current = locator.getNode(nodeId);
        if (machineExist(current.getrMachine())) {
            return ServiceStatus.READABLE;
        } else if (machineExist(current.getwMachine())) {
            return ServiceStatus.WRITEABLE;
        } else if (machineExist(current.getsMachine())) {
            return ServiceStatus.STANDBY;
        } else {
            return ServiceStatus.UNKNOW;
        }

    }

    /**
     * A machine matches only when its IP (compared with equals), port and node id all equal this
     * server's config and bound nodeId; an empty set gives false.
     */
    private boolean machineExist(Set<C> machines) {
        for (C i : machines) {
            if (i.getIp().equals(config.getIp()) && i.getPort() == config.getPort() && i.getNodeId() == nodeId) {
                return true;
            }

        }
        return false;
    }

}

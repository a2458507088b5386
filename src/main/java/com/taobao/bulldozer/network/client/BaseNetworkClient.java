/*
 * Routes keys to server connections for a ZooKeeper-backed cluster client. The constructor
 * registers a machine-change callback and then calls reload. reload asks the factory for a new
 * load balancer over the current nodes, then hands those nodes plus the balancer's locator to the
 * secondary route. Read and write lookups go through the secondary route and turn a null result
 * into NoMachineException, while getNode asks the current balancer's locator directly. The
 * loadBalancer field and the secondary route's node data are shared state that each reload
 * replaces.
 */
package com.taobao.bulldozer.network.client;

import com.taobao.bulldozer.common.MachineChangeCallback;
import com.taobao.bulldozer.common.NamedNode;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.client.Client;
import com.taobao.bulldozer.component.client.ClientFactory;
import com.taobao.bulldozer.component.zookeeper.VirtualZooKeeper;
import com.taobao.bulldozer.hash.RouteKey;
import com.taobao.bulldozer.loadavg.LoadBalancer;
import com.taobao.bulldozer.loadavg.LoadBalancerFactory;
import com.taobao.bulldozer.route.EqualNodeLocator;
import com.taobao.bulldozer.route.SecondaryRoute;
import com.taobao.zookeeper.WatchedEvent;
import com.taobao.zookeeper.Watcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端的基类封装了一些客户端的基本行为
 */
public abstract class BaseNetworkClient<C extends Client> extends VirtualZooKeeper<C> implements NetworkClient<C> {

    private final Logger                                                 log = LoggerFactory.getLogger(BaseNetworkClient.class);

    /**
     * Replaced on every successful reload; getNode and reload read its locator, so it follows the
     * node set of the latest rebuild.
     */
    protected LoadBalancer<C, NamedNode<C>, EqualNodeLocator<C>>         loadBalancer;

    private final LoadBalancerFactory<C>                                 loadBalancerFactory;

    /**
     * Taken once from the factory, so the same instance serves the whole client lifetime and is
     * refreshed in place by reload rather than replaced.
     */
    private final SecondaryRoute<C> secondlyRoute;

    private NetworkClientConfig                                          config;
    

    public BaseNetworkClient(final NetworkClientConfig config, final LoadBalancerFactory<C> loadBalancerFactory,
            final ClientFactory<C> clientFactory)
    {
        super(config.getServiceName(), config.getZooKeeperConnectString(), config.getZooKeeperSessionTimeoutMillis(),
                config.getNodeMode(), clientFactory);
        this.config = config;
        this.loadBalancerFactory = loadBalancerFactory;
        this.secondlyRoute = loadBalancerFactory.getSecondlyRoute();
        
        this.log.info("{}\nLoadBalancer  Factory :{}\nSecondlyRoute Strategy:{}", config.getServiceName(),
                loadBalancerFactory.getClass().getName(), this.secondlyRoute.getClass().getName());

        // Registered before the first reload so that later machine-change events call reload again
        // on this client.
        super.addCallback(new MachineChangeCallback()
        {

            @Override
            public void process(final WatchedEvent event)
            {
                if (event.getType() != Watcher.Event.EventType.None || event.getType() != Watcher.Event.EventType.NodeDataChanged)
                {
                    //TODO 集群机器变化时，是否影响connect ?
                    BaseNetworkClient.this.reload();
                }
            } 

        });
 
        this.reload();
    }
    
    protected void reload(){

        this.log.info("reload {}",this.config.getServiceName());

        try
        {
            // If the factory rejects the cluster, the error is only logged and the field keeps its
            // previous value. The setNodeAndCopies call below then still runs with that older
            // balancer's locator.
            this.loadBalancer = this.loadBalancerFactory.newLoadBalancer(this.getCurrentNodes());
        }
        catch (final NetworkingException.InvalidClusterException e)
        {
            this.log.error("extraProcess failed!", e);
        }

        Map<Integer, NamedNode<C>> node = this.getCurrentNodes();
        this.log.debug("{} ,{}",this.config.getServiceName(),node);
        // The secondary route needs both the node map and the locator, so this must run after the
        // balancer is rebuilt. The node map is fetched again here rather than reused from the
        // factory call.
        this.secondlyRoute.setNodeAndCopies(node, this.loadBalancer.getLocator());
        
    }

    @Override
    public final void processEvents(final WatchedEvent event)
    {
        this.processEvent(event);
    }
 
    @Override
    public final List<C> writeableClient(final RouteKey<?> key) throws NetworkingException.NoMachineException
    {
        // Only one client is chosen, so the returned list always holds exactly one element.
        C server = this.chooseOneWrite(key);
        List<C> _server = new ArrayList<C>();
        _server.add(server);
        return _server;
    }

    @Override
    public final C readableClient(final RouteKey<?> key) throws NetworkingException.NoMachineException
    {
        return this.chooseOneRead(key);
    }

    public final C chooseOneRead(final RouteKey<?> key) throws NetworkingException.NoMachineException
    {
       // A null from the secondary route means no candidate for this key, and it is reported as
       // NoMachineException instead of being returned.
       C c = this.secondlyRoute.doConvertRead(key);
       if(c == null){
           throw new NetworkingException.NoMachineException(String.format("No readable server for key:[%s]", key.getKey()));
       }
       
        return c; 
    }

    public final C chooseOneWrite(final RouteKey<?> key) throws NetworkingException.NoMachineException
    {
        C c = this.secondlyRoute.doConvertWrite(key);
        if(c == null){
            throw new NetworkingException.NoMachineException(String.format("No writeable server for key:[%s]", key.getKey()));
        }
        
        return c;
    }
    
    @Override
    public C doSecondConvertWrite( final int nodeId , final RouteKey<?> secondlyKey ) throws NetworkingException.NoMachineException {
        // Routes within an already chosen node: nodeId and secondlyKey go straight to the
        // secondary route, with the same null-to-exception rule as the primary lookups.
        C c = this.secondlyRoute.doSecondConvertWrite( nodeId , secondlyKey );
        if(c == null){
            throw new NetworkingException.NoMachineException(String.format("No writeable server for key:[%s]", secondlyKey.getKey()));
        }
        
        return c;
    }

    

    @Override
    public C doSecondConvertRead( final int nodeId , final RouteKey<?> secondlyKey ) throws NetworkingException.NoMachineException {
        C c = this.secondlyRoute.doSecondConvertRead( nodeId , secondlyKey );
        if(c == null){
            throw new NetworkingException.NoMachineException(String.format("No writeable server on node [%s],key:[%s]",nodeId, secondlyKey));
        }
        
        return c;
    }

    @Override
    public final NamedNode<C> getNode(final RouteKey<?> key)
    {
        // Bypasses the secondary route and returns the primary node that the current balancer's
        // locator gives for the key.
        return this.loadBalancer.getLocator().getPrimary(key);
    }

  
    
    @Override
    public final void setSchema( byte[] schema ) throws NetworkingException
    {
        // Always rejected by this cluster client, whatever the schema bytes.
        throw new UnsupportedOperationException("Cluster client unsupport!");
    }

    @Override
    public void shutdown(){
        // Delegates to the inherited close.
        close();
    }
}

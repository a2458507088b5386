/*
 * Adds a Netty 3 TCP listener to the ZooKeeper-backed base server. The constructor creates a
 * handler registry and a message executor sharing it, a cached thread pool behind an NIO server
 * socket factory, a channel group and a pipeline factory. bind opens the listening socket on the
 * configured port before the base class records and marks the node. shutdown runs the base cleanup
 * first, then closes the server channel and the channel group and releases the bootstrap. Inbound
 * bytes are cut into 4-byte length-prefixed frames, parsed as NorbertMessage and status-checked.
 * Outbound messages are serialized as protobuf and length-prefixed.
 */
package com.taobao.bulldozer.network.server;

import com.google.protobuf.Message;
import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.bulldozer.component.client.ClientFactory;
import com.taobao.bulldozer.msg.MessageHandler;
import com.taobao.bulldozer.network.netty.RequestContextDecoder;
import com.taobao.bulldozer.network.netty.RequestContextEncoder;
import com.taobao.bulldozer.common.BulldozerThreadFactory;
import com.taobao.bulldozer.protos.NorbertProtos;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.codec.protobuf.ProtobufDecoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufEncoder;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于netty的networkServer，实现了如webservice的服务
 * 
 */
public abstract class NettyBaseNetworkServer extends BaseNetworkServer {

    private final Logger                    logger = LoggerFactory.getLogger(NettyBaseNetworkServer.class);
    private ServerBootstrap                 bootstrap;
    private ChannelGroup                    channelGroup;
    private Channel                         serverChannel;
    private ExecutorService                 executor;
    private RequestContextEncoder           requestContextEncoder;

    /**
     * 保存注册的服务
     */
    private MessageHandlerRegistry          messageHandlerRegistry;
    /**
     * 用来处理请求
     */
    private ThreadPoolMessageExecutor messageExecutor;

    @SuppressWarnings("unused")
    private NettyBaseNetworkServer(NetworkServerConfig config, ClientFactory clientFactory) {

        super(config, clientFactory);
    }

    public NettyBaseNetworkServer(NetworkServerConfig serverConfig, ClientFactory clientFactory,
                                  ServerBootstrap bootstrap, ChannelGroup channelGroup) {

        super(serverConfig, clientFactory);
        // The registry is created first so the executor is built with the same instance that
        // registerHandler later fills.
        messageHandlerRegistry = new MessageHandlerRegistry();
        // Pool sizing comes from the server config: core size, maximum size and keep-alive
        // seconds.
        messageExecutor = new ThreadPoolMessageExecutor(
                                                        messageHandlerRegistry,
                                                        serverConfig.getRequestThreadCorePoolSize(),
                                                        serverConfig.getRequestThreadMaxPoolSize(),
                                                        serverConfig.getRequestThreadKeepAliveTimeSecs());
        // The cached pool grows on demand, and its threads are created by BulldozerThreadFactory
        // with the service name.
        executor = Executors.newCachedThreadPool(new BulldozerThreadFactory(String.format(serverConfig.getServiceName())));
        // The same cached pool supplies both the boss thread and the worker threads.
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(executor, executor));
        channelGroup = new DefaultChannelGroup(String.format(serverConfig.getServiceName()));
        this.bootstrap = bootstrap;
        this.channelGroup = channelGroup;
        requestContextEncoder = new RequestContextEncoder(serverConfig.getServiceName());

        // reuseAddress lets a restarted server bind the port again while old connections are still
        // in TIME_WAIT. tcpNoDelay turns off Nagle's algorithm so small frames are sent at once.
        // The child options apply to each accepted connection.
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.reuseAddress", true);

        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {

            // These handlers are created once and shared by every pipeline, which Netty allows
            // only for stateless handlers. The length-field frame decoder keeps per-connection
            // buffer state, so getPipeline creates a new one for each connection.
            private LoggingHandler        loggingHandler     = new LoggingHandler();
            private ProtobufDecoder       protobufDecoder    = new ProtobufDecoder(
                                                                 NorbertProtos.NorbertMessage.getDefaultInstance());
            private RequestContextDecoder requestContextDecoder = new RequestContextDecoder();

            private LengthFieldPrepender  frameEncoder       = new LengthFieldPrepender(4);
            private ProtobufEncoder       protobufEncoder    = new ProtobufEncoder();

            public ChannelPipeline getPipeline() {

                ChannelPipeline p = Channels.pipeline();
                p.addFirst("logging", loggingHandler);
                // Decoders
                p.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
                // Parses each frame from the length-field decoder above as a NorbertMessage. That
                // decoder reads a 4-byte length at offset 0, strips it, and accepts frames up to
                // Integer.MAX_VALUE bytes. For example, a length of 5 followed by 5 bytes yields
                // one 5-byte frame.
                p.addLast("protobufDecoder", protobufDecoder);

                // Encoder
                p.addLast("frameEncoder", frameEncoder);
                // Outbound writes pass through handlers from the pipeline's end backward, so a
                // message is serialized here before frameEncoder adds the 4-byte length that the
                // frame decoder expects.
                p.addLast("protobufEncoder", protobufEncoder);

                // Inbound messages reach this decoder after protobufDecoder, and outbound writes
                // pass through requestContextEncoder before protobufEncoder.
                p.addLast("requestContextDecoder", requestContextDecoder);
                p.addLast("requestContextEncoder", requestContextEncoder);

                return p;
            }
        });
    }

    @Override
    public void registerHandler(Message requestMessage, Message responseMessage, MessageHandler handler) {

        // Stores the entry in the registry the message executor was built with.
        messageHandlerRegistry.registerHandler(requestMessage, responseMessage, handler);
    }

    /*
     * (non-Javadoc)
     * @see com.taobao.bulldozer.network.server.BaseNetworkServer#bind(int, boolean)
     */
    @Override
    public void bind(int nodeId, boolean markAvailable) throws NetworkingException.InvalidNodeException,
                                                       NetworkingException {

        try {
            // Listens on every local address at the configured port; the nodeId argument is not
            // part of the address.
            SocketAddress address = new InetSocketAddress(getConfig().getPort());
            logger.debug("Binding server socket to {}", address);
            serverChannel = bootstrap.bind(address);
        } catch (ChannelException ex) {
            // A bind failure is thrown before super.bind, so the node id is not stored and the
            // node is not marked.
            throw new NetworkingException(String.format("Unable to bind to %s", nodeId), ex);
        }
        super.bind(nodeId, markAvailable);
    }

    /*
     * (non-Javadoc)
     * @see com.taobao.bulldozer.network.server.BaseNetworkServer#shutdown()
     */
    @Override
    public void shutdown() {

        // The base cleanup runs first, then the listening channel, the group's channels and
        // finally the bootstrap's thread pools are released. serverChannel is only set by a
        // successful bind, so shutdown relies on bind having run.
        super.shutdown();
        serverChannel.close().awaitUninterruptibly();
        channelGroup.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }
}

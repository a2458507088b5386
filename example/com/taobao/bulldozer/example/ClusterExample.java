/*
 * Starts two server engines on loopback ports 7001 and 7002 as nodes 1 and 2 of the service
 * "example", using the ZooKeeper named by the first argument, then starts a client engine for the
 * same service. For five names, it prints the node that the client routes each key to, along with
 * the read machine and first write machine the client picks there. It then prints each server's
 * view of its own node and shuts the client and the servers down before exiting.
 */
package com.taobao.bulldozer.example;

import com.taobao.bulldozer.common.DefaultClient;
import com.taobao.bulldozer.component.client.DefaultClientFactory;
import com.taobao.bulldozer.hash.StringRouteKey;
import com.taobao.bulldozer.network.client.DefaultClientEngine;
import com.taobao.bulldozer.network.client.NetworkClientConfig;
import com.taobao.bulldozer.network.server.NetworkServerConfig;
import com.taobao.bulldozer.network.server.ServerEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Two servers on two nodes and a client that routes a few keys to them, on the ZooKeeper server
 * named on the command line (host:port).
 */
public class ClusterExample {

    public static void main(String[] args) throws Exception {
        // With no argument this throws ArrayIndexOutOfBoundsException before any engine starts.
        String connectString = args[0];
        List<ServerEngine<DefaultClient>> servers = new ArrayList<>();
        for (int nodeId = 1; nodeId <= 2; nodeId++) {
            NetworkServerConfig config = new NetworkServerConfig();
            config.setServiceName("example");
            config.setZooKeeperConnectString(connectString);
            config.setIp("127.0.0.1");
            // Node 1 listens on 7001 and node 2 on 7002, so every machine has its own ip:port
            // entry.
            config.setPort(7000 + nodeId);
            ServerEngine<DefaultClient> server = new ServerEngine<>(config, new DefaultClientFactory());
            server.bind(nodeId, true);
            // The server is bound to its node before it is made available, and the routing output
            // depends on both servers being registered.
            server.makeMachineAvailable();
            servers.add(server);
        }

        NetworkClientConfig clientConfig = new NetworkClientConfig();
        clientConfig.setServiceName("example");
        clientConfig.setZooKeeperConnectString(connectString);
        DefaultClientEngine client = new DefaultClientEngine(clientConfig);

        for (String name : new String[] { "alice", "bob", "carol", "dave", "erin" }) {
            StringRouteKey key = new StringRouteKey(name);
            // The same key goes through getNode, readableClient and writeableClient, so all three
            // columns describe one routing decision.
            System.out.printf("%-6s node %d  read %s  write %s%n", name, client.getNode(key).getId(),
                    client.readableClient(key).getUrl(), client.writeableClient(key).get(0).getUrl());
        }
        for (ServerEngine<DefaultClient> server : servers) {
            // a server learns of its own machine through a ZooKeeper watch: give it a moment
            for (int i = 0; i < 50 && server.getSelfNode().getrMachine().isEmpty(); i++) {
                Thread.sleep(100);
            }
            System.out.printf("server %s on node %d: %s%n", server.getConfig().getUrl(), server.getSelfNode().getId(),
                    server.getSelfServiceStatus());
        }

        client.shutdown();
        for (ServerEngine<DefaultClient> server : servers) {
            server.shutdown();
        }
        // Exits the JVM explicitly instead of waiting for every engine thread to end after
        // shutdown.
        System.exit(0);
    }
}

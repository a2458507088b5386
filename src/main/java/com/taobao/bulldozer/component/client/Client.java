package com.taobao.bulldozer.component.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Objects;

/**
 * A machine of a node, known by ip and port; equal by value, as each cluster refresh builds new
 * instances.
 */
public abstract class Client {

    /**
     * Connect timeout of the heartbreak probe, in milliseconds.
     */
    private static final int HEARTBREAK_TIMEOUT_MILLIS = 1000;

    private final String ip;
    private final int port;
    private final int nodeId;
    /**
     * This is the only mutable field, and equals and hashCode leave it out. Changing it keeps a
     * machine's place in a hash set.
     */
    private boolean readable;

    public Client(String ip, int port, int nodeId, boolean readable) {
        this.ip = ip;
        this.port = port;
        this.nodeId = nodeId;
        this.readable = readable;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    /**
     * ip:port, the form of a machine entry in ZooKeeper.
     */
    public String getUrl() {
        return ip + ":" + port;
    }

    /**
     * True when the machine accepts a TCP connection within a second.
     */
    public boolean heartbreak() {
        // The socket is closed whether or not the connect succeeds. Any IOException, a refusal or
        // a timeout, counts as down.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), HEARTBREAK_TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Client)) {
            return false;
        }
        Client other = (Client) o;
        // The node id counts too: the same ip:port under two nodes is two machines.
        return port == other.port && nodeId == other.nodeId && Objects.equals(ip, other.ip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, port, nodeId);
    }
}

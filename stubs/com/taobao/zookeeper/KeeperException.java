/*
 * Stand-in for the maker's ZooKeeper client, which no registry serves: Apache ZooKeeper's
 * KeeperException, with the nested exceptions that the library catches.
 */
package com.taobao.zookeeper;

public class KeeperException extends org.apache.zookeeper.KeeperException {

    private static final long serialVersionUID = 1L;

    public KeeperException(Code code) {
        super(code);
    }

    static KeeperException of(org.apache.zookeeper.KeeperException e) {
        KeeperException ex;
        switch (e.code()) {
        case CONNECTIONLOSS:
            ex = new ConnectionLossException();
            break;
        case NODEEXISTS:
            ex = new NodeExistsException();
            break;
        case NONODE:
            ex = new NoNodeException();
            break;
        case SESSIONEXPIRED:
            ex = new SessionExpiredException();
            break;
        default:
            ex = new KeeperException(e.code());
        }
        ex.initCause(e); // the cause names the path
        return ex;
    }

    public static class ConnectionLossException extends KeeperException {
        private static final long serialVersionUID = 1L;

        public ConnectionLossException() {
            super(Code.CONNECTIONLOSS);
        }
    }

    public static class NodeExistsException extends KeeperException {
        private static final long serialVersionUID = 1L;

        public NodeExistsException() {
            super(Code.NODEEXISTS);
        }
    }

    public static class NoNodeException extends KeeperException {
        private static final long serialVersionUID = 1L;

        public NoNodeException() {
            super(Code.NONODE);
        }
    }

    public static class SessionExpiredException extends KeeperException {
        private static final long serialVersionUID = 1L;

        public SessionExpiredException() {
            super(Code.SESSIONEXPIRED);
        }
    }
}

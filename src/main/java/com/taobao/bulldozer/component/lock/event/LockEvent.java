/*
 * Carries a lock name and the ZooKeeper path of its lock node, and lets a handler read, overwrite
 * or delete that node through the stored client. Each nested subclass marks which change was seen,
 * and LockEventHandler dispatches on that runtime type. UnLockEvent refuses every node operation,
 * since it is raised once the node has been deleted. The other classes rethrow every ZooKeeper
 * failure as LockDataException.
 */
package com.taobao.bulldozer.component.lock.event;

import com.taobao.bulldozer.common.NetworkingException;
import com.taobao.zookeeper.ZooKeeper;

/**
 * Description: Lock事件的抽象
 */
public class LockEvent {

    /**
     * These three fields are package-private and are assigned only in the constructor.
     */
    String lockName;
    ZooKeeper zooKeeper;
    String path;

    public LockEvent(final String lockName,final ZooKeeper zooKeeper,String path){
        this.lockName =lockName;
        this.zooKeeper =zooKeeper;
        this.path = path;
    }

    public String getLockName() {
        return lockName;
    }

    public String getPath() {
        return path;
    }

    public void setData(byte[] data) throws NetworkingException.LockDataException {
        try {
            // Version -1 makes ZooKeeper overwrite whatever version the node has; use the
            // two-argument form to fail on a concurrent change.
            zooKeeper.setData(path,data,-1);
        } catch (Exception e) {
            throw new NetworkingException.LockDataException("set Lock Data failed!",e);
        }
    }

    public void setData(byte[] data,int version) throws NetworkingException.LockDataException {
        try {
            // A version that no longer matches the node makes ZooKeeper refuse the write, which
            // reaches the caller as LockDataException.
            zooKeeper.setData(path,data,version);
        } catch (Exception e) {
            throw new NetworkingException.LockDataException("set Lock Data failed!",e);
        }
    }

    public byte[] getData() throws NetworkingException.LockDataException {
        try{
            // Returns null instead of throwing when the lock node is missing. Both calls pass
            // true, so each leaves a watch on the path, and a deletion between the two calls still
            // ends in LockDataException.
            if(zooKeeper.exists(path, true)==null){
                return null;
            }
            return zooKeeper.getData(path,true,null);
        }catch (Exception e){
            throw new NetworkingException.LockDataException("get Lock Data failed!",e);
        }
    }

    /***
     * 失败才抛异常,主动释放锁
     * @throws NetworkingException.LockException
     */
    public void unLock() throws NetworkingException.LockException {
        try {
            // Deleting with version -1 releases the lock whatever its data version, and servers
            // watching the path then see NodeDeleted.
            zooKeeper.delete(path,-1);
        } catch (Exception e) {
            throw new NetworkingException.LockDataException("unLock failed!",e);
        }
    }

    /***
     * 加锁事件，锁节点被创建时触发
     */
    public static class OnLockEvent extends LockEvent{
        public OnLockEvent(String lockName, ZooKeeper zooKeeper, String path) {
            super(lockName, zooKeeper, path);
        }
    }

    /***
     * 解锁事件，锁节点被删除时触发，通知监听该锁的Server
     */
    public static class UnLockEvent extends LockEvent{
        public UnLockEvent(String lockName, ZooKeeper zooKeeper, String path) {
            super(lockName, zooKeeper, path);
        }

        /**
         * UnsupportedOperationException is unchecked, so these overrides bypass the declared
         * LockDataException and reach the caller unwrapped.
         */
        @Override
        public void setData(byte[] data,int version) throws NetworkingException.LockDataException {
            throw new UnsupportedOperationException("UnLockEvent not support setData!");
        }
        @Override
        public final void setData(byte[] data) throws NetworkingException.LockDataException,UnsupportedOperationException {
            throw new UnsupportedOperationException("UnLockEvent not support setData!");
        }
        @Override
        public final byte[] getData() throws NetworkingException.LockDataException{
            throw new UnsupportedOperationException("UnLockEvent not support getData!");
        }

        @Override
        public final void unLock() throws NetworkingException.LockException  {
            throw new UnsupportedOperationException("UnLockEvent not support getData!");
        }
    }

    /***
     * 锁定任务超时事件，锁持有时间超过超时时间后触发
     */
    public static class LockTimeoutEvent extends LockEvent{
        public LockTimeoutEvent(String lockName, ZooKeeper zooKeeper, String path) {
            super(lockName, zooKeeper, path);
        }
    }

    /***
     * 锁定任务数据改变事件，锁节点数据被修改时触发
     */
    public static class LockDataChangeEvent extends LockEvent{
        public LockDataChangeEvent(String lockName, ZooKeeper zooKeeper, String path) {
            super(lockName, zooKeeper, path);
        }
    }

}

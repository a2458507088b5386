/*
 * Root checked exception for the networking layer. Its nested subclasses let a caller catch one
 * kind of failure, such as an invalid node, config, cluster or message, a missing machine, a
 * disconnect or a lock problem, or catch them all as NetworkingException. Several subclasses offer
 * only a message constructor, so they cannot carry a cause.
 */
package com.taobao.bulldozer.common;

public class NetworkingException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Leaves both message and cause null.
   */
  public NetworkingException(){
  }
  
  public NetworkingException(String string, Throwable ex){
    super(string,ex);
  }
  
  public NetworkingException(String message){
    super(message);
  }

  public NetworkingException(Throwable cause){
    super(cause);
  }
  
  public static class InvalidNodeException extends NetworkingException{
    private static final long serialVersionUID = 1L;

    public InvalidNodeException(String string, Throwable ex) {
      super(string,ex);
    }
    
    public InvalidNodeException(String string){
      super(string);
    }
  }
  
  public static class InvalidConfigException extends NetworkingException{
    private static final long serialVersionUID = 1L;

    public InvalidConfigException(String string, Throwable ex) {
      super(string,ex);
    }
    
    public InvalidConfigException(String string){
      super(string);
    }
  }
  
  public static class InvalidClusterException extends NetworkingException{
    private static final long serialVersionUID = 1L;

    public InvalidClusterException(String string, Throwable ex) {
      super(string,ex);
    }
    
    public InvalidClusterException(String string){
      super(string);
    }
  }
  
  /**
   * Has only the implicit no-argument constructor, so it carries no message or cause; the same
   * holds for ClusterShutdownException below.
   */
  public static class LocalMessageExecution extends NetworkingException{
    private static final long serialVersionUID = 1L;
  }
  
  public static class ClusterShutdownException extends NetworkingException{
    private static final long serialVersionUID = 1L;
  }
  
  public static class InvalidMessageException extends NetworkingException{
    private static final long serialVersionUID = 1L;

    public InvalidMessageException(String msg) {
      super(msg);
    }
  }
  
  public static class ClusterDisconnectedException extends NetworkingException{
    private static final long serialVersionUID = 1L;

    public ClusterDisconnectedException(String msg) {
      super(msg);
    }
  }
  
  public static class NoMachineException extends NetworkingException{
    private static final long serialVersionUID = 1L;

    public NoMachineException(String msg) {
      super(msg);
    }
  }
  
  /**
   * Base for lock failures: LockExistException, LockDataException and ChannelPoolClosedException
   * all extend it, so a catch of LockException also catches a closed channel pool.
   */
  public static class LockException extends NetworkingException{
    private static final long serialVersionUID = 1L;

    public LockException(String msg) {
      super(msg);
    }

    /**
     * Takes an Exception rather than a Throwable as cause, so an Error cannot be wrapped through
     * this constructor.
     */
    public LockException(String string, Exception ex) {
      super(string,ex);
    }
  }
  
  public static class LockExistException extends LockException{
    private static final long serialVersionUID = 1L;

    public LockExistException(String msg) {
      super(msg);
    }
  }
  
  public static class LockDataException extends LockException{
    private static final long serialVersionUID = 1L;

    public LockDataException(String msg) {
      super(msg);
    }
    
    public LockDataException(String msg, Exception e) {
      super(msg,e);
    }
  }
  
  /**
   * Extends LockException rather than NetworkingException directly, so it sits in the lock branch
   * of the hierarchy.
   */
  public static class ChannelPoolClosedException extends LockException{
    private static final long serialVersionUID = 1L;

    public ChannelPoolClosedException(String msg) {
      super(msg);
    }
    
    public ChannelPoolClosedException(String msg, Exception e) {
      super(msg,e);
    }
  }

  
}

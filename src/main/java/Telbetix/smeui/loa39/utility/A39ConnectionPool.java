/*
 * Keeps a fixed number of authenticated A39Connection objects in a commons-pool2
 * GenericObjectPool, using A39ConnectionPoolFactory to open, ping and disconnect them. The
 * constructor builds the factory and configures the pool. preparePool can fill the pool ahead of
 * use, and callers pair each checkOut with a checkIn of the same object.
 */
package Telbetix.smeui.loa39.utility;

import org.apache.commons.pool2.impl.AbandonedConfig;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class A39ConnectionPool 
{
  /**
   * 300000 ms, that is five minutes, between maintenance runs; with testWhileIdle, each run pings
   * the idle connections.
   */
  private final static int TIME_BETWEEN_PING = 300000;
  
  private String iAddress;
  private int    iPort;
  private String iSystem;
  private String iUser;
  private String iPwd;
  private String iEnv;
  private boolean iIsHttps;
  private int iPoolSize;
  private int iTimeout;
  
  private GenericObjectPool<A39Connection> pool = null;
  
  public A39ConnectionPool(String aAddress, 
                           int    aPort, 
                           String aSystem, 
                           String aUser, 
                           String aPwd, 
                           String aEnv, 
                           boolean aIsHttps, 
                           int aPoolSize, 
                           int aTimeout) 
  {
    this.iAddress  = aAddress; 
    this.iPort     = aPort; 
    this.iSystem   = aSystem; 
    this.iUser     = aUser; 
    this.iPwd      = aPwd; 
    this.iEnv      = aEnv; 
    this.iIsHttps  = aIsHttps;
    this.iPoolSize = aPoolSize;
    this.iTimeout  = aTimeout;
    
    A39ConnectionPoolFactory connectionFactory = new A39ConnectionPoolFactory(this.iAddress, 
                                                                              this.iPort, 
                                                                              this.iSystem, 
                                                                              this.iUser, 
                                                                              this.iPwd, 
                                                                              this.iEnv, 
                                                                              this.iIsHttps);
    
    GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
    
    // The total, minimum idle and maximum idle counts are all set to the pool size; with 4, at
    // most four connections exist and maintenance tops the idle ones back up to four.
    poolConfig.setMaxTotal(iPoolSize);
    poolConfig.setMinIdle(iPoolSize);
    poolConfig.setMaxIdle(iPoolSize);
    // When every connection is out, borrowObject fails at once instead of waiting, and checkOut
    // then returns null.
    poolConfig.setBlockWhenExhausted(false);
    poolConfig.setTestWhileIdle(true);
    
    poolConfig.setTimeBetweenEvictionRunsMillis(TIME_BETWEEN_PING);
    // Each borrow pings first; a connection that fails the ping is destroyed through the factory,
    // which disconnects it.
    poolConfig.setTestOnBorrow(true);
    
    this.pool = new GenericObjectPool<A39Connection>(connectionFactory, poolConfig);
    
    AbandonedConfig vAbandonConfig = new AbandonedConfig();
    
    // attiva controllo degli oggetti abbandonati
    vAbandonConfig.setRemoveAbandonedOnBorrow(true);
    // A connection held longer than iTimeout is reclaimed on a later borrow or maintenance run.
    vAbandonConfig.setRemoveAbandonedOnMaintenance(true);
    // imposta il timeout di abbandono
    vAbandonConfig.setRemoveAbandonedTimeout(iTimeout);
    this.pool.setAbandonedConfig(vAbandonConfig);
    // nessuna eviction per tempo di inattivita'
    this.pool.setMinEvictableIdleTimeMillis(-1);
  }
  
  public void preparePool() throws Exception 
  {
    // Creates connections up to the minimum idle count, so iPoolSize logins; a failed login throws
    // out of here.
    this.pool.preparePool();
  }
  
  
  public A39Connection checkOut() 
  {
    A39Connection vConnection = null;
    try 
    {
      // Returns null after printing the exception when the pool is exhausted or creating or
      // validating a connection fails.
      vConnection = this.pool.borrowObject();
    }
    catch (Exception vExc) 
    {
      vExc.printStackTrace();
      //chiamo il return object per consentire il remove della connessione
      if (vConnection != null)
        this.pool.returnObject(vConnection);
    } 
    
    return vConnection;
  }
  
  
  public void checkIn(A39Connection aConnection) 
  {
    // Each borrowed connection must come back here, or it counts against the size limit until
    // abandoned-object removal reclaims it.
    this.pool.returnObject(aConnection);
  }
}

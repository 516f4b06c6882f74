/*
 * Pool factory that turns the stored settings into A39Connection objects: create logs in through
 * connect, validateObject answers with ping, and destroyObject calls disconnect before the base
 * cleanup. The pool drives these hooks, and the factory keeps no state apart from the settings.
 */
package Telbetix.smeui.loa39.utility;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class A39ConnectionPoolFactory extends BasePooledObjectFactory<A39Connection> {

  private String iAddress;
  private int    iPort;
  private String iSystem;
  private String iUser;
  private String iPwd;
  private String iEnv;
  private boolean iIsHttps;
  
  A39ConnectionPoolFactory(String aAddress, 
                           int    aPort, 
                           String aSystem, 
                           String aUser, 
                           String aPwd, 
                           String aEnv, 
                           boolean aIsHttps) 
  {
    this.iAddress  = aAddress; 
    this.iPort     = aPort; 
    this.iSystem   = aSystem; 
    this.iUser     = aUser; 
    this.iPwd      = aPwd; 
    this.iEnv      = aEnv; 
    this.iIsHttps  = aIsHttps;
  }
  
  @Override
  public A39Connection create() throws Exception 
  { 
    A39Connection vA39Connection = new A39Connection();
    
    String vConnectResponse = vA39Connection.connect(iAddress, 
                                                     iPort, 
                                                     iSystem, 
                                                     iUser, 
                                                     iPwd, 
                                                     iEnv, 
                                                     iIsHttps);
    // A result such as "ERRORHTTP error invoking..." fails creation with the message "Error
    // creating A39 connection. Msg: HTTP error invoking...".
    if (!vConnectResponse.startsWith(A39Connection.ERROR)) 
    {
      return vA39Connection;
    } 
    else 
    {
      throw new Exception("Error creating A39 connection. Msg: " + vConnectResponse.substring(A39Connection.ERROR.length()));
    }
  }

  @Override
  public PooledObject<A39Connection> wrap(A39Connection aConnObj) 
  {
    return new DefaultPooledObject<A39Connection>(aConnObj);
  }
  
  @Override
  public void destroyObject(PooledObject<A39Connection> aPoolObj) throws Exception {
    A39Connection vConnObj = aPoolObj.getObject();
    vConnObj.disconnect();
    // Destruction goes ahead whatever disconnect returns.
    super.destroyObject(aPoolObj);
  }
  
  @Override
  public boolean validateObject(PooledObject<A39Connection> aPoolObj) 
  {
    A39Connection vConnObj = aPoolObj.getObject();
    // A false ping makes the pool discard this connection.
    return vConnObj.ping();
  }
}

package com.norsavia.datalinks.opc.jni;

import com.norsavia.datalinks.opc.OPCLinkConfig;
import com.norsavia.utils.GriffinLogger;

import java.io.IOException;

public class OpcJniBrowser {

  private volatile boolean closed = false;

  /**
   * Opens the connection through static native calls, so no connection handle is kept in this
   * object.
   */
  public OpcJniBrowser(OPCLinkConfig config) throws Exception {
    OpcJniCalls.connect(config.getServerHostName(), 
            config.getUsername(), 
            config.getPassword(), 
            config.getDomain(), 
            config.getProgramID());
  }
  
  /**
   * Closing here also acts on the static native library, so it affects any other user of
   * OpcJniCalls in the process. Only the first close acts, so finalizing a browser closed before
   * leaves a later connection alone.
   */
  @Override
  protected void finalize() throws Throwable {
    close();    
    super.finalize();    
  }
  
  public void close() {
    if(closed) {
      return;
    }
    closed = true;
    try {
      OpcJniCalls.close();
    } catch(Exception ex) {
      GriffinLogger.error("Error closing OPC-JNI library", ex);
    }
  }
  
  public String[] browse(String branch) throws Exception {
    return OpcJniCalls.browse(branch);
  }
  
  /**
   * When useLogin is false the login is passed as null, while password and domain are still passed
   * unchanged.
   */
  public static String[] listServers(String host, boolean useLogin, String login, String passwd, String domain) throws IOException, Exception {
    return OpcJniCalls.listServers(host, 
            (useLogin ? login : null), 
            passwd, domain);
  }
  
}

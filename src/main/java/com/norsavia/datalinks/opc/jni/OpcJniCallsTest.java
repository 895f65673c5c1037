/*
 * A console harness that drives the native calls directly against a fixed server. main waits for
 * input on stdin, then runs the list, browse, read and write checks in order. Each check except
 * the server listing calls connect again first, and read and write each create a group before
 * using it. Results go to standard output, and per-tag errors go to standard error.
 */
package com.norsavia.datalinks.opc.jni;

public class OpcJniCallsTest {
  
  String hostName = "10.2.1.10";
  String login = "Administrator";
  String pass = "";
  String dom = "";
  /**
   * The OPC program ID passed to connect to pick which server on the host to open.
   */
  String progId = "Matrikon.OPC.Simulation.1";
  
  public OpcJniCallsTest() {
    
  }
  
  public void testListServers() throws Exception {
    String []servers = OpcJniCalls.listServers(hostName, login, pass, dom);
    for(String ser : servers) {
      System.out.println(ser);
    }
  }
  
  public void testBrowse() throws Exception {
    OpcJniCalls.connect(hostName, login, pass, dom, progId);
    String []items = OpcJniCalls.browse("");
    for(String it : items) {
      System.out.println(it);
    }
  }
  
  public void testRead() throws Exception {
    OpcJniCalls.connect(hostName, login, pass, dom, progId);
    String []tags = new String[] { 
        "Random.Boolean",
        "Random.Int1",
        "Random.Int2",
        "Random.Int4",
        "Random.UInt2",
        "Random.UInt4",
        "Read Error.Int4",
        "Read Error.UInt4",
        "Random.Real4",
        "Random.Real8"  
    };

    // One slot per tag, in the same order as tags: readGroup fills values[i] for tags[i].
    double[] values = new double[10];    
    // The group must exist under this name before readGroup can refer to it.
    OpcJniCalls.createGroup("ReadGroup", tags);
    String[] errs = OpcJniCalls.readGroup("ReadGroup", tags, values);
    for(int i=0; i < values.length; i++) {
      System.out.print(" " + values[i]);
    }
    System.out.println(" ");
    for(int i=0; i<errs.length; i++) {      
      // A null entry means the read of that tag succeeded.
      if(errs[i] != null) {
        System.err.println(errs[i]);
      }
    }
    
  }
    
  public void testWrite() throws Exception {
    OpcJniCalls.connect(hostName, login, pass, dom, progId);
    String []tags = new String[] {
        "Bucket Brigade.Boolean",
        "Bucket Brigade.Int1",
        "Bucket Brigade.Int2",
        "Bucket Brigade.Int4",
        "Bucket Brigade.UInt2",
        "Bucket Brigade.UInt4",
        "Write Error.Int4",
        "Write Error.UInt4",
        "Bucket Brigade.Real4",
        "Bucket Brigade.Real8"
    } ;
    
    double[] values = new double[] { 1, 10, 50, 60, 70, 80, 90, 100, 240.2323, 589099.2323232 };    
    OpcJniCalls.createGroup("WriteGroup", tags);
    // The errors come back indexed like tags, so errs[i] describes tags[i].
    String[] errs = OpcJniCalls.writeGroup("WriteGroup", tags, values);
    
    for(int i=0; i<values.length; i++) {
      values[i] += Math.random() * 5;
    }
    
    System.out.println(" ");
    for(int i=0; i<errs.length; i++) {
      if(errs[i] != null) {
        System.err.println("Error with tag " + i + " : " + errs[i]);
      }
    }    
  }
  
  public static final void main(String []args) {
    try {
      
      OpcJniCallsTest test = new OpcJniCallsTest();
      // Blocks until at least one byte arrives on stdin, for example pressing Enter, before any
      // native call.
      System.in.read();
      test.testListServers();
      test.testBrowse();
      test.testRead();
      test.testWrite();
      
    } catch(Exception ex) {
      ex.printStackTrace(System.err);
    }
  }
}

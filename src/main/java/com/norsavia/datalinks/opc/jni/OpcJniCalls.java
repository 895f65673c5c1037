/*
 * Exposes the native OPC library as static methods. The static initializer loads it from the
 * platform library directory the first time the class is used. Since every method is static, all
 * callers (browser, link and test) share whatever state the library holds.
 */
package com.norsavia.datalinks.opc.jni;

import com.norsavia.common.PlatformSettings;

import java.io.File;

public class OpcJniCalls {
  
  static {
    File dllPath = new File(PlatformSettings.GetLibDirectory(), "opcjni.dll");
    // System.load needs an absolute path; a missing or unloadable file raises an
    // UnsatisfiedLinkError when the class is first used.
    System.load(dllPath.getAbsolutePath());
  }
  
  public native static String[] listServers(String host, String user, String password, String domain) throws Exception;
  public native static void connect(String host, String user, String password, String domain, String programId) throws Exception;
  public native static void close() throws Exception;
  public native static String[] browse(String branch) throws Exception;
  public native static String[] createGroup(String groupName, String[] tagNames) throws Exception;
  public native static String[] readGroup(String groupName, String[] tagNames, double[] values) throws Exception;
  public native static String[] writeGroup(String groupName, String[] tagNames, double[] values) throws Exception;  
}

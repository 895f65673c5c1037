/*
 * Implements IOPCLinkImpl on top of the native calls. initLink connects and creates up to two
 * named groups, one for read tags and one for write tags. Tags whose group creation returned an
 * error go into badTags. opcRead and opcWrite pass tag names and double values through those
 * groups and map per-tag errors to status or log lines. Any exception during a read or write
 * closes the native connection, reconnects and recreates the groups through initOpcJniLink, then
 * rethrows.
 */
package com.norsavia.datalinks.opc.jni;

import com.norsavia.common.Data;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.opc.IOPCLinkImpl;
import com.norsavia.datalinks.opc.OPCLinkConfig;
import com.norsavia.utils.DoubleMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.logging.log4j.Logger;

public class OpcJniLink implements IOPCLinkImpl {

  /**
   * Group names tie createGroup in initOpcJniLink to the later readGroup and writeGroup calls.
   */
  private static final String READ_GROUP_NAME = "ReadGroup";
  private static final String WRITE_GROUP_NAME = "WriteGroup";
    
  OPCLinkConfig config;
  Logger logger;
  
  boolean hasReadTagList;
  boolean hasWriteTagList;
  /**
   * Names of tags that failed group creation. Writes skip them, and their read errors are not
   * logged again on each read.
   */
  HashSet<String> badTags;
  
  @Override
  public void initLink(OPCLinkConfig config, Logger logger) {
    this.config = config;
    this.logger = logger;
    
    // Exceptions are only logged, so initLink can return with no connection. A later read or write
    // then fails and goes through the reconnect path.
    try {          
      hasReadTagList = (config.getReadTags() != null && config.getReadTags().length > 0);
      hasWriteTagList = (config.getWriteTags() != null && config.getWriteTags().length > 0);
      
      badTags = new HashSet<String>();
      initOpcJniLink();
      
    } catch(Exception ex) {
      logger.error("Error initializing link", ex);
    }
  }

  /**
   * Used both at start-up and after a failed read or write. createGroup returns one entry per
   * name, and a null or empty entry means that tag was accepted.
   */
  private void initOpcJniLink() throws Exception {
    OpcJniCalls.connect(config.getServerHostName(), 
            config.getUsername(), 
            config.getPassword(), 
            config.getDomain(), 
            config.getProgramID());

    if(hasReadTagList) {
      String[] dcsTagNames = new String[config.getReadTags().length];
      for(int i=0; i<dcsTagNames.length; i++) {
        dcsTagNames[i] = config.getReadTags()[i].getLinkTagName();
      }
      String[] errors = OpcJniCalls.createGroup(READ_GROUP_NAME, dcsTagNames);
      for(int i=0; i<errors.length; i++) {
        if(errors[i] != null && !errors[i].equals("")) {
          badTags.add(dcsTagNames[i]);
          logger.error(errors[i]);
        }
      }
    }

    if(hasWriteTagList) {
      String[] dcsTagNames = new String[config.getWriteTags().length];
      for(int i=0; i<dcsTagNames.length; i++) {
        dcsTagNames[i] = config.getWriteTags()[i].getLinkTagName();
      }
      String[] errors = OpcJniCalls.createGroup(WRITE_GROUP_NAME, dcsTagNames);
      for(int i=0; i<errors.length; i++) {
        if(errors[i] != null && !errors[i].equals("")) {
          badTags.add(dcsTagNames[i]);
          logger.error(errors[i]);
        }
      }
    }
  }
  
  @Override
  public Data[] opcRead(LinkTagInfo[] tags) throws Exception {
    try {
      String[] tagNames = new String[tags.length];
      
      for(int i=0; i<tags.length; i++) {
        tagNames[i] = tags[i].getLinkTagName();
      }

      double []vals = new double[tags.length];
      String []errors;
      // Without a read-tag list, reads are made against the write group instead.
      if(hasReadTagList) {
        errors = OpcJniCalls.readGroup(READ_GROUP_NAME, tagNames, vals);
      } else {
        errors = OpcJniCalls.readGroup(WRITE_GROUP_NAME, tagNames, vals);
      }

      Data[] retval = new Data[tags.length];
      long curTime = System.currentTimeMillis();
      for(int i=0; i<retval.length; i++) {
        // For example, an error on tag 2 yields value -99999.0 with status 2. A value flagged by
        // DoubleMath.IsBad keeps its value with status 2, and anything else gets status 0.
        if(errors[i] != null && !errors[i].equals("")) {
          retval[i] = new Data(curTime, -99999.0, 2);
          // Tags already recorded at group creation are not logged on every read.
          if(!badTags.contains(tags[i].getLinkTagName())) {
            logger.error("Error reading {} : {}", tags[i], errors[i]);
          }          
        } else {
          if(DoubleMath.IsBad(vals[i])) {
            retval[i] = new Data(curTime, vals[i], 2);
          } else {
            retval[i] = new Data(curTime, vals[i], 0);
          }
        }
      }

      return retval;
      
    } catch(Exception ex) {      
      // reconnect before passing the error on
      OpcJniCalls.close();
      // If the close or the reconnect throws, that exception propagates instead of the original
      // one.
      initOpcJniLink();      
      throw ex;  
    }
  }
  
  @Override
  public HashMap<String, Data> opcWrite(LinkTagInfo[] tags, Data[] values) throws Exception {
    try {
      HashMap<String, Data> retval = new HashMap<String, Data>();

      ArrayList<String> tagsToWrite = new ArrayList<String>();
      ArrayList<Double> valuesToWrite = new ArrayList<Double>();
      ArrayList<Data> dataToWrite = new ArrayList<Data>();

      // values is read in parallel with tags. Tags in badTags are dropped without a log line, and
      // bad-quality values are skipped with a warning.
      for(int i=0; i < tags.length; i++) {
        if(!badTags.contains(tags[i].getLinkTagName())) {
          if(values[i].isBad() || DoubleMath.IsBad(values[i].getDoubleValue())) {
            logger.warn("Skipping write to DCS Tag {}: Bad Quality Status", tags[i].getLinkTagName());
          } else {
            tagsToWrite.add(tags[i].getLinkTagName());
            valuesToWrite.add(values[i].getDoubleValue());
            dataToWrite.add(values[i]);
          }
        }
      }

      // The native call takes a primitive array, so the boxed list is unboxed in order.
      double []dblVals = valuesToWrite.stream().mapToDouble(Double::doubleValue).toArray();

      String []errors = OpcJniCalls.writeGroup(WRITE_GROUP_NAME, tagsToWrite.toArray(new String[tagsToWrite.size()]), dblVals);
      // errors lines up with tagsToWrite, not with tags. With tags A, B, C and B in badTags,
      // errors[1] refers to C. Only successful writes go into the returned map, keyed by tag name.
      for(int i=0; i<errors.length; i++) {
        if(errors[i] != null && !errors[i].equals("")) {
          logger.error("Error writing {}: {}", tagsToWrite.get(i), errors[i]);
        } else {
          retval.put(tagsToWrite.get(i), dataToWrite.get(i));
        }
      }      

      return retval;
      
    } catch(Exception ex) {
      OpcJniCalls.close();
      initOpcJniLink();      
      throw ex;
    }
  }
  
  /**
   * Closes the native connection shared by every user of OpcJniCalls, and only logs a failure.
   */
  @Override
  public void closeLink() {
    try {
      logger.info("Closing OPC-JNI link library");
      OpcJniCalls.close();
    } catch(Exception ex) {
      logger.error("Error closing OPC-JNI link library", ex);
    }
  }
}

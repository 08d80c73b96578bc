/*
 * Reads backup configuration XML and reports what it finds to an Observer as Object arrays of tag
 * and payload. The classpath resource /dat/br/backuprestore1.xml is parsed first, then each file
 * in the config folder except one with that same name. In each document, a top-level element with
 * the requested name has its Plugins/Plugin children reported one by one as "Plugin" events. A
 * top-level Resources element is reported as a single "Resources" event holding its child elements
 * by name. A failure on any source is logged, and the remaining sources are still parsed.
 */
package com.dorviza.server.br;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 Class parsing BACKUPRESTORE configuration.
 */
class BR_TConfigParser {
//static
  private static Logger sLogger = Logger.getLogger(BR_TConfigParser.class);
//instance fields
          private File iConfigFolder;
          private Observer iObserver;
//public
  void setConfigFolder(File aConfigFolder) {
    iConfigFolder = aConfigFolder;
  }
  
  /**
   * The observer must be set before ParseForElement; without one, each document fails at its first
   * event and the failure is only logged.
   */
  void setObserver(Observer aObserver) {
    iObserver = aObserver;
  }
  
  void ParseForElement(String aElementName) throws Exception {
    Document doc;
    DocumentBuilder parser = BR_TUtl.GetXMLParser();
    String configFN = "backuprestore1.xml";
    try {
      String fn =  "/" + "dat" + "/" + "br" + "/" + configFN;
      // A missing resource yields a null stream; parse then throws, and the catch logs it.
      InputStream strm = getClass().getResourceAsStream(fn);
      sLogger.info("Parsing stream " + fn);
      doc = parser.parse(strm);
      ParseConfigDocument(doc, aElementName);
    } catch (Throwable problem) {
      sLogger.error("Problem getting resource " + configFN, problem);
    }
    if (iConfigFolder != null) {
      // listFiles gives no guaranteed order, so plugins from several files may be reported in any
      // file order. Subfolders and non-XML files fail to parse and are logged.
      File[] allFiles = iConfigFolder.listFiles();
      if (allFiles != null) {
        for(int i = 0; i < allFiles.length; i++) {
          if (configFN.equals(allFiles[i].getName())) {
            continue;
          }
          try {
            sLogger.info("Parsing file " + allFiles[i]);
            doc = parser.parse(allFiles[i]);
            ParseConfigDocument(doc, aElementName);
          } catch (Throwable problem) {
            sLogger.error("Problem parsing file:" + allFiles[i], problem);
          }
        }
      } else {
        sLogger.error("Problem parsing configuration. No files found in " + iConfigFolder);
      }
    }
  }
  
//private
  private void ParseConfigDocument(Document aDoc, String aElementName) throws Exception {
    Element root = aDoc.getDocumentElement();
    Node top = root.getFirstChild();
    while(top != null) {
      if (top.getNodeType() == Node.ELEMENT_NODE) {
        ExtractElementInfo((Element)top, aElementName);
      }
      top = top.getNextSibling();
    }
  }
  
  private void ExtractElementInfo(Element aTop, String aElementName) {
    String elName = aTop.getNodeName();
    if (elName.equals(aElementName)) {
      Node child = aTop.getFirstChild();
      while(child != null) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          Element childEl = (Element)child;
          if (childEl.getNodeName().equals("Plugins")) {
            ExtractPlugins(childEl,"Plugin");
          }
        }
        child = child.getNextSibling();
      }
    } else if (elName.equals("Resources")) {
      // Keyed by element name, so when child names repeat only the last element is kept.
      Hashtable<String,Element> resources = new Hashtable<String, Element>(5);
      Node child = aTop.getFirstChild();
      String key;
      while(child != null) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          key = ((Element)child).getNodeName(); 
          resources.put(key,(org.w3c.dom.Element)child);
        }
        child = child.getNextSibling();
      }
      iObserver.update(null,new Object[] {"Resources", resources});
    }
  }
  
  private void ExtractPlugins(Element aTop, String aTag) {
    Node child = aTop.getFirstChild();
    while(child != null) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (((Element)child).getNodeName().equals(aTag)) {
          iObserver.update(null,new Object[] {aTag , (org.w3c.dom.Element)child});
        }
      }
      child = child.getNextSibling();
    }
    
  }
}

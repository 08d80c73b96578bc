/*
 * Adapts logging calls to log4j, with one console-writing logger per instance name. Log joins the
 * message parts into a reused StringBuffer and emits them as one entry. If a data object is given,
 * it is written through a human-readable stream into a second reused byte buffer and emitted as a
 * separate entry. Both buffers are instance state, which is why the whole of Log runs under the
 * instance lock.
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

// ==========================================================================
// Class   BGM_TLog4jBridge
// ==========================================================================
   public class BGM_TLog4jBridge implements BGM_ILogger
   {
      private String iNam;
      private StringBuffer iBuf;
      private java.io.ByteArrayOutputStream iBuf2;
      private org.apache.log4j.Logger iLogger;

      /**
       * Every instance adds a console appender to its own logger, named after the class and the
       * instance name. Additivity is off, so output does not also reach the root logger.
       */
      public BGM_TLog4jBridge(String aNam)
      {
         iNam = aNam;
         iBuf = new StringBuffer(1024);
         iBuf2 = new java.io.ByteArrayOutputStream(1024);

         org.apache.log4j.PatternLayout aLayout;
         // Each line starts with the instance name, then the time, the thread name and the
         // message.
         aLayout = new org.apache.log4j.PatternLayout(iNam + " %d{HH:mm:ss} [%t] - %m%n");
         org.apache.log4j.Appender aAppender = new org.apache.log4j.ConsoleAppender(aLayout, org.apache.log4j.ConsoleAppender.SYSTEM_OUT);

         iLogger = org.apache.log4j.Logger.getLogger(BGM_TLog4jBridge.class.getName() + "." + iNam);
         iLogger.setLevel(org.apache.log4j.Level.ALL);
         iLogger.setAdditivity(false);
         iLogger.addAppender(aAppender);
      }

      public void Log(String aMsgTyp, String aSrcFile, String aLine, String aMsg, Object aDatObj)
      {
         // Serializing callers keeps concurrent messages from mixing in the shared buffers.
         synchronized(this)
         {
            try
            {
               iBuf.setLength(0);
               iBuf.append(aMsgTyp);
               iBuf.append(aSrcFile);
               iBuf.append(aLine);
               iBuf.append(aMsg);
               // Every message is logged at error level. aMsgTyp only becomes part of the text.
               iLogger.error(iBuf.toString());
            }
            catch (Throwable T)
            {
            }
            // Any Throwable from formatting or logging is dropped here, so Log never throws to its
            // caller.
            if (aDatObj != null) try // dump an object
            {
               BG_THumanReadableOutputStream aStream = new BG_THumanReadableOutputStream(iBuf2);
               try
               {
                  aStream.WriteObject(aDatObj);
               }
               catch (Throwable aTwa)
               {
                 // The nested call re-enters the same lock, which Java allows for the same thread.
                 // Passing a null object stops it from dumping again.
                 Log("Could not HRstream object of type ", aDatObj.getClass().getName(), "", "", null);
               }
               // Whatever the stream wrote before a failure is still logged.
               iLogger.error(iBuf2.toString());
               // The reset clears the buffer so the next dump starts empty.
               iBuf2.reset();
            }
            catch (Throwable T)
            {
            }
         }
      }
   }

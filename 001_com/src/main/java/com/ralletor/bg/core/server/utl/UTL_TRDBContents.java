package com.ralletor.bg.core.server.utl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  A {@code UTL_TRDBContents} object represents a stripped version of
 *  a rdb file.
 *
 */

public class UTL_TRDBContents
  {
    /**
     * Lines starting with either character are comments. Inside an item line, the first of them
     * starts a trailing comment.
     */
    private final static char     sComment1  = ';';
    private final static char     sComment2  = '#';
    private final static char     sTopicB    = '[';
    private final static char     sTopicE    = ']';
    /**
     * A key ends at the first ':' or '=', whichever comes first. Items are always written back
     * with " : ".
     */
    private final static char     sItemEq1   = ':';
    private final static char     sItemEq2   = '=';
    private final static String   sItemEq    = " : ";

    private final static short    sCommentLine = 1;
    private final static short    sTopicLine = 2;
    private final static short    sItemLine  = 3;
    private final static short    sEmptyLine = 4;

    //==================================================================

    private Hashtable iTopics;
    /**
     * Holds every trimmed input line in file order, so Stream can rewrite the file in its original
     * layout.
     */
    private Vector    iLines;

    //==================================================================

    public UTL_TRDBContents ( int pTopicSize, int pLineSize )
      {
      // Maps each topic name to a Hashtable of item key to value string.
      iTopics = new Hashtable( pTopicSize );   // hashtable of topics
      iLines  = new Vector ( pLineSize + 1 );  // vector of all lines (including comments and empty lines)
      }


    public UTL_TRDBContents ()
      {
      this( 50, 250 );
      }


    public Hashtable GetTopics ()
      {
      return iTopics;
      }


    /**
     *  Build {@link Hashtable} for supplied InputStream.
     *
     *  @param pFile   input stream from a rdb.
     *
     *  @throws IOException - on read error
     */

    public void Inflate ( InputStream pFile ) throws IOException
      {
      // Lines are trimmed before they are stored, so indentation never changes a line's type and
      // is not written back.
      BufferedReader wInFile = new BufferedReader ( new InputStreamReader ( pFile ) );

      String wTopic  = null;
      String wLine   = null;
      String wInLine = "";

      Hashtable wHashTable = null;

      // read all lines from file into Vector including all blank lines

      for ( ; ( wInLine = wInFile.readLine() ) != null;  iLines.addElement( wInLine.trim() ) );

      Enumeration wElements = iLines.elements();  // the contents as Enumeration

      while ( wElements.hasMoreElements() )
        {
        wLine = (String)wElements.nextElement();

        // 4:empty , 3:Item,  2:Topic,   1:Comment
        // ---------------------------
        short wLineType = CalcLineType( wLine );

        if (  ( wLineType ==  sEmptyLine   )
           || ( wLineType ==  sCommentLine ) )   // empty line or comment line
          {
          continue;                             // just ignore
          }

        // we have a topic line
        // ------------------------

        if ( wLineType ==  sTopicLine )
          {
          if ( wTopic != null )
            {
            // A topic's items are stored when the next topic starts. A topic repeated later
            // replaces the earlier one, and a repeated key keeps its last value.
            iTopics.put( wTopic, wHashTable );
            }
          wTopic  = ParseTopic( wLine );        // get back the topic
          wHashTable =  new Hashtable ( 10 );   // make Hashtable for one topic
          }

        // we have a Item line
        // -----------------------

        else if ( wHashTable != null )
          {
          String[] wItem = ParseItem( wLine );
          wHashTable.put( wItem[ 0 ], wItem[ 1 ] );
          }
        }


      // Stores the last topic, since no following topic line flushes it.
      if ( wTopic != null )
        {
        iTopics.put( wTopic, wHashTable );
        }
      }


    /**
     *  Write an "update" version of the given RDB contents into the given
     *  file.<br/>
     *  <i>Implementation:</i>
     *  <br/>
     *    Make an editing copy of all the {@link #iTopics}.
     *    Read the lines of the original RDB file <b>line by line</b> from {@link #iLines} and
     *    check if it is a comment, a new topic or an item (key/value pair).
     *    Comments are streamed, empty lines are dropped. A fake topic line is appended
     *    so that the items of the last topic are flushed too:
     *    <ul>
     *      <li>on a new topic the remaining items of the previous topic are written;
     *        the new topic is written only if it exists in {@link #iTopics}</li>
     *      <li>an item is written with its current value and its trailing comment
     *        if it is still in the editing copy, and <b>removed</b> from it.</li>
     *    </ul>
     *  Then write the remaining topics of the editing copy with all their items.
     *
     *  @param pFile   output stream to the rdb file that shall be written
     *
     * @throws IOException
     */

    public void Stream ( OutputStream pFile ) throws IOException
      {

      // Works on a copy of the topic tables, so removing written items leaves iTopics intact. The
      // value strings are shared.
      Hashtable wEditTopics = new Hashtable( iTopics.size() );

      String    wEditTopic = null;
      Hashtable wEditItems = null;

      Enumeration wKeys = iTopics.keys();

      while ( wKeys.hasMoreElements() )
        {
        String wStr = (String)wKeys.nextElement();

        Hashtable wHashTable =  (Hashtable)iTopics.get( wStr );

        wEditItems = new Hashtable( wHashTable.size() );

        Enumeration wItems = wHashTable.keys();

        while ( wItems.hasMoreElements() )
          {
          String wStr1   = (String)wItems.nextElement();
          wEditItems.put( wStr1, wHashTable.get( wStr1 ) );
          }
        wEditTopics.put( wStr, wEditItems );
        }


      String[]           wTokens = null;
      String             wLine   = null;
      String             wKey    = null;
      String             wValue  = null;
      Enumeration        wItems  = null;
      BufferedWriter     wOutFile = new BufferedWriter ( new OutputStreamWriter ( pFile ) );
      short              wLineType;
      String             wTag = null;
      // A fake topic line at the end makes the loop flush the items left in the last real topic.
      // Unless a topic has that name it is never written, and it is removed again after the loop.
      String wFakeLine = FormatTopic("__flUShtopic__", wTag);
      iLines.addElement( wFakeLine );    //end tag


      Enumeration wElements = iLines.elements();  // the contents as Enumeration


      while ( wElements.hasMoreElements() )
        {

        // read a single line
        // -------------------

        wLine = (String)wElements.nextElement();

        // 4:empty , 3:Item,  2:Topic,   1:Comment
        // ---------------------------

        wLineType = CalcLineType( wLine );

        if ( wLineType == sEmptyLine )
          {
          continue;  // we dont write empty lines
          }

        if ( wLineType == sCommentLine )       // just stream comments
          {
          wOutFile.write( wLine );
          }

        else if ( wLineType == sTopicLine )
          {
          // write the remaining items of the previous topic
          if ( wEditTopic != null )
            {
            // Items still in the edit copy had no line in this topic of the file, so they follow
            // the topic's existing lines.
            for ( wItems = wEditItems.keys(); wItems.hasMoreElements();  )
              {
              wKey = (String)wItems.nextElement();
              wValue = (String)wEditItems.get( wKey );
              wTag = null;
              wOutFile.write( FormatItem( wKey, wValue, wTag ) );
              wOutFile.newLine();
              }
            }

            wEditTopic = ParseTopic( wLine );  // get new topic

            // Topics no longer in the contents, or already written, are dropped together with their items.
            if ( wEditTopics.get( wEditTopic ) == null )
              {
              wEditTopic = null;  // topic is not to be written
              continue;
              }

            // write the topic line
            // --------------------
            wOutFile.write( wLine );
            // Taking the topic out of the edit copy marks it as written, so it is not appended
            // again at the end.
            wEditItems = (Hashtable)wEditTopics.remove( wEditTopic );
          }

        else if ( wLineType == sItemLine )   // an old Item (key and value) check if we have to write it
          {
          // items outside a known topic are dropped
          if ( wEditTopic ==  null )
            {
            continue;
            }
          wTokens = ParseItem( wLine );
          // Removing the key marks the item as written. Keys missing from the contents are
          // dropped; the rest get their current value and keep their trailing comment. Example:
          // "size = 10 ; px" with value 12 becomes "size : 12 ; px".
          wValue  = (String)wEditItems.remove( wTokens[ 0 ] );
          if ( wValue  ==  null )
            {
            continue;  // the contents do not contain it
            }
          wLine = FormatItem( wTokens[ 0 ], wValue , wTokens[ 2 ] );      // item line with its trailing comment
          wOutFile.write( wLine );
          }
        // Ends comment, topic and item lines alike; skipped lines continue before reaching this.
        wOutFile.newLine();
      }        // while
        iLines.removeElementAt( iLines.size() - 1 );
        // ---------------------------
        // write remaining edit contents into the file
        // ---------------------------
        Enumeration wEditKeys = wEditTopics.keys();
        // write new topic line

        while ( wEditKeys.hasMoreElements() )
          {
          // Topics not found in the file are appended with all their items and without comments.
          wEditTopic = (String)wEditKeys.nextElement();
          wEditItems = (Hashtable)wEditTopics.get( wEditTopic );
          wTag = null;
  
          wOutFile.write( FormatTopic( wEditTopic , wTag) );
          wOutFile.newLine();
          for ( wItems = wEditItems.keys(); wItems.hasMoreElements();  )
            {
            wKey = (String)wItems.nextElement();
            wValue = (String)wEditItems.get( wKey );
            wTag = null;

            wLine = FormatItem( wKey, wValue , wTag );
            wOutFile.write( wLine );

            wOutFile.newLine();
            }
        }

        wOutFile.flush();
      }

    //==================================================================
    // the calculate functions for operating a rdb-contents
    //==================================================================


    private static final short CalcLineType ( String pLine )
      {
      short wRetVal;

      // Null or empty lines count as empty. Otherwise the first character decides; lines without
      // ':' or '=' are kept as comments, and anything else that is not a comment or a topic is an item.
      if  ( ( pLine == null ) || ( pLine.length() <= 0 ) )
        {
        wRetVal = sEmptyLine;
        }

      else
        {
        char wFirst = pLine.charAt( 0 );

        if ( (  wFirst  ==  sComment1 )
            || ( wFirst  ==  sComment2 ) )
          {
          wRetVal = sCommentLine;
          }

        else if ( wFirst  ==  sTopicB )
          {
          wRetVal = sTopicLine;
          }

        else if ( ( pLine.indexOf( sItemEq1 ) < 0 ) && ( pLine.indexOf( sItemEq2 ) < 0 ) )
          {
          wRetVal = sCommentLine;   // no separator, kept as it is
          }

        else
          {
          wRetVal = sItemLine;
          }
        }

      return wRetVal;
      }


    private static final String ParseTopic ( String pLine )
      {
      // Takes the text between the first character and the first ']', trimmed: "[ Main ] ; x"
      // gives "Main".
      return pLine.substring( 1, pLine.indexOf( sTopicE ) ).trim();
      }


    private static final String[] ParseItem ( String pLine )
      {
      // Returns the key, value and trailing comment. The comment keeps its leading ';' or '#' and
      // is empty when there is none.
      String[] wRetVal = new String[ 3 ];

      int wSplit1 = pLine.indexOf ( sItemEq1 );
      int wSplit2 = pLine.indexOf ( sItemEq2 );

      int wSplit  = wSplit1;

      if ( wSplit1 < 0 )
        {
        wSplit  = wSplit2;
        }
      else if ( wSplit2 < 0 )
        {
        wSplit  = wSplit1;
        }
      else
        {
        // The first separator wins: "a=b:c" gives key "a" and value "b:c".
        wSplit  =  ( ( wSplit1 < wSplit2 ) ? wSplit1 : wSplit2 );
        }

      wRetVal[ 0 ] = pLine.substring( 0, wSplit ).trim();  // the key

      int wComment1 = pLine.indexOf( sComment1 );
      int wComment2 = pLine.indexOf( sComment2 );

      int wComment  = wComment1;

      if ( wComment1 < 0 )
        {
        wComment = wComment2;
        }
      else if ( wComment2 < 0 )  //only COMMENT1 : ';'
        {
        wComment = wComment1;
        }
      else
        {
        // The earliest comment character ends the value: "size : 10 ; px" gives value "10" and
        // comment "; px".
        wComment  =  ( ( wComment1 < wComment2 ) ? wComment1 : wComment2 );
        }

      if ( wComment < 0 )
        {
        wRetVal[ 1 ] = pLine.substring( wSplit + 1 ).trim();  // the value

        wRetVal[ 2 ] = "";
        }

      else
        {
        wRetVal[ 1 ] =  pLine.substring( wSplit + 1, wComment ).trim();  // the value

        wRetVal[ 2 ] = pLine.substring( wComment );  // the comment
        }

      return wRetVal;
      }


    private static final String FormatTopic ( String pTopic, String pComment )
      {
      StringBuffer wBuffer = new StringBuffer( 255 );

      wBuffer.append( sTopicB ).append( pTopic ).append( sTopicE );

      // A null comment adds nothing; for example, FormatTopic("Main", null) gives "[Main]".
      if ( pComment != null )
        {
        wBuffer.append( " " ).append( pComment );
        }
      return wBuffer.toString();
      }


    private static final String FormatItem ( String pKey, String pValue, String pComment )
      {
      StringBuffer wBuffer = new StringBuffer( 255 );

      wBuffer.append( pKey ).append( sItemEq ).append( pValue );

      // FormatItem("size", "12", "; px") gives "size : 12 ; px".
      if ( pComment != null )
        {
        wBuffer.append( " " ).append( pComment );
        }

      return wBuffer.toString();
      }
  }
  // of UTL_TRDBContents

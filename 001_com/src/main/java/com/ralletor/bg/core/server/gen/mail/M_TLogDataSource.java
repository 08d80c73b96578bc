package com.ralletor.bg.core.server.gen.mail;

import com.ralletor.bg.core.server.ui.general.BG_ILogReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * The class M_TLogDataSource provides an implementation for
 * javax.activation.DataSource in order to send a log-file (text).<br>
 * The log is read from the log reader block by block, when needed.
 * 
 */
public class M_TLogDataSource implements DataSource {
    /**
     * Number of log bytes fetched from the reader per GetBlock call.
     */
    private static int          sBlockSize = 8192;
    private String              iName;
    private BG_ILogReader       iLogReader;
    private M_TDataSourceInputStream    iInpStr;
    
    public M_TLogDataSource(String name, BG_ILogReader reader) {
        iName = name; 
        iLogReader = reader;
        iInpStr = null;
    }

    /**
     * @see javax.activation.DataSource#getName()
     */
    @Override
    public String getName() {
        return iName;
    }


    /**
     * @see javax.activation.DataSource#getContentType()
     */
    @Override
    public String getContentType() {
        return "application/octet-stream";
    }


    /**
     * @see javax.activation.DataSource#getOutputStream()
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("unsupported");
    }
    
    
    /**
     * Returns the same stream instance every time it's called.
     *
     * @see javax.activation.DataSource#getInputStream()
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // Returns the same stream every time, so once it has been read to the end, later callers
        // get an exhausted stream.
        if   (iInpStr == null)
            iInpStr = new M_TDataSourceInputStream();
        return   iInpStr;
    }
    
    
    
    final class M_TDataSourceInputStream extends InputStream {
        private int             iSize = -1;
        private ByteArrayInputStream iByteInp;
        private int             iOffSet = 0;

        /**
         * If GetSize fails or is negative, the size is 0 and the stream is empty.
         */
        M_TDataSourceInputStream() {
            try {
                iSize = iLogReader.GetSize();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            finally {
                if   (iSize < 0)
                    iSize = 0;
            }
        }  // C. M_TDataSourceInputStream

        

        /**
         * @see java.io.InputStream#available()
         */
        @Override
        public int available() throws IOException {
            // May fetch the next block from the log reader.
            InstallByteInpStream();
            return   (iByteInp != null ? iByteInp.available() : 0);
        }


        /**
         * Returns bytes until all the data has been read.<br>
         * The data is fetched from the log reader one block at a time.
         *
         * @see java.io.InputStream#read()
         */
        @Override
        public int read() throws IOException {
            int         retVal = -1;           // EOF
            
            if   (iByteInp == null)
                InstallByteInpStream();
            
            if   (iByteInp != null) {
                retVal = iByteInp.read();
                if   (retVal < 0) {
                    iByteInp = null;
                    // The current block is used up, so drop it and read from the next block. -1 is
                    // returned once GetNextBlock yields null.
                    retVal = read();
                }

            }
            return retVal;
        }
        

        private byte[]  GetNextBlock() {
            // Block k starts at byte k * sBlockSize.
            int     startPos = iOffSet * sBlockSize;
            int     endPos;
            if   (startPos >= iSize) {
                return   null;
            }
            else {
                endPos = startPos + sBlockSize;
                // With iSize 10000 the calls are GetBlock(0, 8192) and then GetBlock(8192, 10000).
                if   (endPos >= iSize) {
                    endPos = iSize;
                }

                byte []     tmpBlock = null;
                // The offset advances before the fetch, so a failed block is not retried. Its null
                // result ends the stream early.
                iOffSet++;
                try {
                    tmpBlock = iLogReader.GetBlock(startPos, endPos).GetData();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                
                return tmpBlock;
            }
        } // C. GetNextBlock
                
        
        private void  InstallByteInpStream() {
            if   (iByteInp == null) {
                byte        []blok = GetNextBlock();
                if   ( blok != null ) {
                    iByteInp = new ByteArrayInputStream(blok);
                }
            }
        }
    }   // C. inner class M_TDataSourceInputStream
    

}

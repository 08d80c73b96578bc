package com.ralletor.bg.core.server.gen.mail;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.internet.MimeBodyPart;

/**
 * Attachment data held in memory. The byte array is kept as passed, not copied.
 */
public class M_TBytesDataSource implements DataSource, Serializable, BG_IPackable {
    private String      iName;
    private byte[]      iData;
    
    /**
     * Constructor for serialization / deserialization ONLY.
     * In all other circumstances a constructor should be used with its parameters.
     */
    public M_TBytesDataSource() {
    }

    /**
     * Constructor.
     *
     * @param   name name of the data, used as file name of the attachment.
     * @param   data raw data.
     */
    public M_TBytesDataSource(String name, byte[] data) {
        iName = name;
        iData = data;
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
        // Read-only data source.
        throw new IOException("unsupported");
    }
    
    
    /**
     * Returns a new instance every time it's called.
     *
     * @see javax.activation.DataSource#getInputStream()
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // A fresh stream per call lets the data be read more than once.
        return new ByteArrayInputStream(iData);
    }


    MimeBodyPart CreateMimeBodyPart() throws Exception {
        MimeBodyPart        tmpBP;

        tmpBP = new MimeBodyPart();
        tmpBP.setFileName(iName);
        tmpBP.setDataHandler(new DataHandler(this));
        // Forces base64 transfer encoding, whatever the content.
        tmpBP.setHeader("Content-Transfer-Encoding", "base64");
        return tmpBP;
    }
    

    /**
     * Pack this object into an output-stream.<br>
     * BG_UnPack can restore it later.
     *
     * @param outp the output-stream to pack the object into.
     */
    public final void BG_Pack(BG_IOutputStream outp) throws IOException {
        // BG_UnPack reads in this same order: name first, then the data block.
        outp.WriteObject(iName);
        outp.WriteObject(new BG_TDataBlock(iData));
    }

    /**
     * Unpacks the object from an input-stream.
     *
     * @param inp the input-stream with the object-data.
     */
    public final void BG_UnPack(BG_IInputStream inp) throws IOException {
        iName = (String)inp.ReadObject();
        iData = ((BG_TDataBlock)inp.ReadObject()).GetData();
    }
    

}

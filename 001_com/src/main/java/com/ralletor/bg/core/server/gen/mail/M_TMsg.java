package com.ralletor.bg.core.server.gen.mail;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Outgoing mail message holding the sender, reply-to, To/CC/BCC lists, subject, body and
 * attachments. The message is handed to an M_IMailSender for sending and can be packed through
 * BG_IPackable.
 */
public class M_TMsg implements Serializable, BG_IPackable {
    public static final String sTypText = "text/plain";
    public static final String sTypHTML = "text/html";
    /**
     * Filled once by getLineSep and shared by all instances.
     */
    private static String sLineSep = null;

    /**
     * Transient, so Java serialization does not carry the sender. A deserialized message has none
     * until SetMailSender is called.
     */
    private transient M_IMailSender iMailSender;
    /**
     * BGFree cancels the sender's connection only when this is true.
     */
    private transient boolean iFreeMailSender = false;

    private Object iFrom;
    private Vector iReplyTo;
    private Vector iTos;
    private Vector iCcs;
    private Vector iBccs;
    private String iSubject;
    private String iSubjectChSet;
    private Object iBody;
    private String iBodyType;

    /**
     * A Vector which hold objects of the following types:
     * <ul>
     *   <li>File</li>
     *   <li>BG_TURL</li>
     *   <li>String[] (A two elements array:, 1st hold a name aliase in the body,
     *   the second is the full name of the file to be included)</li>
     *   <li>M_TBytesDataSource</li>
     * </ul>
     */
    private Vector iAttachments;

    public M_TMsg() {
        this(null, null, null);
    }

    public M_TMsg(M_IMailSender aMailSender) {
        this(aMailSender, null, null);
    }

    /**
     * Create a new outgoing message
     */
    public M_TMsg(M_IMailSender aMailSender, Object aFrom, Object aReplyTo) {
        iMailSender = aMailSender;
        iFrom = aFrom;

        iTos    = new Vector(5);
        iReplyTo = new Vector(3);
        iCcs    = new Vector(15);
        iBccs   = new Vector(5);
        iAttachments = new Vector(5);

        iSubject = "";
        iBody = "";
        iBodyType = sTypText;

        // A null reply-to is skipped, so the list stays empty.
        AddReplyTo(aReplyTo);
    }

    public void SetMailSenderToBeFreed(boolean aFreeMailSender) {
        iFreeMailSender = aFreeMailSender;
    }

    /**
     * Looks up a public no-argument CancelConnection by reflection, so the M_IMailSender type does
     * not have to declare it. If the method is absent, getMethod throws NoSuchMethodException.
     * That exception is printed, and the sender reference is kept.
     */
    public void BGFree() {
        try {
            if (!iFreeMailSender || iMailSender == null)
                return;

            Class[] params = new Class[0];
            Object[] args = new Object[0];
            Method method =
                    iMailSender.getClass().getMethod("CancelConnection", params);
            if (method != null)
                method.invoke(iMailSender, args);

            // Reached only after CancelConnection returned without throwing.
            iMailSender = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public M_IMailSender GetMailSender() {
        return iMailSender;
    }

    public void SetMailSender(M_IMailSender aMailSender) {
        iMailSender = aMailSender;
    }

    /**
     * These return the live vectors, not copies, so changes made by callers alter the message.
     */
    Vector GetTos() {
        return iTos;
    }

    Vector GetCcs() {
        return iCcs;
    }

    Vector GetBccs() {
        return iBccs;
    }

    Vector GetReplyTos() {
        return iReplyTo;
    }

       /**
     * Get the list of all message's attachments.<br>
     * the listed objects will be of the following types:
     * <ul>
     *   <li>File</li>
     *   <li>BG_TURL</li>
     *   <li>String[] (A two elements array:, 1st hold a name aliase in the body,
     *   the second is the full name of the file to be included)</li>
     *   <li>M_TBytesDataSource</li>
     * </ul><br>
     * The caller to this method should handle each object  as lightweight as possible.
     */
    public Vector GetAttachments() {
        return iAttachments;
    }

    /**
     * Add an attachment.<br>
     * Exceptions in case the file is not accessible or has a problem will occure in the moment
     * the message will be sent.
     */
    public void AddAttachment(File aFile) {
        // Duplicates are detected through equals. The String[] and byte-data overloads below
        // always append.
        if (!iAttachments.contains(aFile)) iAttachments.addElement(aFile);
    }

    /**
     * Add an attachment.<br>
     * Exceptions in case the file is not accessible or has a problem will occure in the moment
     * the message will be sent.
     */
    public void AddAttachment(BG_TURL aFile) {
        if (!iAttachments.contains(aFile)) iAttachments.addElement(aFile);
    }

    /**
     * Add an attachment.
     * @param aNameInBody - the name to be used in the body
     * @param aFileName - the name of the file to be attached
     */
    public void AddAttachment(String aNameInBody, String aFileName) {
        String[] name_n_fileName = new String[2];
        name_n_fileName[0]       = aNameInBody;
        name_n_fileName[1]       = aFileName;

        iAttachments.addElement(name_n_fileName);
    }

    public void AddAttachment(String aFileName, byte[] aData) {
        iAttachments.addElement(new M_TBytesDataSource(aFileName, aData));
    }


    /**
     * Add a ReplyTo
     * @param aReplyTo - an object or string repesenting an email adrese
     */
    public void AddReplyTo(Object aReplyTo) {
        if (aReplyTo != null)
            iReplyTo.addElement(aReplyTo);
    }

    /**
     * A handle to the implementation layer represents the sender's information.
     */
    public Object GetFrom() {
        return iFrom;
    }

    /**
     * A handle to the implementation layer represents the sender's information.
     */
    public void SetFrom(Object aFrom) {
        iFrom = aFrom;
    }

    /**
     * Get the message's subject
     */
    public String GetSubject() {
        return iSubject;
    }

    /**
     * Set the message's subject line.
     */
    public void SetSubject(String aSubject) {
        iSubject = aSubject;
    }

    /**
     * Get subject string's char set
     */
    public String GetSubjectChSet() {
        return iSubjectChSet;
    }

    /**
     * Set subject string's char set
     */
    public void SetSubjectChSet(String aSubjectChSet) {
        iSubjectChSet = aSubjectChSet;
    }

    /**
     * Get the message's body as a string
     */
    public String GetBody() {
        // For a custom body object the result is whatever that object's toString yields.
        return iBody.toString();
    }

    /**
     * Set the message's body as plain text.
     */
    public void  SetBody(String aBody) {
        SetBodyContent(aBody, sTypText);
    }

    /**
     * This method allows other Implementation layers to save a reference to their custom
     * body while filling its type accordingly.<br>
     * Applications may use this method as well but will have to handle the transformation on the
     * implementation layer side.
     */
    public Object GetBody_() {
        return iBody;
    }

    public String GetBodyType() {
        return iBodyType;
    }

    /**
     * Sets the content of the message while specifying the object's type.
     * @param aBody - may hold any object - depending on the implementation layer.
     * @param aBodyType - specifies the type of the body object (eg. M_TMsg.sTypText,
     * M_TMsg.sTypHTML)
     */
    public void  SetBodyContent(Object aBody, String aBodyType) {
        iBody=aBody;
        iBodyType=aBodyType;
    }

    /**
     * A semicolon list of the "To" field.
     */
    public String Tos2String() {
        return Addresses2String(iTos);
    }

    /**
     * A semicolon list of the "CC" field.
     */
    public String Ccs2String() {
        return Addresses2String(iCcs);
    }

    /**
     * A semicolon list of the "BCC" field.
     */
    public String Bccs2String() {
        return Addresses2String(iBccs);
    }

    /**
     * Set the "To" field of the message's recepiens.</br>
     * This method is sending a string and it's responsibility of the implementaion later to
     * convert it to an internal format which is understood by its M_IMailSender implementor.
     */
    public void SetTos(String aTos) {
        String2Addresses(aTos, iTos);
    }

    /**
     * Set the "CC" field of the message's recepiens.<br>
     * This method is sending a strings and it's responsibility of the implementaion later to
     * convert them to an internal format which is understood by its M_IMailSender implementor.
     */
    public void SetCcs(String aCcs) {
        String2Addresses(aCcs, iCcs);
    }

    /**
     * Set the "BCC" field of the message's recepiens.<br>
     * This method is sending a strings and it's responsibility of the implementaion later to
     * convert them to an internal format which is understood by its M_IMailSender implementor.
     */
    public void SetBccs(String aBccs) {
        String2Addresses(aBccs, iBccs);
    }

    /**
     * Requires a mail sender to be set; with none, this throws NullPointerException.
     */
    public void DoSend() throws Exception {
        iMailSender.SendMail(this);
    }

    ////////////////////////////////////////////////////////////////////////////
    /////////////////////////// Private methods ////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    private static String Addresses2String(Vector aAddresses){
        StringBuffer sb = new StringBuffer(100);
        for(int i = 0; i < aAddresses.size(); i++) {
            if(i > 0) sb.append(";");
            sb.append((String)aAddresses.elementAt(i));
        }
        return sb.toString();
    }
    /**
     * Replaces the list contents, and a null string just clears it. StringTokenizer skips empty
     * tokens, so "a;;b;" yields [a, b]. Spaces around addresses are kept.
     */
    private static void String2Addresses(String aAddresses, Vector aTos){
        aTos.removeAllElements();
        if (aAddresses != null) {
            StringTokenizer st = new StringTokenizer(aAddresses, ";", false);
            while (st.hasMoreTokens()) aTos.addElement(st.nextToken());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //////////////////////// Implementation of BG_IPackable interface //////////
    ////////////////////////////////////////////////////////////////////////////
    public final void BG_Pack(BG_IOutputStream aOut) throws IOException {
        // The write order must match the read order in BG_UnPack exactly. The body is written as
        // its string form, so a custom body object comes back as a String.
        aOut.WriteObject(iFrom);
        aOut.WriteObject(iReplyTo);
        aOut.WriteObject(iTos);
        aOut.WriteObject(iCcs);
        aOut.WriteObject(iBccs);
        aOut.WriteObject(iSubject);
        aOut.WriteObject(iSubjectChSet);
        aOut.WriteObject(iBody.toString());
        aOut.WriteObject(iBodyType);

        // Only BG_TURL, M_TBytesDataSource and String[] attachments are packed, and File
        // attachments are left out. A String[] pair is written as a two-element Vector.
        Vector stored = new Vector(iAttachments.size());
        for (Enumeration enumeration=iAttachments.elements();
        enumeration.hasMoreElements(); ) {
            Object element = enumeration.nextElement();
            boolean process = false;
            if (element instanceof BG_TURL) {
                process = true;
            }
            else if (element instanceof M_TBytesDataSource) {
                process = true;
            }
            else if (element instanceof String[]) {
                process = true;
                // Assumes a two-element array, as AddAttachment always builds.
                String[] elm = (String[]) element;
                Vector  r = new Vector(2);
                r.addElement(elm[0]);
                r.addElement(elm[1]);
                element = r;
            }
            if (process) stored.addElement(element);
        }

        aOut.WriteObject(stored);
    }
    /**
     * Reads fields in the same order BG_Pack wrote them.
     */
    public final void BG_UnPack(BG_IInputStream aIn) throws IOException {
        iFrom = aIn.ReadObject();
        iReplyTo = (Vector)aIn.ReadObject();
        iTos = (Vector)aIn.ReadObject();
        iCcs = (Vector)aIn.ReadObject();
        iBccs = (Vector)aIn.ReadObject();
        iSubject = (String)aIn.ReadObject();
        iSubjectChSet = (String)aIn.ReadObject();
        iBody = aIn.ReadObject();
        iBodyType = (String)aIn.ReadObject();

        Vector temp_attachments = (Vector)aIn.ReadObject();
        iAttachments = new Vector(temp_attachments.size());
        for (Enumeration enumeration=temp_attachments.elements();
        enumeration.hasMoreElements(); ) {
            Object element = enumeration.nextElement();
            boolean process = false;
            if (element instanceof BG_TURL) {
                process = true;
            }
            else if (element instanceof M_TBytesDataSource) {
                process = true;
            }
            else if (element instanceof String[]) {
                process = true;
            }
            else if (element instanceof Vector) {
                Vector r = (Vector) element;
                String[] elm=null;
                if (r.size() == 2)
                    try {
                        elm = new String[2];
                        elm[0] = (String)r.elementAt(0);
                        elm[1] = (String)r.elementAt(1);
                        element = elm;
                        process = true;
                    } catch (Throwable ignored) {
                    }
                else
                    process = true;
            }
            if (process) iAttachments.addElement(element);
        }
    }

    /**
     * Falls back to "\n" when the property is missing or reading it throws.
     */
    private String getLineSep() {
        if (sLineSep == null)
            try {
                sLineSep = System.getProperty("line.separator");
            } catch (Throwable t) {
                // ignore
            } finally {
                if (sLineSep == null)
                    sLineSep = "\n";
            }

        return sLineSep;
    }

    /**
     * When aPreprocess is true, lines starting with "#set" are parsed as directives and removed.
     * An example is #set ($ContentType="text/html"), which sets the content type to text/html.
     * Only ContentType and SubjectCharSet are accepted. Each kept line is re-terminated with the
     * platform separator, including the last one. aBody must not be null when aPreprocess is true.
     */
    public void  SetBody(String aBody, boolean aPreprocess) throws Exception {
        String  bodyContent = ""; // will hold the actual body content
        String  contentType = sTypText; // Default content type

        int posDirective;
        if (aPreprocess)
            posDirective = aBody.indexOf("#set");
        else
            posDirective = -1;

        // "#set" may occur anywhere in the text, but only lines that begin with it are treated as
        // directives.
        if (posDirective < 0) {
            // Doesn't expect directive (we'll treat it as simple text for sure,
            // or the caller asked to keep the message as is and to skip
            // processing directives within it
            SetBodyContent(aBody, contentType);
            return;
        } else
            bodyContent = aBody;

        // Process directives along the way
        try {
            BufferedReader reader = new BufferedReader(new StringReader(aBody));
            StringBuilder content =    new StringBuilder(aBody.length() + 1);
            // The key is everything between "$" and "=", so a space before "=" becomes part of the
            // key and is rejected.
            Pattern sharp =            Pattern.compile(".*\\(\\$([^=]*)=.*");
            Matcher sharpMatcher = null;
            Pattern sharpVal =         null;
            Matcher sharpValMatcher = null;

            while (true) {
                String  directive;
                String  line;
                line = reader.readLine();
                if (line == null) {
                    bodyContent = content.toString();
                    break;
                }

                if (!line.startsWith("#set")) {
                    content.append(line);
                    content.append(getLineSep());
                    continue;
                }

                directive = null;
                if (sharpMatcher == null)
                    sharpMatcher = sharp.matcher(line);
                else
                    sharpMatcher.reset(line);
                if (!sharpMatcher.matches())
                    throw(new Exception("Syntax error(1) in " + line));
                directive = sharpMatcher.group(1);

                if (sharpVal == null)
                    sharpVal =
                            Pattern.compile(".*=\"(.*)\".*");
                if (sharpValMatcher == null)
                    sharpValMatcher = sharpVal.matcher(line);
                else
                    sharpValMatcher.reset(line);
                String value = null;
                if (!sharpValMatcher.matches())
                    throw(new Exception("Syntax error(2) in " + line));
                value = sharpValMatcher.group(1);

                if ("ContentType".equals(directive))
                    contentType = value;
                else if ("SubjectCharSet".equals(directive))
                    SetSubjectChSet(value);
                else
                    throw(new Exception("Unsupported key " + directive));
            } // while (true)
        } finally {
            // Runs on failure too. It stores the raw body with the content type read so far, and
            // then the exception propagates.
            SetBodyContent(bodyContent, contentType);
        }
    }


} // class M_TMsg

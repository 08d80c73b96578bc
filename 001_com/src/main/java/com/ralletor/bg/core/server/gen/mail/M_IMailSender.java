package com.ralletor.bg.core.server.gen.mail;

/**
 * Sends an M_TMsg. SetAuthentication and SetDebug configure the sender, and SendMail reports every
 * delivery failure as an exception.
 */
public interface M_IMailSender {

    /**
     * Sends mail to one or more recipients with optional copies and optional attachments.
     * Must be implemented to send effectively an e-mail to its recipients.
     *
     * @param msg the message to send.
     *
     * @throws Exception in case the mailmessage or file is invalid, or when
     *         the connection to the mailsystem went wrong.
     */
    public void SendMail(M_TMsg msg) throws Exception;

    /**
     * Sets smtp-authentication to be used when connecting with the mailsystem.
     *
     * @param userName user-name to be used when connecting.
     * @param psw password to be used when connecting.
     */
    public void SetAuthentication(String userName, String psw);

    /**
     * Sets the debug level.<br>
     * Set to 0 to disable debugging.
     *
     * @param aLevel the debug level.
     */
    public void SetDebug(int aLevel);
}

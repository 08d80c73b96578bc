/*
 * Starts a GreenMail SMTP server on a free port and builds an M_TMailSenderSMTP from a BG_TTree of
 * host, port and system address. It sends one M_TMsg with a text body and one attachment, then
 * parses the received message back as a MimeMessage. The test checks the subject, the sender and
 * the two MIME parts.
 */
package com.ralletor.bg.core.server.gen.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/** A sender built from its settings tree mails a text with an attachment to an SMTP server. */
class M_TMailSenderSMTPTest
{
    @Test
    void SendsTextAndAttachment() throws Exception
    {
        // The dynamic port avoids clashes with a fixed one. The server stops in finally, so a
        // failed assertion doesn't leave it running.
        GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        try
        {
            BG_TTree cfg = new BG_TTree();
            cfg.Add("Host", new BG_TTree("127.0.0.1"));
            // The port is wrapped in BG_TUInt16, taken from the port the server actually bound.
            cfg.Add("Port", new BG_TTree(new BG_TUInt16(server.getSmtp().getPort())));
            cfg.Add("SystemAddress", new BG_TTree("backup@server.example"));

            M_TMsg msg = new M_TMsg();
            msg.SetTos("admin@site.example");
            msg.SetSubject("AE Backup");
            msg.SetBody("Backup done.");
            msg.AddAttachment("Backup-Report.log", "report lines");
            new M_TMailSenderSMTP(cfg).SendMail(msg);

            // Waits up to 5000 ms for exactly one message to arrive.
            assertTrue(server.waitForIncomingEmail(5000, 1));
            // read back with javax.mail, as GreenMail's jakarta.mail can't beside it
            MimeMessage got = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(
                GreenMailUtil.getWholeMessage(server.getReceivedMessages()[0]).getBytes(StandardCharsets.ISO_8859_1)));
            assertEquals("AE Backup", got.getSubject());
            // The sender is expected to be the configured SystemAddress, since the message itself
            // sets no sender.
            assertEquals("backup@server.example", got.getFrom()[0].toString());
            Multipart parts = (Multipart)got.getContent();
            // The body is the first part and the attachment the second. trim drops the line
            // endings that MIME encoding adds.
            assertEquals(2, parts.getCount());
            assertEquals("Backup done.", parts.getBodyPart(0).getContent().toString().trim());
            assertEquals("Backup-Report.log", parts.getBodyPart(1).getFileName());
            assertEquals("report lines", parts.getBodyPart(1).getContent().toString().trim());
        }
        finally
        {
            server.stop();
        }
    }
}

/*
 * Tests MessageBlock without a broker; it turns lists of String arrays into XML packages and reads
 * them back. The first test builds and parses packages, and the second runs the check methods,
 * which return 0 to accept a reply's shape and 2 to refuse it. The third builds the mail, SMS and
 * trap response documents.
 */
package com.obvovio.commons.jms;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MessageBlockTest {
    /**
     * An agent-shaped reply with four M fields; MANAGER below has three.
     */
    private static final String AGENT = "<MESSAGE><BLOCK><M>9</M><M>7</M><M>0</M><M>done</M></BLOCK></MESSAGE>";
    private static final String MANAGER = "<MESSAGE><BLOCK><M>7</M><M>1</M><M>busy</M></BLOCK></MESSAGE>";

    @Test
    public void buildsAPackageAndReadsItBack() throws Exception {
        // Only the first block is expected back: the readers below ignore the second array {"x"},
        // and "&", "<" and ">" come back unescaped.
        String sent = MessageBlock.getSendBlock(Arrays.asList(new String[] {"0", "ok & <fine>"}, new String[] {"x"}));
        assertTrue(sent.contains("encoding=\"gb2312\""));
        assertArrayEquals(new String[] {"0", "ok & <fine>"}, new MessageBlock().getReturnBlocks(sent));
        assertArrayEquals(new String[] {"0", "ok & <fine>"}, MessageBlock.getAllContents(sent));
        assertEquals("0", MessageBlock.getContent(sent, "M"));
        // An absent tag reads as an empty string rather than null.
        assertEquals("", MessageBlock.getContent(sent, "Z"));
        assertEquals("0", MessageBlock.getReturnBlock(sent));
        assertEquals("3", MessageBlock.getReturnBlockKmc("<MESSAGE><BLOCK><M>3</M></BLOCK></MESSAGE>"));
        // getReturnBlockAgent is expected to join the third and fourth fields, so 9, 7, 0, done
        // gives "0done". getReturnBlockAgentManger joins the second and third, so 7, 1, busy gives
        // "1busy".
        assertEquals("0done", MessageBlock.getReturnBlockAgent(MessageBlock.getSendBlock(Arrays.asList(new Object[] {new String[] {"9", "7", "0", "done"}}))));
        assertEquals("1busy", MessageBlock.getReturnBlockAgentManger(MANAGER));
    }

    @Test
    public void checksTheShapeOfAReply() throws Exception {
        String two = MessageBlock.getSendBlock(Arrays.asList(new Object[] {new String[] {"0", ""}}));
        // checkReturnBlock accepts a two-field block. It refuses three fields, a wrong root, a
        // missing BLOCK and non-XML with 2, while a DOCTYPE and an empty <M/> still pass.
        assertEquals(0, MessageBlock.checkReturnBlock(two));
        assertEquals(2, MessageBlock.checkReturnBlock(MANAGER));
        assertEquals(2, MessageBlock.checkReturnBlock("<OTHER><BLOCK><M>0</M><M>1</M></BLOCK></OTHER>"));
        assertEquals(2, MessageBlock.checkReturnBlock("<MESSAGE><M>0</M><M>1</M></MESSAGE>"));
        assertEquals(2, MessageBlock.checkReturnBlock("not xml"));
        assertEquals(0, MessageBlock.checkReturnBlock("<!DOCTYPE MESSAGE SYSTEM \"message.dtd\"><MESSAGE><BLOCK><M>0</M><M/></BLOCK></MESSAGE>"));
        // The Kmc check accepts a single field and refuses the two-field package. The agent check
        // accepts AGENT and refuses MANAGER, and the manager check does the reverse.
        assertEquals(0, MessageBlock.checkReturnBlockKmc("<MESSAGE><BLOCK><M>0</M></BLOCK></MESSAGE>"));
        assertEquals(2, MessageBlock.checkReturnBlockKmc(two));
        assertEquals(0, MessageBlock.checkReturnBlockAgent(AGENT));
        assertEquals(2, MessageBlock.checkReturnBlockAgent(MANAGER));
        assertEquals(0, MessageBlock.checkReturnBlockAgentManger(MANAGER));
        assertEquals(2, MessageBlock.checkReturnBlockAgentManger(AGENT));
        // The instance form takes the expected field count: 4 passes for AGENT, 3 fails.
        assertEquals(0, new MessageBlock().checkReturnBlock(AGENT, 4));
        assertEquals(2, new MessageBlock().checkReturnBlock(AGENT, 3));
    }

    @Test
    public void buildsTheResponsesDocuments() throws Exception {
        // Without CC receivers no CCReceivers element is written, and with null attachments no
        // Attachments element.
        String mail = MessageBlock.getRespEmailXML("2026-12-17 10:00:00", new String[] {"a@x", "b@x"}, "s", "body", new String[] {"f.txt"});
        assertEquals("Mail", MessageBlock.getContent(mail, "Type"));
        assertEquals("2026-12-17 10:00:00", MessageBlock.getContent(mail, "ResponseTime"));
        assertTrue(mail.contains("<Receiver>b@x</Receiver>"));
        assertTrue(mail.contains("<Attachment><![CDATA[f.txt]]></Attachment>"));
        assertFalse(mail.contains("CCReceivers"));
        String cc = MessageBlock.getRespEmailXML(null, new String[] {"a@x"}, new String[] {"c@x"}, "s", "body", null);
        assertTrue(cc.contains("<CCReceiver>c@x</CCReceiver>"));
        assertFalse(cc.contains("Attachments"));
        // A null time is expected to be filled with the current time in yyyy-MM-dd HH:mm:ss form.
        assertTrue(MessageBlock.getContent(cc, "ResponseTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        String sms = MessageBlock.getRespSMSXML("t", new String[] {"139"}, "s", "hi", new String[0]);
        assertEquals("SMS", MessageBlock.getContent(sms, "Type"));
        // SMS content is written inside CDATA, and getContent returns it with the CDATA markers.
        assertEquals("<![CDATA[hi]]>", MessageBlock.getContent(sms, "Content"));
        String trap = MessageBlock.getRespTrapsXML("t", "127.0.0.1", "162", "trap");
        assertEquals("SNMPTraps", MessageBlock.getContent(trap, "Type"));
        assertEquals("162", MessageBlock.getContent(trap, "Port"));
        // Unused reserve fields are written as empty elements.
        assertTrue(trap.contains("<Reserve5 />"));
    }
}

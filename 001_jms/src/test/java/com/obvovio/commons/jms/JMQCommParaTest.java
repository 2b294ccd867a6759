/*
 * Checks how JMQCommPara reads its properties: the shipped default file, a custom file named with
 * a leading slash, and files that lack a required key or hold a non-numeric number.
 */
package com.obvovio.commons.jms;

import static org.junit.Assert.*;

import com.obvovio.commons.util.PropertyReader;

import java.io.File;

import org.junit.Test;

public class JMQCommParaTest {

    @Test
    public void readsTheShippedFileWithStoresUnderTheClassesDirectory() throws Exception {
        JMQCommPara para = new JMQCommPara();
        assertEquals("localhost", para.getServerIP());
        assertEquals("61617", para.getServerPort());
        assertNull(para.getClientIP());
        assertEquals(20, para.getTimeOut());
        assertEquals(1, para.getActiveMQServerNum());
        // This is the path of the classes directory from its code source, so the trust-store path
        // is expected to be that directory plus /certs/client.ts.
        String classes = new File(JMQCommPara.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(classes + "/certs/client.ts", para.getTrustStoreFile());
        assertTrue(new File(para.getKeyStoreFile()).isFile());
    }

    @Test
    public void optionalServerNumberFallsBackAndLeadingSlashIsKept() throws Exception {
        // For this file the server number is expected to fall back to 1, and the trust store to
        // sit under getRealPath. ACTIVEMQ_LOCAL_IP is expected to be absent from the file.
        JMQCommPara para = new JMQCommPara("/para/numbers.properties");
        assertEquals(1, para.getActiveMQServerNum());
        assertEquals(10, para.getMonitorInterval());
        assertEquals(para.getRealPath() + "/certs/client.ts", para.getTrustStoreFile());
        assertNull(new PropertyReader("/para/numbers.properties").getProperty("ACTIVEMQ_LOCAL_IP"));
    }

    /**
     * A missing required key is expected to surface from the constructor as NullPointerException,
     * and a non-numeric number as NumberFormatException in the next test.
     */
    @Test(expected = NullPointerException.class)
    public void missingRequiredKeyFails() throws Exception {
        new JMQCommPara("/para/missing.properties");
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericRequiredNumberFails() throws Exception {
        new JMQCommPara("/para/notanumber.properties");
    }
}

/*
 * Loads broker connection settings from a properties file through PropertyReader and exposes them
 * through plain getters and setters. The server IP, server port, local port, both store files, the
 * store type, the timeout, the monitor interval and the buffer size are read outside any try
 * block, so an error on any of them propagates out of the constructor. ACTIVEMQ_LOCAL_IP and
 * ACTIVEMQ_SERVER_NUM are read inside blocks that swallow errors. The broker password and both
 * store passwords are never read from the file; they keep their field values unless a setter
 * changes them.
 */
package com.obvovio.commons.jms;

import com.obvovio.commons.util.PropertyReader;
import com.obvovio.exception.EncryptionException;

import java.io.IOException;

public class JMQCommPara {

    private String serverIP;
    private String serverPort;
    private String password = "CHANGE_ME";
    private String trustStoreFile;
    private String keyStoreFile;
    private String keyStorePassword = "CHANGE_ME";
    private String trustStorePassword = "CHANGE_ME";
    private String keyStoreType;
    private String localPort;
    private String clientIP;
    /**
     * Every constructor reaches getParaFromInitFile, which sets timeOut, monitorInterval and
     * fileBufferSize unconditionally, so these three initializers are replaced on any successful
     * construction.
     */
    private int timeOut = 20;
    /**
     * Measured in seconds, since JMQConnectionMonitorThread multiplies it by 1000 before sleeping;
     * 20 * 60 is 1200 seconds.
     */
    private int monitorInterval = 20 * 60;
    private int fileBufferSize = 500 * 1024;
    /**
     * Stays 1 when ACTIVEMQ_SERVER_NUM is missing or not a number.
     */
    private int activeMQServerNum = 1;

    public JMQCommPara() throws IOException, EncryptionException {
        this(null);
    }

    /**
     * A null path falls back to /config/jmsConfig.properties, the same file the no-argument
     * constructor uses.
     */
    public JMQCommPara(String configFile) throws IOException, EncryptionException {
        if (configFile == null) {
            getParaFromInitFile("/config/jmsConfig.properties");
        } else {
            getParaFromInitFile(configFile);
        }
    }


    private void getParaFromInitFile(String configFile) throws IOException, EncryptionException {
        PropertyReader p = new PropertyReader(configFile);
        setServerIP(p.getProperty("ACTIVEMQ_SERVER_IP").trim());
        setServerPort(p.getProperty("ACTIVEMQ_SERVER_PORT").trim());
        setLocalPort(p.getProperty("ACTIVEMQ_LOCAL_PORT").trim());
        try {
            // Any failure here leaves clientIP null, and JMQCommConnection then builds its URL
            // without a local address.
            setClientIP(p.getProperty("ACTIVEMQ_LOCAL_IP").trim());
        } catch (Exception ex) {
        }

        String trustStoreFile = p.getProperty("ACTIVEMQ_SERVER_TRUSTSTORE").trim();
        // The value must be non-empty after trimming, because charAt(0) is read. A relative name
        // such as "keys/trust.jks" becomes "/keys/trust.jks" and is then appended to the classes
        // directory, giving ".../classes/keys/trust.jks".
        if (trustStoreFile.charAt(0) != '/') {
            trustStoreFile = "/" + trustStoreFile;
        }
        setTrustStoreFile(getRealPath() + trustStoreFile);

        String keyStoreFile = p.getProperty("ACTIVEMQ_SERVER_KEYSTORE").trim();
        if (keyStoreFile.charAt(0) != '/') {
            keyStoreFile = "/" + keyStoreFile;
        }
        setKeyStoreFile(getRealPath() + keyStoreFile);

        setKeyStoreType(p.getProperty("ACTIVEMQ_SERVER_KEYSTORETYPE").trim());
        // Integer.parseInt throws NumberFormatException for a non-numeric value, and the exception
        // propagates out of the constructor.
        setTimeOut(Integer.parseInt(p.getProperty("ACTIVEMQ_RECIEVE_TIMEOUT")
                .trim()));
        setMonitorInterval(Integer.parseInt(p.getProperty("MONITOR_INTERVAL")
                .trim()));
        setFileBufferSize(Integer.parseInt(p.getProperty("FILE_BUFFER_SIZE")
                .trim()));

        try {
            setActiveMQServerNum(Integer.parseInt(p.getProperty("ACTIVEMQ_SERVER_NUM")
                    .trim()));
        } catch (Exception ex1) {

        }
    }


    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }


    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }


    public void setTrustStoreFile(String trustStoreFile) {
        this.trustStoreFile = trustStoreFile;
    }


    public void setKeyStoreFile(String keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }


    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }


    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }


    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }


    public void setLocalPort(String localPort) {
        this.localPort = localPort;
    }


    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }


    public void setMonitorInterval(int monitorInterval) {
        this.monitorInterval = monitorInterval;
    }


    public void setFileBufferSize(int fileBufferSize) {
        this.fileBufferSize = fileBufferSize;
    }


    public void setActiveMQServerNum(int activeMQServerNum) {
        this.activeMQServerNum = activeMQServerNum;
    }


    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }


    public String getServerIP() {
        return serverIP;
    }


    public String getServerPort() {
        return serverPort;
    }


    public String getPassword() {
        return password;
    }


    public String getTrustStoreFile() {
        return trustStoreFile;
    }


    public String getKeyStoreFile() {
        return keyStoreFile;
    }


    public String getKeyStorePassword() {
        return keyStorePassword;
    }


    public String getTrustStorePassword() {
        return trustStorePassword;
    }


    public String getKeyStoreType() {
        return keyStoreType;
    }


    public String getLocalPort() {
        return localPort;
    }


    public int getTimeOut() {
        return timeOut;
    }


    public int getMonitorInterval() {
        return monitorInterval;
    }


    public int getFileBufferSize() {
        return fileBufferSize;
    }


    public int getActiveMQServerNum() {
        return activeMQServerNum;
    }


    public String getClientIP() {
        return clientIP;
    }

    /***************************************************************************
     * Returns the classes directory, derived from the location this class
     * was loaded from (a sibling "classes" directory when loaded from a jar
     * under "lib").
     ***************************************************************************/
    String getRealPath() {

        // This is the class's own resource URL: for example
        // "file:/app/WEB-INF/classes/com/obvovio/commons/jms/JMQCommPara.class" when the class is
        // loaded from a directory, or
        // "jar:file:/app/lib/x.jar!/com/obvovio/commons/jms/JMQCommPara.class" when it is loaded
        // from a jar.
        String path = JMQCommPara.class
                .getClassLoader()
                .getResource("com/obvovio/commons/jms/JMQCommPara.class")
                .toString();

        // In the directory case, the else branch skips the 5-character "file:" prefix and cuts at
        // the package path, so the first example above gives "/app/WEB-INF/classes".
        if (path.indexOf("/classes/") == -1) {                                        //Running In The Jar Package
            path = path.substring(0, path.lastIndexOf("/com/obvovio/commons/jms/JMQCommPara.class"));
            // Dropping the 9-character "jar:file:" prefix and everything after the last slash
            // turns "jar:file:/app/lib/x.jar!" into "/app/lib/". The next step maps that to
            // "/app/classes"; a path without "/lib/" only loses its trailing slash.
            path = path.substring(9, path.lastIndexOf("/") + 1);

            if (path.indexOf("/lib/") != -1)
                path = path.substring(0, path.lastIndexOf("/lib/")) + "/classes";
            else
                path = path.substring(0, path.length() - 1);
        } else
            path = path.substring(5, path.lastIndexOf("/com/obvovio/commons/jms/JMQCommPara.class"));

        // Only encoded spaces are decoded; any other percent escapes stay in the path.
        path = path.replaceAll("%20", " ");

        return path;

    }

}

/*
 * Carries one bus message as an int type plus four strings: component name, IP, flag and content.
 * It is built in one of three ways: from a received MapMessage, keeping the message for property
 * lookups; from explicit values, as JMQAsynchClient.send reads them; or from a byte array and a
 * boolean, which leave the type and strings at their defaults. Only the first form can answer
 * getStringProperty and getIntProperty; the other two throw JMSException there.
 */
package com.obvovio.commons.jms;

import javax.jms.JMSException;
import javax.jms.MapMessage;

public class JMQMessagePackage {

	private int msgType = 0;
	private String content = "";
	private String compName = "";
	private String compIP = "";
	private String compFlag = "";
	private boolean nextPackage;
	private byte[] fileContent;

	/**
	 * Set only by the MapMessage constructor and null otherwise.
	 */
	private MapMessage message;

	/**
	 * Each field is read on its own; a JMSException or a missing byte field leaves that field at its
	 * default, 0 or "".
	 * Bytes are decoded with the platform default charset.
	 */
	public JMQMessagePackage(MapMessage m) {
		this.message = m;
		try {
			msgType = message.getIntProperty("EvtType");
		} catch (JMSException ex) {
		}

		try {
			compName = new String(message.getBytes("CompName"));
		} catch (JMSException | NullPointerException ex) {
		}

		try {
			compIP = new String(message.getBytes("CompIP"));
		} catch (JMSException | NullPointerException ex) {
		}

		try {
			compFlag = new String(message.getBytes("CompFlag"));
		} catch (JMSException | NullPointerException ex) {
		}

		try {
			content = new String(message.getBytes("Content"));
		} catch (JMSException | NullPointerException ex) {
		}

	}

	/**
	 * Values are stored as given; a null string here makes JMQAsynchClient.send fail when it calls
	 * getBytes on it.
	 */
	public JMQMessagePackage(final int msgType, String compName, String compIP,
			String compFlag, String content) {
		setMsgType(msgType);
		setCompName(compName);
		setCompIP(compIP);
		setCompFlag(compFlag);
		setContent(content);
	}

	/**
	 * The array is stored without copying, so later changes by the caller show through
	 * getFileContent.
	 */
	public JMQMessagePackage(byte[] content, boolean nextPackage) {
		this.fileContent = content;
		this.nextPackage = nextPackage;
	}

	/**
	 * Reads from the wrapped message, so properties other than EvtType stay reachable after
	 * construction.
	 */
	public String getStringProperty(String key) throws JMSException {
		if (message != null)
			return message.getStringProperty(key);
		else
			throw new JMSException("message is null!");
	}

	public int getIntProperty(String key) throws JMSException {
		if (message != null)
			return message.getIntProperty(key);
		else
			throw new JMSException("message is null!");
	}

	public String getCompFlag() {
		return compFlag;
	}

	public String getCompIP() {
		return compIP;
	}

	public String getCompName() {
		return compName;
	}

	public String getContent() {
		return content;
	}

	public int getMsgType() {
		return msgType;
	}

	public boolean isNextPackage() {
		return nextPackage;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCompName(String compName) {
		this.compName = compName;
	}

	public void setCompIP(String compIP) {
		this.compIP = compIP;
	}

	public void setCompFlag(String compFlag) {
		this.compFlag = compFlag;
	}

	public void setNextPackage(boolean nextPackage) {
		this.nextPackage = nextPackage;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

}

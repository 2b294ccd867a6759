/*
 * Keeps one process-wide bus connection, built from /config/jmsConfig.properties and identified by
 * the local host address and the component name "SOC WEB". getInstance creates it on the first
 * call. The JMQCommConnection constructor connects at once, so that first call throws if the
 * broker cannot be reached. getJmqCommConnection reconnects a dropped link before handing it out,
 * and closeConnection disconnects it. The second connection slot is only stored and returned;
 * nothing here creates or closes it.
 */
package com.obvovio.commons.jms;

import com.obvovio.exception.EncryptionException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.jms.JMSException;

public class Connections {

	private static Connections instance;
	private JMQCommConnection jmqCommConnection;
	private JMQCommConnection jmqCommConnection2;

	public JMQCommConnection getJmqCommConnection2() {
		return jmqCommConnection2;
	}

	public void setJmqCommConnection2(JMQCommConnection jmqCommConnection2) {
		this.jmqCommConnection2 = jmqCommConnection2;
	}

	/**
	 * Calling this directly, outside getInstance, opens a separate broker connection. The empty
	 * compFlag passes the JMQCommConnection check, which rejects an empty name or IP but allows an
	 * empty flag.
	 */
	public Connections() throws IOException, EncryptionException, JMSException {
		InetAddress ia = InetAddress.getLocalHost();
		String IP = ia.getHostAddress();

		JMQCommPara jmqCP = new JMQCommPara("/config/jmsConfig.properties");
		jmqCommConnection = new JMQCommConnection(jmqCP, "SOC WEB", IP, "");
	}

	/**
	 * Synchronized on the class, so concurrent first calls still build a single instance.
	 */
	public static synchronized Connections getInstance() throws EncryptionException,
			IOException, JMSException {
		if (null == instance) {
			instance = new Connections();
		}
		return instance;
	}

	public JMQCommConnection getJmqCommConnection() {
		try {
			// A failed restore is swallowed, so the connection returned may still be down; callers
			// can check isConnected on it.
			if (!jmqCommConnection.isConnected())
				jmqCommConnection.restoreConnect();
		} catch (Exception ex) {
		}
		return jmqCommConnection;
	}

	public void closeConnection() {
		try {
			if (jmqCommConnection != null)
				jmqCommConnection.disconnect();
		} catch (Exception ex) {
		}
	}

	/**
	 * If the host address equals ServiceConst.LOCAL_IP, the method takes the last address of each
	 * network interface, keeps those that differ from LOCAL_IP, and returns the first one kept. An
	 * UnknownHostException or SocketException returns whatever was found so far, which may be
	 * null.
	 */
	private String getIpAddress() {
		String allipaddress = null;
		InetAddress ia = null;
		try {
			ia = InetAddress.getLocalHost();
			allipaddress = ia.getHostAddress();
			if (ServiceConst.LOCAL_IP.equalsIgnoreCase(allipaddress)) {
				ArrayList<String> addresses = new ArrayList<String>();
				Enumeration<NetworkInterface> netInterfaces = NetworkInterface
						.getNetworkInterfaces();
				while (netInterfaces.hasMoreElements()) {
					NetworkInterface ni = netInterfaces.nextElement();
					Enumeration<InetAddress> cardipaddress = ni
							.getInetAddresses();
					ia = cardipaddress.nextElement();
					allipaddress = ia.getHostAddress();
					while (cardipaddress.hasMoreElements()) {
						ia = cardipaddress.nextElement();
						allipaddress = ia.getHostAddress();
					}
					if (!ServiceConst.LOCAL_IP.equalsIgnoreCase(allipaddress)) {
						addresses.add(allipaddress);
					}
				}
				allipaddress = addresses.get(0);
			}
		} catch (UnknownHostException ex) {
		} catch (SocketException ex) {
		}
		return allipaddress;
	}

}

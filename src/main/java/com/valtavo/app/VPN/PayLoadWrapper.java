/*
 * Wraps a packet payload with its destination IP, destination port and source port, and converts
 * the wrapper to and from Java serialization bytes. On failure, convertBytes and convertObj both
 * print the exception and return null, so callers must check for null.
 */
package com.valtavo.app.VPN;

import com.valtavo.app.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PayLoadWrapper implements Serializable {
	/**
	 * Has to match on both ends for convertObj to read the bytes that convertBytes wrote.
	 */
	private static final long serialVersionUID = 5618440416534735766L;

	public static byte[] convertBytes(byte[] payload, String destIp, int destPort, int srcPort)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(new PayLoadWrapper(payload, destIp, destPort,srcPort));
			oos.flush();
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static PayLoadWrapper convertObj(byte[] bytes)
	{
		ByteArrayInputStream bis;
		try
		{
			bis = new ByteArrayInputStream(bytes);
			// Admits only the PayLoadWrapper and byte[] class names; any other name throws
			// InvalidClassException, which the catch turns into null. String fields need no entry,
			// since strings are written without a class descriptor.
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(PayLoadWrapper.class.getName()) && !name.equals(byte[].class.getName())) {
						throw new InvalidClassException(name, "Unexpected class");
					}
					return super.resolveClass(desc);
				}
			};
			return (PayLoadWrapper) ois.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	byte[] payload;
	String destIp;
	int destPort;
	int srcPort;
	
	public PayLoadWrapper(byte[] payload, String destIp, int destPort, int srcPort)
	{
		this.payload	=	payload;
		this.destIp		=	destIp;
		this.destPort	= 	destPort;
		this.srcPort	=	srcPort;
	}

	public int getSrcPort() {
		return srcPort;
	}
	public byte[] getPayload()
	{
		return payload;
	}

	public String getDestIp()
	{
		return destIp;
	}

	public int getDestPort()
	{
		return destPort;
	}

	@Override
	public String toString() {
		// The payload is decoded with the platform default charset, and only when ENABLE_LOGGER is
		// set.
		if(Constants.ENABLE_LOGGER)
			return "PayLoadWrapper [payload=" + new String(payload, 0, payload.length) + ", remoteIP=" + destIp
					+ ", port=" + destPort + ", transId=" + srcPort + "]";
		else return "log false";
	}
}

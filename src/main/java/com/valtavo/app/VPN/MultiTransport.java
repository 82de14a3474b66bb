/*
 * The constructor takes a server address, a string and bytes, and keeps none of them.
 */
package com.valtavo.app.VPN;

import java.net.InetSocketAddress;

public class MultiTransport
{
	public MultiTransport(InetSocketAddress server, String shared_secret, byte[] data)
	{
	}
}

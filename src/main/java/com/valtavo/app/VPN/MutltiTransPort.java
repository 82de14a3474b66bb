package com.valtavo.app.VPN;

import java.net.InetSocketAddress;

public class MutltiTransPort
{
	public MutltiTransPort(InetSocketAddress server, String shared_secret, byte[] data)
	{
	}
}

/*
 * Builds and manages an Android VPN interface for a tunnel, and supplies a byte transform for its
 * packet data. configure parses a space-separated parameter string into a VpnService.Builder,
 * closes any previous interface and establishes a new one. The stream getters then wrap that
 * interface's descriptor, so configure must succeed before they are called. close tears the
 * interface down on a background thread, and subclasses supply disconnect.
 */
package com.valtavo.app.VPN;

import android.content.Context;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.valtavo.app.DB.AllowedAppsHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An abstract class of Tunnel. To implement a Tunnel, one should extend this
 * class.
 * 
 */
public abstract class AbstractTunnel {
	String TAG = "AbstractTunnel";

	/**
	 * Static, so the last parsed address and prefix are shared by every tunnel instance.
	 */
	public static String address;
	public static String prefix;
	public static boolean isConnected = false;
	public String mServerAddress;
	public int mServerPort;
	public byte[] secret;
	public VoVpnService vpnService;

	public InetSocketAddress serverAddress;
	private ParcelFileDescriptor mInterface;
	private String mParameters;
	private FileInputStream in = null;
	private FileOutputStream out = null;
	private Context mContext;

	public AbstractTunnel(final String server, int serverPort, byte[] secret, VoVpnService service, Context context) {
		this.mServerAddress = server;
		this.mServerPort = serverPort;
		this.secret = secret;
		this.vpnService = service;
		this.serverAddress = new InetSocketAddress(mServerAddress, mServerPort);
		this.mContext = context;

	}

	public String configure(String parameters) throws Exception {

		// The same parameters with a live interface keep the current descriptor and streams.
		if (mInterface != null && parameters.equals(mParameters)) {
			Log.i(TAG, "Using the previous interface");
			return "";
		}

		// Configure a builder while parsing the parameters.
		VpnService.Builder builder = vpnService.new Builder();

		for (String parameter : parameters.split(" ")) {

			String[] fields = parameter.split(",");
			Log.e("field", fields[0] + "-----------");
			try {

				// An empty token makes charAt throw, and a missing field or a non-numeric prefix
				// also throws; each is rethrown below as IllegalArgumentException naming the
				// token.
				switch (fields[0].charAt(0)) {

				case 'a':
					// fields[1] = PrivateIP
					this.address = fields[1];
					this.prefix = fields[2];

					builder.addAddress(this.address, Integer.parseInt(this.prefix));
					
					break;

				case 's':
					builder.addSearchDomain(fields[1]);
					break;

				}
				builder.addRoute("0.0.0.0", 0);
				builder.addDnsServer("8.8.8.8");
				builder.setMtu(1500);
				if(fields !=null && fields.length>1)
					Log.i(TAG," xxxxxxxxxxxx "+fields[0]+" - "+fields[1]);
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalArgumentException("Bad parameter: " + parameter);
			}
		}

		// Close the old interface since the parameters have been changed.
		try {
			// On the first call mInterface is null, and the resulting exception is swallowed here.
			mInterface.close();
		} catch (Exception e) {
			// Ignore.
		}

		AllowedAppsHelper helper = new AllowedAppsHelper(mContext);
		String packages[] = helper.getAllAllowedPackageList();
		
		// Per-app filtering is only applied on Lollipop and above, and only when the helper
		// returns at least one package.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && packages.length>0)
		{
			
			for (String packageName : packages) {
				builder.addAllowedApplication(packageName);
			}
		}
		
		// Create a new interface using the builder and save the parameters.
		Log.i(TAG, "New interface: " + mServerAddress);
		mInterface = builder.setSession(mServerAddress).establish();
		// Streams of the old interface are dropped, so the getters wrap the new one.
		in = null;
		out = null;
		mParameters = parameters;
		Log.i(TAG, "New interface: " + parameters);
		Log.i(TAG, "New interface: " + mInterface.getFileDescriptor());
		return "";
	}

	/**
	 * The stream is created lazily from the current descriptor and cached until configure resets
	 * it.
	 */
	public InputStream getConsumerInputStream() {
		if (null == in) {
			in = new FileInputStream(mInterface.getFileDescriptor());
		}
		return in;
	}

	public OutputStream getConsumerOutputStream() {
		if (null == out) {
			out = new FileOutputStream(mInterface.getFileDescriptor());
		}
		return out;
	}

	public void close() {
		isConnected = false;
		// The close runs off the caller's thread, so mInterface may still be set briefly after
		// close returns.
		new Thread() {
			public void run() {
				try {
					if (mInterface != null) {
						mInterface.close();
					}
					SSHTunnel.disconnect();
					mInterface = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();

	}
	public abstract void disconnect(String message) throws Exception;


	public static byte[] encrypt(byte[] bytes, int length) {
		// swaps the 2-bit groups of each byte (symmetric, so it also decrypts)
		int i;
		// For example, 0x1B (bit groups 00 01 10 11) becomes 0xE4 (11 10 01 00). Only the first
		// length bytes change, and the array is modified in place.
		for (i = 0; i < length; i++)
			bytes[i] = (byte) ((bytes[i] & 0x3) << 6 | (bytes[i] & 0xC) << 2
					| (bytes[i] & 0x30) >> 2 | (bytes[i] & 0xC0) >> 6);

		return bytes;
	}




	/**
	 * Reversing the bit groups twice restores the byte, so decrypt simply applies encrypt again.
	 */
	public static byte[] decrypt(byte[] bytes, int length) {
		return encrypt(bytes, length);
	}
}

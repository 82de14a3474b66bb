/*
 * Picks one server endpoint from the network entries. It then either builds a CommonChannel
 * straight from that entry, or runs a handshake over SSL, TCP/HTTP, UDP or an SSH-forwarded local
 * port and builds the CommonChannel from the JSON reply. The constructor calls fetch at once, so
 * all network work runs on the constructing thread. fetch calls itself again on failures until
 * fetchCount reaches 3, then reports through sendMessageToMain. splitResponse expands the reply's
 * port lists through convertToStringArray and stores the reply id in the static INDEX and in
 * preferences. cancel sets a flag that stops any later assignment of voVpnService.abstractTunnel.
 */
package com.valtavo.app.VPN;

import android.content.Context;
import android.util.Log;

import com.valtavo.app.Constants;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.ServiceConstants;
import com.valtavo.app.Utility.SessionLogUtils;
import com.valtavo.app.Utility.VPNHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeChannel extends AbstractTunnel implements Runnable {

	VoVpnService voVpnService;
	byte mSharedSecret[];
	boolean isUDP;
	/**
	 * Starts at 1 and rises with each failed attempt; fetch stops retrying once the catch blocks
	 * find it at 3.
	 */
	private int fetchCount = 1;
	/**
	 * Checked before each CommonChannel is assigned to voVpnService.abstractTunnel; only cancel
	 * sets it.
	 */
	boolean isCanceled = false;
	
	Socket handShakeSocket;
	boolean isEncrypted;
	String[] network;
	String pin;
	DatagramPacket datagramSendPacket;
	DatagramSocket handshakeDatagramSocket;
	ChannelConstants channelConstants=new ChannelConstants();
	boolean isConnected;
	/**
	 * Holds the latest handshake reply and is passed into each handshake call; it starts as "0".
	 */
	String response="0";
	/**
	 * Static, so every instance shares them. INDEX is the id from the latest reply; LAST_INDEX is
	 * the id an earlier reply saved, read back from preferences in fetch.
	 */
	public static String INDEX="0";
	public static String LAST_INDEX="0";

	public HandshakeChannel(String mServerAddress, byte[] mSharedSecret,
			VoVpnService voVpnService, Context mContext, boolean isEncrypted,
			String[] network, String pin) {
		super(mServerAddress, 0, mSharedSecret, voVpnService, mContext);
		this.isEncrypted = isEncrypted;
		this.network = network;
		this.voVpnService = voVpnService;
		this.mSharedSecret = mSharedSecret;
		this.pin = pin;
		// isCanceled is still false at this point, so construction always runs fetch.
		if(!isCanceled){
			fetch();	
		}
		
	}

	/**
	 * Expands entries of the form value, value,pcM, value,scN or value,scN,pcM. For
	 * ["a","b,sc3,pc7","c,pc2"] it returns ["a","b,7","b,7","b,7","c,2"].
	 */
	private String[] convertToStringArray(JSONArray array) {
		// Starts with at least ten slots and is trimmed to pos at the end, so an empty array gives
		// an empty result.
		String result[] = new String[Math.max(10, array.length())];
		int pos=0;
		for (int i = 0; i < array.length(); i++) {
			// Extract value from result array list

			try {
				String parts[]=array.getString(i).split(",");
				int copies=10;
				if(parts.length>1)
				{
					
					// scN repeats the value N times, and a following pcM turns each copy into
					// "value,M". A non-numeric N throws, is caught below, and the entry is
					// skipped.
					if(parts[1].startsWith("sc"))
					{
						copies=Integer.parseInt(parts[1].replace("sc", ""));
						String[] entries=new String[copies];
						for(int j=0;j<copies;j++)
							{
							entries[j]=parts[0];
							}
						
						if(parts.length>2)
						{
							if(parts[2].startsWith("pc"))
							{
								for(int j=0;j<copies;j++)
								{
								entries[j]=parts[0]+","+parts[2].replace("pc", "");
								}
							}
						}
						
						Log.e("valds","len - >"+pos+" src pos - >"+pos+" pos - >"+copies+" val ->"+Arrays.toString(entries));
						// room for these copies and one for each later entry
						result = Arrays.copyOf(result, Math.max(result.length, pos + copies + array.length() - i - 1));
						System.arraycopy(entries, 0, result, pos, copies);
						pos=pos+copies;
					}
					else {
						// A second part that is neither scN nor pcM drops the entry.
						if(parts[1].startsWith("pc"))
						{
							result[pos] = parts[0]+","+parts[1].replace("pc", "");
							pos=pos+1;
						}
						
					}
				}
				else{
				result[pos] = parts[0];
				pos=pos+1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
		result=Arrays.copyOf(result, pos);
		return result;
	}

	/**
	 * Builds the request, opens a socket for the chosen connection's prefix, and passes the
	 * handshake reply to splitResponse. Each retry is a nested call to fetch.
	 */
	public void fetch() {
		channelConstants=new ChannelConstants();
		String lastConnectionID=PrefUtil.getStringPreference(voVpnService.getApplicationContext(), Constants.LAST_CONNECTION_ID);
		if(lastConnectionID!=null){
			LAST_INDEX=lastConnectionID;
		}
		// An empty network list gives an empty connection, which matches no prefix below and
		// leaves response at its previous value.
		String connection=network.length>0?network[VPNHelper.generateRandom(0, network.length-1)]:"";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Connection", connection);
		} catch (JSONException e2) 
		{
			e2.printStackTrace();
		}
		
		// Entries look like prefix:port[:type]; index 1 is the port and index 2, if present, is
		// the connection type.
		String ipPort[]=connection.split(":");
		String[] upload = new String[0];
		String[] download = new String[0];
		JSONObject peculiarPort=new JSONObject();

		
		String request=null;
		try{
			SessionLogUtils.insertSessionDetails(jsonObject, voVpnService, false);
		}catch (Exception e) {
			
		}
		try {
			
			request=ServiceConstants.HANDSHAKE_FETCH_REQUEST	;
			
			// A type of 1 or less skips the handshake. upload gets one "scheme:port" entry, and
			// download gets the same entry unless the type is 0. For "sl:443:1" both lists are
			// ["ssl:443"] and peculiarPort is {"ssl":"443"}; "sl:443:0" leaves download empty. A
			// non-numeric type throws into the generic catch below.
			if(ipPort.length>2)
			{
				
				if(Integer.parseInt(ipPort[2])>1)
				{
					// larger connection types go through the handshake below
				}
				else
				{
					int connectionType=Integer.parseInt(ipPort[2]);
					if (connection.startsWith("sl")) {
						upload = new String[1];
						upload[0]="ssl:" + connection.split(":")[1];
						if(connectionType!=0)
						download = new String[1];
						if(connectionType!=0)
						download[0]="ssl:" + connection.split(":")[1];
						
					}
					else if (connection.startsWith("tp")
							|| connection.startsWith("ht")) {
						upload = new String[1];
						upload[0]="http:" + connection.split(":")[1];
						if(connectionType!=0)
						download = new String[1];
						if(connectionType!=0)
						download[0]="http:" + connection.split(":")[1];
						
					}
					else if (connection.startsWith("up")
							|| connection.startsWith("ds")) {
						upload = new String[1];
						upload[0]="udp:" + connection.split(":")[1];
						if(connectionType!=0)
							download = new String[1];
						if(connectionType!=0)
						download[0]="udp:" + connection.split(":")[1];
						
					} else if (connection.startsWith("sh")) {
						// ssh gets only an upload entry, but its port is recorded below under the
						// "http" key.
						upload = new String[1];
						upload[0]="ssh:" + connection.split(":")[1];
						
					}
					try{
						if(connection.startsWith("sh"))
						{
							peculiarPort.put("http", connection.split(":")[1]);
						}
						else
						{
							if(connection.startsWith("up")
									|| connection.startsWith("ds"))
							{
								peculiarPort.put("udp", connection.split(":")[1]);	
							}
							else if(connection.startsWith("sl"))
							{
								peculiarPort.put("ssl", connection.split(":")[1]);	
							}
							else if(connection.startsWith("tp")
									|| connection.startsWith("ht"))
							{
								peculiarPort.put("http", connection.split(":")[1]);	
							}
						}
					}catch (Exception e) {
					}
					if(Constants.ENABLE_LOGGER) Log.e("data", Arrays.toString(upload)+"\n"+Arrays.toString(download)+" ----"+download.length);
					if(!isCanceled){
						voVpnService.abstractTunnel = new CommonChannel(mServerAddress,vpnService, mSharedSecret,
								voVpnService,pin,true,true, false,upload,download,upload.length,download.length,peculiarPort);	
					}
					return;
				}
			}
			// On reconnect, PROTOCOL_FINAL_INDEX is appended to the request.
			if(voVpnService.isReconnect)
			{
				request = ServiceConstants.HANDSHAKE_FETCH_REQUEST
						+ ServiceConstants.PROTOCOL_FINAL_INDEX;
			}
			
			// The SSL and TCP/HTTP handshakes use a 5-second read timeout. A timeout throws
			// SocketTimeoutException and takes the retry path below.
			if (connection.startsWith("sl")) {
				handShakeSocket = channelConstants.getSSLSocket(
						InetAddress.getByName(mServerAddress), Integer.parseInt(connection
								.split(":")[1]));
				handShakeSocket.setSoTimeout(5000);
				response = channelConstants.handshakeTcp(this, handShakeSocket,response, false, pin,request,"");
				
			}
			else if (connection.startsWith("tp")
					|| connection.startsWith("ht")) {
				handShakeSocket = channelConstants.getTCPSocket(InetAddress.getByName(mServerAddress),
						Integer.parseInt(connection.split(":")[1]));
				handShakeSocket.setSoTimeout(5000);
				response = channelConstants.handshakeHttp(this, handShakeSocket, false,response, false,request,"");
				}
			else if (connection.startsWith("up")
					|| connection.startsWith("ds")) {
				isUDP=true;
				
				// UDP runs a handshake only when the stored UDP details mark "used" as "1".
				// Otherwise it builds the channel at once, with one udp upload entry, an empty
				// download list and an empty peculiarPort.
				if(new DBHelper(vpnService).getUdpDetails().get("used").equals("1"))
				{
					InetSocketAddress inetSocketAddress=new InetSocketAddress(mServerAddress, Integer.parseInt(connection
							.split(":")[1]));
					response = channelConstants.handshakeUDP(this, inetSocketAddress,response,false,pin,request);
				}
				else
				{
					if(Constants.ENABLE_LOGGER) Log.e("udp port", connection
							.split(":")[1]);
					
					    String upload_udpPort[] = new String[1];
						upload_udpPort[0] = "udp:" + connection
								.split(":")[1];
						if(!isCanceled){
							voVpnService.abstractTunnel = new CommonChannel(mServerAddress,vpnService, mSharedSecret,
									voVpnService,pin,true,true, false,upload_udpPort,download,upload_udpPort.length,download.length,peculiarPort);	
						}
						
						return;
					
				}
				}
			else if (connection.startsWith("sh")) {
				
				int port = 9090;
				try {
					ServerSocket ss = new ServerSocket(0);
					port = ss.getLocalPort();
					ss.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				SSHTunnel.init("codec", vpnService.reversedPrefix(mServerAddress)
						+ "g729.class", mServerAddress, 22, vpnService);
				SSHTunnel.pf(mServerAddress, Integer.parseInt(connection
						.split(":")[1]), port, vpnService);
				handShakeSocket = channelConstants.getTCPSocket(InetAddress.getByName("127.0.0.1"), port);
				
				response = channelConstants.handshakeHttp(this, handShakeSocket, false, response,isEncrypted,request,"");
				
				
			}
		isConnected=false;
		// An empty reply calls voVpnService.reconnect instead of being parsed.
		if(response.equals(""))
		{
			voVpnService.reconnect();
			return;
		}
		splitResponse(response);
		}
		 catch (SocketTimeoutException e) {
			e.printStackTrace();
			// Timeouts are counted before the check. Starting at 1, the first timeout makes 2 and
			// refetches; the second makes 3 and reports CONNECTION_TIMED_OUT.
			fetchCount++;
			try {
				 jsonObject = new JSONObject();
				jsonObject.put("Exception", e.getMessage());
				if(fetchCount<3)
				{
				jsonObject.put("action", "refetch");
				}
				else
				{
					jsonObject.put("action", "Disconnect");
				}
			} catch (JSONException e2) 
			{
				e2.printStackTrace();
			}
			try{
				SessionLogUtils.insertSessionDetails(jsonObject, vpnService, true);
			}catch (Exception e2) {
			}
			if(fetchCount<3)
			{
			fetch();
			}
			else
			{
			vpnService.sendMessageToMain("Cannot Connect, Please Try Again !", Constants.CONNECTION_TIMED_OUT, mServerAddress);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				 jsonObject = new JSONObject();
				jsonObject.put("Exception", e.getMessage());
				jsonObject.put("action", "DisConnect");
				
			} catch (JSONException e2) 
			{
				e2.printStackTrace();
			}
			try{
				SessionLogUtils.insertSessionDetails(jsonObject, vpnService, true);
			}catch (Exception e2) {
			}
			// Other failures are checked before they are counted. From 1, they refetch at 2 and
			// again at 3, and the third failure reports CONNECTION_REFUSED. Both catch blocks
			// share the one counter.
			if(fetchCount<3)
			{
				fetchCount++;
			fetch();
			}
			else
			{
				vpnService.sendMessageToMain("Cannot Connect, Please Try Again !", Constants.CONNECTION_REFUSED, mServerAddress);
			}
		}
		
	}
	
	
	@Override
	public void run() {
		
	}
	
	/**
	 * Expects a JSON object holding "pm" (the port map handed to CommonChannel), "p" with "up",
	 * "dp" and "id", and an optional "e". A missing key throws JSONException, which reaches the
	 * generic catch in fetch and its retry. A reply that VPNHelper.isJSONValid rejects builds
	 * nothing.
	 */
	private void splitResponse(String response) throws Exception {
		if(VPNHelper.isJSONValid(response))
	{
	JSONObject jsonObjectMain;
	jsonObjectMain = new JSONObject(response);
	JSONObject peculiarPort=jsonObjectMain.getJSONObject("pm");
		JSONObject jsonObject = jsonObjectMain
			.getJSONObject("p");
		
	JSONArray jsonArrayUp = jsonObject.getJSONArray("up");
	JSONArray jsonArrayDown = jsonObject.getJSONArray("dp");
	boolean isHeaderEncrypted=false;
	if(jsonObjectMain.has("e"))
	{
		// Only "h" turns header encryption on; any other value, or no "e" key, leaves it off.
		isHeaderEncrypted=jsonObjectMain.getString("e").equals("h");
	}
	
	INDEX=jsonObject.getString("id");
	
	// Saving the id lets the next fetch load it into LAST_INDEX.
	PrefUtil.setStringPreference(voVpnService.getApplicationContext(), Constants.LAST_CONNECTION_ID, INDEX);
	
	String[] upload = this.convertToStringArray(jsonArrayUp);
	String[] download = this.convertToStringArray(jsonArrayDown);
	JSONObject protocolDetails =null;
	try {
		 protocolDetails = new JSONObject();
		protocolDetails.put("Upload", Arrays.toString(upload));
		protocolDetails.put("Download", Arrays.toString(download));
	} catch (JSONException e1) {
		e1.printStackTrace();
	}
	try{
		SessionLogUtils.insertSessionDetails(protocolDetails, voVpnService, false);
	}catch (Exception e2) {
	}
	if(Constants.ENABLE_LOGGER) Log.e("data", Arrays.toString(upload)+"\n"+Arrays.toString(download)+" ----"+download.length);
	
	if(!isCanceled){
		voVpnService.abstractTunnel = new CommonChannel(mServerAddress,vpnService, mSharedSecret,
				voVpnService,pin,true,true,isHeaderEncrypted, upload,download,upload.length,download.length,peculiarPort);	
	}
	
	
	}
	}
	
	/**
	 * Only blocks later channel assignment; a fetch already running still completes its network
	 * steps.
	 */
	public void cancel(){
			isCanceled=true;
		}

	@Override
	public void disconnect(String regularClose) throws Exception {
		
	}
}

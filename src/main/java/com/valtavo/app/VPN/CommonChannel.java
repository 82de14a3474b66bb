/*
 * Carries tunnel packets between the VPN service's consumer streams and a remote server over one
 * or more upload sockets and optional separate download sockets, each built from a protocol spec
 * as SSL, plain TCP ("http"), UDP/"dns", or an SSH port forward that is then handshaked as "http".
 * run() handshakes every upload slot, then startTunneling starts a thread that reads packets from
 * the consumer input, prefixes a 4-byte header and sends each on a chosen upload slot, while
 * receivePackets threads read framed data back and hand it to writeToTun. A slot can be replaced
 * after a set number of packets, and generation counters tell the reader of a replaced socket to
 * close it quietly instead of ending the session. writeToTun opens the download sockets once
 * enough traffic has arrived, received sequence ids feed a lost-packet tally, and disconnect sends
 * a close frame and writes the counters to the session log.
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
import com.valtavo.app.Utility.VPNUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as the connection thread; isConnected, sequence_number, the socket arrays and the counters
 * below are read and written by the upload thread, every reader thread and the short-lived
 * switching threads.
 */
public class CommonChannel extends AbstractTunnel implements Runnable {
    /**
     * Builds frame headers, sockets, handshakes and ping payloads, and holds the udpIps/udpPort
     * pair that separateIp fills and initiateUdps reads.
     */
    public ChannelConstants channelConstants;
    final String TAG = "SSLTransPort";
    private VoVpnService voVpnService;
    private String pin;
    /**
     * Set by the switching thread when upload slot 0 is replaced while there are no download
     * slots; the upload loop clears it and starts a reader for the new socket.
     */
    boolean isNew;
    private Boolean isSecondSocket;
    private boolean isEncrypted;
    private boolean isHeaderEncrypted = false;
    /**
     * Frame id written into byte 1 of each upload header; run() resets it to 0, and after each
     * send it advances so that it cycles 1..127 (127 goes to 0 and is then incremented to 1).
     */
    private int sequence_number = 1;
    /**
     * Read-timeout bookkeeping: receive_id is the id of the last received frame, and two timeouts
     * in a row without a new receive_id restart the VPN (see the SocketTimeoutException branch).
     */
    private int lastSocketReceivedId = 0, dummySocketCount = 1, receive_id = 1;
    /**
     * Number of upload and download slots; every per-slot array is sized from these, and rxCount 0
     * means downloads arrive on upload slot 0.
     */
    private int txCount, rxCount;
    /**
     * Session id returned by each handshake and passed into the next one; reset to "0" before a
     * fresh connect so the server starts a new session.
     */
    private String id = "0";
    private long upload = 0;
    private long download = 0;
    /**
     * Per-slot sockets and templates: a TCP/SSL slot uses the Socket arrays, a UDP/dns slot uses
     * the DatagramSocket and the DatagramPacket that reached the server during probing.
     */
    private Socket[] sendSockets;
    private Socket[] receiveSockets;
    private DatagramSocket[] datagramSendSocket;
    private DatagramSocket[] datagramReceiveSocket;
    private DatagramPacket[] datagramSendPacket;
    private DatagramPacket[] datagramReceivePacket;
    /**
     * Protocol specs per slot, such as "ssl", "ssl:443" or "udp:5353,200": a protocol prefix, an
     * optional ":port" (otherwise protoObject supplies the port under the protocol key) and an
     * optional ",switchCount".
     */
    private String[] up;
    private String[] down;
    /**
     * Becomes true once the download sockets are handshaked; from then on the readers on the
     * upload socket stop and download slots may be switched.
     */
    private boolean rxCreated = false;
    boolean isFirst = true;
    /**
     * Generation of upload socket 0, raised each time it is replaced while there are no download
     * slots; readers started for an older generation close their socket on timeout or EOF.
     */
    int lastSocketCount = 0;
    /**
     * Packets sent on each upload slot since its last replacement; compared with upSwitchCount to
     * decide when to replace the slot.
     */
    int[] upSocketCount;
    int[] udpTxPorts;
    int[] udpRxPorts;
    /**
     * Switch thresholds per slot from the spec's ",N" suffix; 0 means the slot is never replaced.
     */
    int[] dpSwitchCount;
    int[] upSwitchCount;
    int[] downSocketCount;
    /**
     * Local port of the upload socket most recently replaced per slot, so a second switch request
     * for the same old socket returns without opening another one.
     */
    int[] closedLocalPort;
    JSONObject protoObject;
    /**
     * Replaced in run() by the current NAT address and compared with the stored last NAT address.
     */
    String newNatIp = "127.1.1.1";
    /**
     * pingCount counts pings sent since the last uploaded packet; when it equals mainPingCount
     * (preference, 30 by default) a read timeout ends the session.
     */
    int pingCount = 0, mainPingCount = 30;
    DatagramPacket sendPacket;
    /**
     * txSwitchSocket is set when a udp/dns spec is handshaked with at most one upload slot; it
     * makes initiateUdps skip the server handshake for an existing socket and stops replaced UDP
     * sockets from getting a close frame.
     */
    boolean txSwitchSocket = false, rxSwitchSocket = false;
    /**
     * Sent and received frame counts, written to the session log by disconnect.
     */
    int send_packets_count = 0, receive_packet_count = 0;
    String msg = "";
    int count = 0, receiver = 100, lastSocket = 0;
    int last_rxCount = 0, lastReceiveSocketCount = 0;
    /**
     * Receive window of 127 slots: index seq-1 is set when frame seq arrives, and slots still 0
     * when the window is swapped count as lost.
     */
    int[] rx_array = new int[127];
    /**
     * last_receive_seq tracks the in-order position, wait_count how many out-of-order frames were
     * tolerated, total_lost_packets the running loss total.
     */
    int last_receive_seq = 0, wait_count = 1, total_lost_packets = 0;
    /**
     * Guards the lazy download-socket setup in writeToTun so only one attempt runs at a time; a
     * failed attempt sets it back to true.
     */
    boolean retry = true;
    int countOfAttempt = 0;

    /**
     * Stores the configuration and sizes the per-slot arrays; the download arrays are created only
     * when pref_rx is above 0 and stay null otherwise, so every download-side access is behind an
     * rxCount or rxCreated check.
     */
    public CommonChannel(String tServerAddress, VoVpnService service, byte[] secret, Context context,
                         String tPin, boolean tIsSecondSocket, boolean tIsEncrypted, boolean isHeaderEncrypted,
                         String[] protocolUp, String[] protocolDown, int pref_tx, int pref_rx, JSONObject prData) {
        super(tServerAddress, 80, secret, service, context);
        voVpnService = service;
        channelConstants = new ChannelConstants();
        pin = tPin;
        isSecondSocket = tIsSecondSocket;
        up = protocolUp;
        down = protocolDown;
        txCount = pref_tx;
        rxCount = pref_rx;
        isEncrypted = tIsEncrypted;
        protoObject = prData;
        this.isHeaderEncrypted = isHeaderEncrypted;
        sendSockets = new Socket[txCount];
        datagramSendSocket = new DatagramSocket[txCount];
        datagramSendPacket = new DatagramPacket[txCount];
        upSwitchCount = new int[txCount];
        upSocketCount = new int[txCount];
        closedLocalPort = new int[txCount];

        if (Constants.ENABLE_LOGGER) {
            Log.i("TX RX socket counts", txCount + " " + rxCount);
        }
        udpTxPorts = new int[txCount];
        if (rxCount > 0) {
            receiveSockets = new Socket[rxCount];
            datagramReceiveSocket = new DatagramSocket[rxCount];
            datagramReceivePacket = new DatagramPacket[rxCount];
            udpRxPorts = new int[rxCount];
            dpSwitchCount = new int[rxCount];
            downSocketCount = new int[rxCount];
        }
        // The threshold of unanswered pings comes from preferences, falling back to the field's
        // initial value of 30.
        mainPingCount = PrefUtil.getIntegerPreference(this.voVpnService, Constants.PREF_PING_COUNT, mainPingCount);
    }

    @Override
    public void run() {
        // A canceled service starts nothing and the thread ends at once.
        if (!voVpnService.isCanceled) {
            try {
                try {
                    String lastIp = PrefUtil.getStringPreference(voVpnService, Constants.PREF_LAST_NAT);
                    // A NAT address equal to the stored one reuses the cached IP details; a
                    // changed one refreshes them. Any failure here is swallowed and msg stays "",
                    // which initiateUdps later turns into "hello".
                    newNatIp = VPNUtils.getNatip(voVpnService);
                    if (lastIp != null && lastIp.trim().equals(newNatIp.trim())) {
                        msg = getIpDetails(false);
                    } else {
                        msg = getIpDetails(true);
                    }
                } catch (Exception e) {
                }
                // The first uploaded frame therefore carries id 0; later frames cycle 1..127.
                sequence_number = 0;
                connectAndHandshake(up, true);
                startTunneling();
                voVpnService.sendMessageToMain("Connected", Constants.CONNECTION_SUCCESS, "");
            } catch (java.net.SocketTimeoutException e) {
                try {
                    Log.e("Exception", e.getMessage() + " reconnecting");
                    e.printStackTrace();
                    Thread.sleep(2000);
                    JSONObject data = new JSONObject();
                    try {
                        data.put("Exception", e.getMessage());
                        data.put("action", "refetch");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        SessionLogUtils.insertSessionDetails(data, vpnService, true);
                    } catch (Exception e1) {
                    }
                    id = "0";
                    connectAndHandshake(up, true);
                    startTunneling();
                    voVpnService.sendMessageToMain("Connected", Constants.CONNECTION_SUCCESS, "");
                } catch (Exception e1) {
                    // one more attempt before giving up
                    try {
                        // Both retries log the first timeout's message, not the exception of the
                        // failed retry.
                        Log.e("Exception", e.getMessage() + " reconnecting");
                        Thread.sleep(2000);
                        JSONObject data = new JSONObject();
                        try {
                            data.put("Exception", e.getMessage());
                            data.put("action", "refetch");
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        try {
                            SessionLogUtils.insertSessionDetails(data, vpnService, true);
                        } catch (Exception e2) {
                        }
                        id = "0";
                        connectAndHandshake(up, true);
                        startTunneling();
                        voVpnService.sendMessageToMain("Connected", Constants.CONNECTION_SUCCESS, "");
                    } catch (Exception e2) {
                        voVpnService.disConnectVPN("timeout");
                        e2.printStackTrace();
                    }
                    e1.printStackTrace();
                }
            } catch (Exception e) {
                if (Constants.ENABLE_LOGGER) {
                    Log.e(TAG, "Got " + e.toString());
                }
                e.printStackTrace();
                voVpnService.reconnect();
            }
        }
    }

    /**
     * Handshakes every slot on one side in order: upload slot 0 asks for RECEIVE_AND_SEND, other
     * upload slots DOWNLOAD_STRING, and download slots UPLOAD_STRING. For up = {"ssl,200",
     * "udp:5353"}, slot 0 is SSL on protoObject's "ssl" port with switch count 200, and slot 1 is
     * UDP on port 5353 with switch count 0. A failing slot throws and leaves the later slots
     * unopened.
     */
    private void connectAndHandshake(String[] mServerWithPort, boolean isUpSock) throws Exception {
        int iterationCount = isUpSock ? txCount : rxCount;
        String initialHandshakeMessage = ServiceConstants.UPLOAD_STRING;
        for (int i = 0; i < iterationCount; i++) {
            if (isUpSock) {
                initialHandshakeMessage = i == 0 ? ServiceConstants.RECEIVE_AND_SEND : ServiceConstants.DOWNLOAD_STRING;
            }
            // Field 0 holds protocol and optional port, field 1 the optional switch count read at
            // the end of the loop.
            String ServerWithPort[] = mServerWithPort[i].split(",");
            Log.e("proto", "---" + mServerWithPort[i]);
            if (mServerWithPort[i].startsWith("ssl")) {
                initiateSSL(mServerWithPort[i], i, isUpSock, initialHandshakeMessage);
            } else if (mServerWithPort[i].startsWith("http")) {
                initiateHttp(mServerWithPort[i], i, isUpSock, initialHandshakeMessage);
            } else if (mServerWithPort[i].startsWith("dns") || mServerWithPort[i].startsWith("udp")) {
                // True when there is at most one upload slot; it switches initiateUdps and the
                // close logic into socket-reuse mode.
                if (txCount - 1 < 1) {
                    txSwitchSocket = true;
                }
                initiateUdps(mServerWithPort[i], i, isUpSock, initialHandshakeMessage);
            } else if (mServerWithPort[i].startsWith("ssh")) {
                // Finds a free local port by binding port 0 and closing it at once, falling back
                // to 9090 if the bind fails.
                int localPort = 9090;
                try {
                    ServerSocket socket = new ServerSocket(0);
                    localPort = socket.getLocalPort();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The remote port is the spec's explicit ":port", or protoObject's value under the
                // spec's protocol key.
                int remotePort = ServerWithPort[0].split(":").length > 1 ? Integer.parseInt(ServerWithPort[0].split(":")[1]) : protoObject.getInt(ServerWithPort[0].split(":")[0]);
                SSHTunnel.init("codec", voVpnService.reversedPrefix(mServerAddress) + "g729.class", mServerAddress, 22, voVpnService);
                SSHTunnel.pf(mServerAddress, remotePort, localPort, voVpnService);
                // The spec in the shared array is overwritten with "http", so later switches of
                // this slot take the http branch and look up protoObject's "http" port.
                mServerWithPort[i] = "http";
                initiateHttp(mServerWithPort[i], i, isUpSock, initialHandshakeMessage);
            }
            // Parsed from the spec split before the SSH branch rewrites it, so an SSH slot keeps
            // its switch count.
            int socketSwitchCount = ServerWithPort.length > 1 ? Integer.parseInt(ServerWithPort[1]) : 0;
            if (isUpSock) {
                upSwitchCount[i] = socketSwitchCount;
            } else {
                dpSwitchCount[i] = socketSwitchCount;
            }
        }
        // Only the download side sets rxCreated, which makes the readers on upload socket 0 exit,
        // and then starts one reader per download slot.
        if (!isUpSock) {
            rxCreated = true;
            continueWithMultiSocket();
        }
    }

    //Main loop for uploading
    void startTunneling() {
        // Set before any thread starts, because the upload loop and every reader loop run only
        // while it is true.
        isConnected = true;
        Thread txReceiver = new Thread() {
            @Override
            public void run() {
                try {
                    Socket socket = sendSockets[0];
                    while (isConnected) {
                        // Each packet goes to a randomly picked upload slot, so consecutive frames
                        // can leave on different sockets and protocols.
                        int sockPos = VPNHelper.generateRandom(0, txCount - 1);
                        byte[] packet = new byte[3000];
                        // Blocks until the consumer stream gives the next packet, of at most 3000
                        // bytes.
                        int length = getConsumerInputStream().read(packet);
                        upload = upload + length;
                        if (length > 0) {
                            // When a slot has sent exactly its threshold of frames (for example
                            // 200 with ",200"), its counter is reset and a background thread
                            // replaces that socket while this packet still goes out on the old
                            // one.
                            if ((upSwitchCount[sockPos] != 0) && (upSwitchCount[sockPos] == upSocketCount[sockPos])) {
                                upSocketCount[sockPos] = 0;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (Constants.ENABLE_LOGGER) {
                                                Log.d("New Sock Creation", "Socket Position -->" + sockPos);
                                            }
                                            String initialHandshake = ServiceConstants.DOWNLOAD_STRING;
                                            // Mirrors connectAndHandshake: without download slots,
                                            // the new socket 0 must again ask the server to both
                                            // receive and send.
                                            if (rxCount == 0 && sockPos == 0) {
                                                initialHandshake = ServiceConstants.RECEIVE_AND_SEND;
                                            }
                                            if (up[sockPos].startsWith("ssl")) {
                                                Socket oldSocket = sendSockets[sockPos];
                                                // A 5 s timeout lets the old socket's reader hit a
                                                // read timeout soon, so it can notice the newer
                                                // generation and close the socket.
                                                oldSocket.setSoTimeout(5000);
                                                // If this same socket was already replaced, a second
                                                // trigger would open a duplicate, so it stops here.
                                                if (closedLocalPort[sockPos] == oldSocket.getLocalPort()) {
                                                    return;
                                                } else {
                                                    closedLocalPort[sockPos] = oldSocket.getLocalPort();
                                                    // initiateSSL stores the new socket into
                                                    // sendSockets[sockPos], so the upload loop switches
                                                    // to it on its next pick of this slot.
                                                    initiateSSL(up[sockPos], sockPos, true, initialHandshake);
                                                    // Without receive sockets, a new upload socket 0
                                                    // also carries downloads: bumping lastSocketCount
                                                    // and setting isNew makes the loop start a reader
                                                    // for it. Otherwise the old socket is closed after
                                                    // 1 s so frames already in flight can finish.
                                                    if (rxCount == 0 && sockPos == 0) {
                                                        lastSocketCount = lastSocketCount + 1;
                                                        isNew = true;
                                                    } else {
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    Thread.sleep(1000);
                                                                    closeSocket(oldSocket, null, null, false);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }).start();
                                                    }

                                                }
                                            } else if (up[sockPos].startsWith("http")) {
                                                Socket oldSocket = sendSockets[sockPos];
                                                oldSocket.setSoTimeout(5000);
                                                if (closedLocalPort[sockPos] == oldSocket.getLocalPort()) {
                                                    return;
                                                } else {
                                                    closedLocalPort[sockPos] = oldSocket.getLocalPort();
                                                    // Same flow as the SSL branch, with a plain TCP
                                                    // socket and the HTTP handshake.
                                                    initiateHttp(up[sockPos], sockPos, true, initialHandshake);
                                                    if (rxCount == 0 && sockPos == 0) {
                                                        lastSocketCount = lastSocketCount + 1;
                                                        isNew = true;
                                                    } else {
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    Thread.sleep(1000);
                                                                    closeSocket(oldSocket, null, null, false);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }).start();
                                                    }

                                                }
                                            } else if (up[sockPos].startsWith("dns") || up[sockPos].startsWith("udp")) {
                                                // UDP slots have no closedLocalPort guard; the old
                                                // socket and its template are kept so the delayed
                                                // thread can still send the close frame through
                                                // them.
                                                DatagramSocket oldSocket = datagramSendSocket[sockPos];
                                                oldSocket.setSoTimeout(5000);
                                                DatagramPacket oldPacket = datagramSendPacket[sockPos];
                                                initiateUdps(up[sockPos], sockPos, true, initialHandshake);
                                                if (rxCount == 0) {
                                                    if (sockPos == 0) {
                                                        lastSocketCount = lastSocketCount + 1;
                                                        isNew = true;
                                                    } else {
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    Thread.sleep(1000);
                                                                    // In reuse mode the old UDP socket is not sent a
                                                                    // close frame or closed here; its reader closes it
                                                                    // after a read timeout instead.
                                                                    if (!txSwitchSocket) {
                                                                        closeSocket(null, oldSocket, oldPacket, true);
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }).start();
                                                    }
                                                } else {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                Thread.sleep(1000);
                                                                if (!txSwitchSocket) {
                                                                    closeSocket(null, oldSocket, oldPacket, true);
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }).start();
                                                }

                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                            // Any uploaded packet resets the unanswered-ping count used by the
                            // read-timeout branch.
                            pingCount = 0;
                            // The header carries the plaintext length, and exactly that many bytes
                            // of the (possibly encrypted) buffer are copied after it.
                            byte[] magicHeader = channelConstants.magicHeader(sequence_number, length);
                            if (Constants.ENABLE_LOGGER) {
                                Log.d(TAG, "[ TX] " + sequence_number + "[" + length + "]--" + packet[0] + "," + packet[1] + "," + packet[3] + " --Socket Pos ---" + upSocketCount[sockPos]);
                            }
                            // SSL slots skip payload encryption at this layer because TLS already
                            // covers them.
                            if (isEncrypted && !up[sockPos].startsWith("ssl")) {
                                packet = AbstractTunnel.encrypt(packet, length);
                            }
                            // Frame layout is 4 header bytes followed by the payload; a 1400-byte
                            // packet becomes a 1404-byte frame.
                            byte[] sendPacket = new byte[4 + length];
                            System.arraycopy(magicHeader, 0, sendPacket, 0, 4);
                            System.arraycopy(packet, 0, sendPacket, 4, length);
                            if (up[sockPos].startsWith("dns") || up[sockPos].startsWith("udp")) {
                                if (Constants.ENABLE_LOGGER) {
                                    Log.d("UDP Sender", "[ TX] " + sequence_number + "[" + length + "]--" + packet[0] + "," + packet[1] + "," + packet[3] + " --Socket Pos ---" + upSocketCount[sockPos]);
                                }
                                sendUdpPacket(sendPacket, datagramSendSocket[sockPos], sockPos);
                            } else {
                                if (Constants.ENABLE_LOGGER) {
                                    Log.d("SSL or TCP Sender", "[ TX] " + sequence_number + "[" + length + "]--" + packet[0] + "," + packet[1] + "," + packet[3] + " --Socket Pos ---" + upSocketCount[sockPos]);
                                }
                                sendTcpPacket(sendPacket, sendSockets[sockPos]);
                            }
                            ++send_packets_count;
                            // The id wraps before the increment, so after 127 the next frame
                            // carries 1, never 0.
                            if (sequence_number == 127) {
                                sequence_number = 0;
                            }
                            sequence_number++;
                            // Frames are counted only on slots with a threshold, so slots with 0
                            // never trigger a switch.
                            if (upSwitchCount[sockPos] != 0) {
                                upSocketCount[sockPos]++;
                            }
                            // The reader for the new socket 0 starts on this thread with the new
                            // generation number; the older reader then sees a larger
                            // lastSocketCount on its next timeout or EOF and closes its socket.
                            if (isNew) {
                                isNew = false;
                                receivePackets(0, false, lastSocketCount);
                            }
                        }
                        // Reports the cumulative upload byte count to the UI on every loop pass,
                        // including passes that sent nothing.
                        voVpnService.sendUploadToMain(upload);
                    }
                } catch (java.net.SocketTimeoutException e) {
                    e.printStackTrace();
                    if (Constants.ENABLE_LOGGER) {
                        Log.e("Exception write timeout", sequence_number + " -- " + e.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Uploading runs on its own thread while a reader is started on upload socket 0 as
        // generation 0; before download sockets exist, that socket carries both directions.
        txReceiver.start();
        receivePackets(0, false, 0);
    }

    /**
     * Reader thread for one socket. lastRxSockCount is the socket generation this reader was
     * started for: when a newer generation exists, a timeout or EOF closes this socket quietly
     * instead of ending the session.
     */
    private void receivePackets(int rxSocketPosition, boolean isRx, int lastRxSockCount) {
        new Thread() {
            @Override
            public void run() {
                int rxPos = rxSocketPosition;
                Socket rxSck = null; //TCP/SSL Socket
                boolean isSsl = false, isUdp = false, keepConnection = true;
                DatagramSocket dgramRxSck = null; //UDP Socket
                DatagramPacket dgramRxPack = null; //UDP Packet
                // Upload-side readers use slot 0 for UDP/dns regardless of the position passed in,
                // and otherwise the upload socket at that position.
                if (!isRx) {
                    if (up[0].startsWith("udp") || up[0].startsWith("dns")) {
                        dgramRxSck = datagramSendSocket[0];  //TODO: For DNS/UDP only 1 will be allowed.
                        dgramRxPack = datagramSendPacket[0]; //TODO: For DNS/UDP only 1 will be allowed.
                        rxPos = 0; //TODO: For DNS/UDP only 1 will be allowed.
                        isUdp = true;
                        if (Constants.ENABLE_LOGGER) {
                            Log.i("receiving port", "-------->" + dgramRxSck.getLocalPort());
                        }
                    } else {
                        rxSck = sendSockets[rxPos];
                        isSsl = up[rxSocketPosition].startsWith("ssl");
                        if (Constants.ENABLE_LOGGER) {
                            Log.i("receiving port", "-------->" + rxSck.getLocalPort());
                        }
                    }
                } else {
                    // Download-side readers use the download socket at their position, picking UDP
                    // or TCP/SSL from that slot's spec.
                    if (down[rxPos].startsWith("udp") || down[rxPos].startsWith("dns")) {
                        dgramRxSck = datagramReceiveSocket[rxPos];
                        dgramRxPack = datagramReceivePacket[rxPos];
                        isUdp = true;
                    } else {
                        rxSck = receiveSockets[rxPos];
                        isSsl = down[rxPos].startsWith("ssl");
                    }
                }

                while (isConnected && keepConnection) {
                    try {
                        if (!isRx) {
                            // Once download sockets exist, a reader on an upload socket leaves its
                            // loop on the next pass, so downloads then come only through the
                            // download slots.
                            if (rxCreated) {
                                break;
                            }
                        }
                        if (isUdp) {
                            // A UDP socket closed elsewhere ends this reader instead of looping on
                            // a closed socket.
                            if ((dgramRxSck != null) && !dgramRxSck.isClosed()) {
                                receiveUdpPacket(dgramRxSck, rxPos);
                            } else {
                                keepConnection = false;
                            }
                        } else {
                            receiveTcpPacket(rxSck, isSsl, rxPos);
                        }
                    } catch (EOFException ef) {
                        int current_sockcount = 0;
                        JSONObject data = new JSONObject();
                        try {
                            data.put("Exception", ef.getMessage());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            // The entry is logged before the decision and again afterwards, with
                            // an "action" key added only when the VPN is disconnected.
                            SessionLogUtils.insertSessionDetails(data, vpnService, true);
                        } catch (Exception e) {

                        }
                        ef.printStackTrace();
                        if (isRx) {
                            current_sockcount = lastReceiveSocketCount;
                        } else {
                            current_sockcount = lastSocketCount;
                        }
                        if (current_sockcount > lastRxSockCount) {
                            try {
                                if (Constants.ENABLE_LOGGER) {
                                    Log.e("Closing Socket Conn", "EOF Exception");
                                }
                                closeSocket(rxSck, dgramRxSck, dgramRxPack, isUdp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (Constants.ENABLE_LOGGER) {
                                Log.e(TAG, " EOFException --- >>  " + rxSck.getLocalPort() + " ----" + ef.getMessage());
                            }
                            if ((isUdp && dgramRxSck.isClosed()) || rxSck.isClosed()) {
                                //Just Ignore it..
                            } else {
                                isConnected = false;
                                try {
                                    data.put("action", "Disconnet");
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                if (voVpnService.isVpnConnected())
                                    voVpnService.disConnectVPN("");
                            }
                        }
                        try {
                            SessionLogUtils.insertSessionDetails(data, vpnService, true);
                        } catch (Exception e) {

                        }
                        keepConnection = false;
                    } catch (SSLException sslexp) {
                        sslexp.printStackTrace();
                        isConnected = false;
                        voVpnService.disConnectVPN();
                        JSONObject data = new JSONObject();
                        try {
                            data.put("Exception", sslexp.getMessage());
                            data.put("action", "Disconnect");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            SessionLogUtils.insertSessionDetails(data, vpnService, true);
                        } catch (Exception e) {

                        }
                        keepConnection = false;
                    } catch (java.net.SocketTimeoutException se) {
                        keepConnection = true;
                        int sockCount = 0;
                        if (isRx) {
                            sockCount = lastReceiveSocketCount;
                        } else {
                            sockCount = lastSocketCount;
                        }
                        if (sockCount > lastRxSockCount) {
                            try {
                                if (Constants.ENABLE_LOGGER) {
                                    Log.e("Closing Socket Conn", "Socket Timeout Exception");
                                }
                                // In reuse mode only a UDP socket is closed, without a close
                                // frame; a TCP reader in that mode keeps looping on its socket.
                                if (txSwitchSocket) {
                                    if (isUdp) {
                                        if (Constants.ENABLE_LOGGER) {
                                            Log.e("closing", "udp port" + dgramRxSck.getPort());
                                        }
                                        dgramRxSck.close();
                                        keepConnection = false;
                                    }
                                } else {
                                    closeSocket(rxSck, dgramRxSck, dgramRxPack, isUdp);
                                    keepConnection = false;
                                }
                            } catch (Exception e) {
                                keepConnection = false;
                                e.printStackTrace();
                            }
                        } else {
                            if (Constants.ENABLE_LOGGER) {
                                Log.e("Exception read timeout", sequence_number + " -- " + se.getMessage());
                            }
                            // pingCount is reset only by uploads, so with the default of 30 the
                            // session ends after 30 pings sent while nothing was uploaded.
                            if (mainPingCount == pingCount) {
                                if (Constants.ENABLE_LOGGER) {
                                    Log.i("ping count reached", "count --->" + mainPingCount);
                                }
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("Exception", se.getMessage());
                                    data.put("ping", "countreached");
                                    data.put("action", "Disconnected");
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                try {
                                    SessionLogUtils.insertSessionDetails(data, vpnService, true);
                                } catch (Exception e) {

                                }
                                isConnected = false;
                                voVpnService.disConnectVPN();
                                break;
                            } else {
                                keepConnection = true;
                                if (Constants.ENABLE_LOGGER) {
                                    Log.d("received", receive_id + " -- " + lastSocketReceivedId + " -- " + dummySocketCount);
                                }
                                // Example: receive_id 5 and lastSocketReceivedId 0 give
                                // dummySocketCount 1, a ping, then count 2 with last id 5; if the
                                // next timeout still sees id 5 the VPN is restarted, while a new
                                // id such as 6 resets the count to 1 and pings again.
                                if (receive_id != lastSocketReceivedId) {
                                    dummySocketCount = 1;
                                }
                                if (lastSocketReceivedId == 0) {
                                    lastSocketReceivedId = receive_id;
                                }
                                // Restarts the VPN through the service rather than only ending
                                // this reader.
                                if (dummySocketCount == 2) {
                                    isConnected = false;
                                    voVpnService.disConnectVPN();
                                    voVpnService.connectVPN();
                                    JSONObject data = new JSONObject();
                                    try {
                                        data.put("Exception", se.getMessage());
                                        data.put("ping", "no response");
                                        data.put("action", "Disconnected");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                    try {
                                        SessionLogUtils.insertSessionDetails(data, vpnService, true);
                                    } catch (Exception e) {

                                    }
                                    break;
                                } else {
                                    try {
                                        ping();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dummySocketCount++;
                                    lastSocketReceivedId = receive_id;
                                }
                            }
                        }
                    } catch (SocketException se) {

                        if (!isUdp) {
                            if (isConnected == true) {
                                se.printStackTrace();
                                isConnected = false;
                                keepConnection = false;
                                voVpnService.disConnectVPN();
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("Exception", se.getMessage());
                                    data.put("action", "Disconnected");
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                try {
                                    SessionLogUtils.insertSessionDetails(data, vpnService, true);
                                } catch (Exception e) {

                                }
                            }
                        }
                        if (Constants.ENABLE_LOGGER) {
                            Log.i(TAG, " Exception --- >> " + se.getMessage());
                        }
                        se.printStackTrace();
                    } catch (Exception e) {
                        if (Constants.ENABLE_LOGGER) {
                            Log.i(TAG, " Exception --- >> " + e.getMessage());
                        }
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Sends a 5-byte close frame (a header announcing length 1, then a single 0 byte) on the
     * socket, then closes it; only the first 5 bytes of the 1024-byte buffer are sent.
     */
    private void closeSocket(Socket tcpSock, DatagramSocket udpSock, DatagramPacket udpPak, boolean isUdp) throws Exception {
        ByteBuffer packet = ByteBuffer.allocate(1024);
        packet.put(channelConstants.magicHeader(sequence_number, 1));
        packet.put((byte) 0);
        packet.flip();
        packet.position(0);
        if (isUdp) {
            if (Constants.ENABLE_LOGGER) {
                Log.i("Disconnect UDP Socket", "port ----- > " + udpSock.getLocalPort());
            }
            udpPak.setData(Arrays.copyOf(packet.array(), 5));
            udpSock.send(udpPak);
            udpSock.close();
        } else {
            if (Constants.ENABLE_LOGGER) {
                Log.i("Disconnect TCP Socket", "port ----- > " + tcpSock.getLocalPort());
            }
            tcpSock.getOutputStream().write(Arrays.copyOf(packet.array(), 5));
            tcpSock.getOutputStream().flush();
            tcpSock.close();
        }
        packet.clear();
    }

    /**
     * Counts the ping, opens a separate ping socket and sends the ping payload on upload slot 0; a
     * background thread waits for one reply on the ping socket only to log it, then closes that
     * socket.
     */
    private void ping() throws Exception {
        pingCount++;
        ByteBuffer packet = ByteBuffer.allocate(1024);
        DatagramSocket pingSocket = channelConstants.createPingSocket();
        // Without a ping socket the payload reports source port 0, and the reply thread's receive
        // fails silently.
        int sourcePort = 0;
        if (pingSocket != null) {
            sourcePort = pingSocket.getLocalPort();
        }
        if (Constants.ENABLE_LOGGER) {
            Log.i("Ping local port", sourcePort + "------ ping count " + mainPingCount + " -- completed ping " + pingCount);
        }
        // As with data frames, pings on an SSL slot 0 are not encrypted at this layer.
        boolean encryptPing = isEncrypted;
        if (up[0].startsWith("ssl")) {
            encryptPing = false;
        }
        byte[] pingdata = channelConstants.getPayloadPacket(sequence_number, address, 2277, mServerAddress, sourcePort, encryptPing, ServiceConstants.PING + " {" + id + "} " + pingCount, ServiceConstants.MAGIC_SEND);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] receiveBuffer = new byte[2000];
                    DatagramPacket dnsPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                    pingSocket.receive(dnsPacket);
                    if (Constants.ENABLE_LOGGER) {
                        Log.i("Ping Res", new String(Arrays.copyOf(receiveBuffer, dnsPacket.getLength())));
                    }
                } catch (Exception e) {
                }
                if (pingSocket != null) {
                    pingSocket.close();
                }
            }
        }).start();
        // The ping travels on upload slot 0 even when download slots exist.
        if (up[0].startsWith("udp") || up[0].startsWith("dns")) {
            datagramSendPacket[0].setData(pingdata);
            datagramSendSocket[0].send(datagramSendPacket[0]);
        } else {
            sendSockets[0].getOutputStream().write(pingdata);
            sendSockets[0].getOutputStream().flush();
        }
    }

    /**
     * Starts one reader per download slot, all as generation 0.
     */
    private void continueWithMultiSocket() {
        receiver = 100;
        for (int i = 0; i < rxCount; i++) {
            receivePackets(i, true, 0);
        }
    }

    /**
     * Writes one whole frame and flushes it so each packet leaves without waiting for more data.
     */
    private void sendTcpPacket(byte[] processedPacket, Socket socket) throws Exception {
        DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());
        outStream.write(processedPacket);
        outStream.flush();
    }

    /**
     * Reuses the template packet from the slot's successful probe, so the frame goes to the same
     * server address and port; setData replaces its payload and length.
     */
    private void sendUdpPacket(byte[] processedPacket, DatagramSocket socket, int portPosition) throws Exception {
        datagramSendPacket[portPosition].setData(processedPacket);
        socket.send(datagramSendPacket[portPosition]);
    }

    /**
     * Reads one frame: 4 header bytes (byte 0 type, byte 1 id, bytes 2-3 big-endian length), then
     * the payload. Each call also starts a thread that replaces the download socket once it has
     * delivered its threshold of frames.
     */
    private void receiveTcpPacket(Socket socket, boolean isSSL, int portPosition) throws Exception {
        String LOGTAG = "TCP Receiver";
        if (isSSL) {
            LOGTAG = "SSL Receiver";
        }
        DataInputStream inputStream = new DataInputStream(socket.getInputStream());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (rxCreated) {
                        // Example: with ",50" on a download spec, after 50 delivered frames the
                        // counter resets, a new socket is handshaked into the slot, the generation
                        // is raised and a reader for it starts; the old socket gets a 5 s timeout
                        // so its reader closes it.
                        if ((dpSwitchCount[portPosition] != 0) && (dpSwitchCount[portPosition] == downSocketCount[portPosition])) {
                            if (Constants.ENABLE_LOGGER) {
                                Log.i("RX TCP Sock Creation", "Socket Position -->" + portPosition);
                            }
                            downSocketCount[portPosition] = 0;
                            String initialHandshake = ServiceConstants.UPLOAD_STRING;
                            socket.setSoTimeout(5000);
                            if (isSSL) {
                                initiateSSL(down[portPosition], portPosition, false, initialHandshake);
                                lastReceiveSocketCount++;
                                receivePackets(portPosition, rxCreated, lastReceiveSocketCount);
                            } else {
                                initiateHttp(down[portPosition], portPosition, false, initialHandshake);
                                lastReceiveSocketCount++;
                                receivePackets(portPosition, rxCreated, lastReceiveSocketCount);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        byte header[] = new byte[4];
        // readFully throws EOFException when the stream ends mid-header, which receivePackets
        // treats as a closed connection.
        inputStream.readFully(header);
        // Length is unsigned big-endian: header bytes 0x01, 0x2C give 300.
        int len = ((0xFF & header[2]) << 8) | (header[3] & 0xFF);
        if (Constants.ENABLE_LOGGER) {
            Log.d(LOGTAG, "[RX-Header] " + header[0] + "," + header[1] + "," + header[2] + "," + header[3] + "--lenght---->" + len + " ==port---->" + socket.getLocalPort());
        }
        if (header[0] == ServiceConstants.MAGIC_RECEIVE) {
            // Ids arrive as signed bytes, so only 1..127 are recorded by markReceived.
            receive_id = header[1];
            markReceived(header[1]);
            calculateLostPacket();
            ++receive_packet_count;
            if (len > 0) {
                byte readData[] = new byte[len];
                inputStream.readFully(readData, 0, len);
                download = download + len;
                // SSL payloads are not decrypted here; only plain TCP frames carry the tunnel's
                // own encryption.
                if (isEncrypted && !isSSL) {
                    readData = AbstractTunnel.decrypt(readData, len);
                }
                if (Constants.ENABLE_LOGGER) {
                    Log.d(LOGTAG, "[RX] " + readData[0] + "," + readData[1] + "," + readData[2] + "," + readData[3] + "--lenght-->" + len + " ==port---->" + socket.getLocalPort());
                }
                // Frames are counted toward a switch only once download slots exist and the slot
                // has a threshold.
                if (rxCreated && dpSwitchCount[portPosition] != 0) {
                    downSocketCount[portPosition] = downSocketCount[portPosition] + 1;
                }
                writeToTun(readData);
            }
        }
        voVpnService.sendDownloadToMain(download);
    }

    /**
     * Reads one datagram of at most 4000 bytes with the same 4-byte header as TCP frames; data
     * frames go to the tunnel, type 25 messages are only logged, and other types are dropped.
     */
    private void receiveUdpPacket(DatagramSocket socket, int portPosition) throws Exception {
        byte[] receiveData = new byte[4000];
        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
        socket.receive(receivePacket);
        // receive_id is updated from byte 1 before the datagram is validated.
        receive_id = receiveData[1];
        int length = ((0xFF & receiveData[2]) << 8) | (receiveData[3] & 0xFF);
        // Drops datagrams too short for a header or whose declared length exceeds the bytes
        // received: 104 bytes with length 100 pass, with length 120 they are dropped.
        if (receivePacket.getLength() < 4 || length > receivePacket.getLength() - 4) {
            if (Constants.ENABLE_LOGGER) {
                Log.e("UDP Receiver", "invalid length " + length + " received " + receivePacket.getLength());
            }
            return;
        }
        byte hData[] = new byte[length];
        if (receiveData[0] == ServiceConstants.MAGIC_RECEIVE) {
            markReceived(receiveData[1]);
            calculateLostPacket();
            ++receive_packet_count;
            System.arraycopy(receiveData, 4, hData, 0, length);
            if (Constants.ENABLE_LOGGER) {
                Log.d("UDP Receiver", "[RX-Header] " + receiveData[0] + "," + receiveData[1] + "," + receiveData[2] + "," + receiveData[3] + "--lenght---->" + length + "port -- >" + socket.getLocalPort());
            }
            // Unlike TCP, a UDP slot is replaced inline on the reader thread right after counting
            // this frame, and the frame is still delivered afterwards.
            if (rxCreated && dpSwitchCount[portPosition] != 0) {
                downSocketCount[portPosition] = downSocketCount[portPosition] + 1;
                if ((dpSwitchCount[portPosition] == downSocketCount[portPosition])) {
                    socket.setSoTimeout(5000);
                    downSocketCount[portPosition] = 0;
                    initiateUdps(down[portPosition], portPosition, false, ServiceConstants.UPLOAD_STRING);
                    lastReceiveSocketCount++;
                    receivePackets(portPosition, rxCreated, lastReceiveSocketCount);
                }
            }
            // UDP payloads are decrypted whenever encryption is on, since UDP slots have no TLS
            // layer.
            if (isEncrypted) {
                hData = decrypt(hData, length);
            }
            download = download + length;
            if (length > 0) {
                if (Constants.ENABLE_LOGGER) {
                    Log.d("UDP Receiver", "[RX] " + hData[0] + "," + hData[1] + "," + hData[2] + "," + hData[3] + "--lenght-->" + length + " ==port---->" + socket.getLocalPort());
                }
                writeToTun(hData);
            }
        } else if (receiveData[0] == 25) {
//            message received from server
            if (Constants.ENABLE_LOGGER) {
                Log.d("UDP Message Receiver", "[RX-Header] " + receiveData[0] + "," + receiveData[1] + "," + receiveData[2] + "," + receiveData[3] + "--lenght---->" + length + "port -- >" + socket.getLocalPort());
            }
            byte messageData[] = new byte[length];
            System.arraycopy(receiveData, 4, messageData, 0, length);
            if (Constants.ENABLE_LOGGER) {
                Log.e("datas", new String(messageData));
            }
        }
        voVpnService.sendDownloadToMain(download);
    }

    /**
     * Records id seq at index seq-1; ids outside 1..127 are ignored.
     */
    private void markReceived(int seq) {
        int[] received = rx_array;
        if (seq >= 1 && seq <= received.length) {
            received[seq - 1] = seq;
        }
    }

    /**
     * Advances last_receive_seq on in-order ids and otherwise waits for four more out-of-order ids
     * before resyncing. Example: last 10, then ids 12, 13, 14, 15 raise wait_count to 5, and id 16
     * sets last to 16 and wait_count to 1.
     */
    private void calculateLostPacket() {
        if (last_receive_seq + 1 == receive_id) {
            last_receive_seq = receive_id;
        } else {
            if (wait_count != 5) {
                wait_count++;
            } else {
                last_receive_seq = receive_id;
                wait_count = 1;
            }
        }
        // A wrap seen as a jump from above 120 to below 30 swaps in a fresh window and counts the
        // old one's gaps.
        if (last_receive_seq > 120 && receive_id < 30) {
            last_receive_seq = receive_id;
            Log.e("Arrays.toString()", Arrays.toString(rx_array));
            int[] old_array = rx_array;
            rx_array = new int[127];
            getLostPackets(old_array);
        }
        if (receive_id == 127) {
            // the next in-order id is 1, so the fresh window is not swapped again
            last_receive_seq = 0;
            Log.e("Arrays.toString()", Arrays.toString(rx_array));
            int[] old_array = rx_array;
            rx_array = new int[127];
            getLostPackets(old_array);
        }

    }

    /**
     * Counts the zero slots of a finished window on a background thread; the log line runs at
     * once, so it can show the total before this window is added.
     */
    private void getLostPackets(final int[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < data.length; i++) {
                    if (data[i] == 0) {
                        total_lost_packets++;
                    }
                }
            }
        }).start();
        Log.e("Lost packets", "Total send Packets " + send_packets_count + " Total receive Packets " + receive_packet_count + " Lost Pacets " + total_lost_packets);
    }

    /**
     * Writes the payload to the consumer stream, then may open the download sockets: only once the
     * last received id is above 10, the second socket is enabled, none exist yet and no attempt is
     * running.
     */
    public void writeToTun(byte[] data) throws Exception {
        getConsumerOutputStream().write(data, 0, data.length);
        ++count;
        if ((receive_id > 10) && (isSecondSocket) && (!rxCreated) && retry) {
            if (Constants.ENABLE_LOGGER) {
                Log.i("Second Socket", "creating..." + rxCount);
            }
            // Cleared before the attempt so other reader threads do not start a second one; a
            // failure sets it again and a later packet retries. With rxCount 0 it stays false.
            retry = false;
            try {
                if (rxCount > 0) {
                    connectAndHandshake(down, false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                retry = true;
            }
        }
    }

    @Override
    public void disconnect(String from) throws Exception {
        Log.i("close socket", "from" + from);
        ByteBuffer packet = ByteBuffer.allocate(1024);
        if (from.equals("user")) {

        }
        packet.put(channelConstants.magicHeader(sequence_number, 2));
        packet.put((byte) 0);
        packet.put((byte) 0);
        packet.flip();
        packet.position(0);
        // Cleared before sending and closing, so loops that check it stop and readers whose
        // sockets close do not treat it as a failure.
        isConnected = false; // Stop main loop
        if (Constants.ENABLE_LOGGER) {
            Log.d("Disconnect Data", "-->" + Arrays.toString(Arrays.copyOf(packet.array(), 6)));
        }
        if (up[0].startsWith("udp") || up[0].startsWith("dns")) {
            datagramSendPacket[0].setData(Arrays.copyOf(packet.array(), 6));
            datagramSendSocket[0].send(datagramSendPacket[0]);
        } else {
            sendSockets[0].getOutputStream().write(Arrays.copyOf(packet.array(), 6));
            sendSockets[0].getOutputStream().flush();
            packet.clear();
        }
        //********** Close all Connections **********
        for (int j = 0; j < txCount; j++) {
            if (sendSockets[j] != null) {
                sendSockets[j].close();
            }
            if (datagramSendSocket[j] != null) {
                datagramSendSocket[j].close();
            }
        }
        if (rxCount > 0) {
            for (int k = 0; k < rxCount; k++) {
                if (receiveSockets[k] != null) {
                    receiveSockets[k].close();
                }
                if (datagramReceiveSocket[k] != null) {
                    datagramReceiveSocket[k].close();
                }
            }
        }
        JSONObject data = new JSONObject();
        try {
            data.put("Message", "sequence_count");
            data.put("snd_pkt_cnt", send_packets_count);
            data.put("rcv_pkt_cnt", receive_packet_count);
            data.put("rcv_loss_cnt", total_lost_packets);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            SessionLogUtils.insertSessionDetails(data, vpnService, false);
        } catch (Exception e) {

        }
        isConnected = false;
    }

    /**
     * Opens one UDP slot: resolves the server port, handshakes with the server or uses stored
     * details, then probes the server from a new protected local socket until a reply arrives, and
     * stores that socket and the probe packet as the slot's template.
     */
    public void initiateUdps(String server, int position, boolean isTx, String initialHandshake) throws Exception {
        // Port is the spec's explicit ":port", else protoObject's "udp", else its "dns", else 0.
        int port = server.split(",")[0].split(":").length > 1 ? Integer.parseInt(server.split(",")[0].split(":")[1]) : protoObject.has("udp") ? protoObject.getInt("udp") : protoObject.has("dns") ? protoObject.getInt("dns") : 0;
        if (Constants.ENABLE_LOGGER) {
            Log.i("udp port", "--------" + port + " " + id + " " + isTx);
        }
        // attempt starts at the slot count, which limits how many probes the loop below allows.
        DatagramSocket socket = rxCount > 0 ? datagramReceiveSocket[position] : null;
        int attempt = rxCount;
        if (isTx) {
            attempt = txCount;
            socket = datagramSendSocket[position];
        }
        int udpport = 0;
        // When UDP sockets are reused and one already exists, the server handshake is skipped. The
        // new local socket still probes, so the server learns its address and it gets its template.
        if (!(txSwitchSocket && (socket != null))) {
            InetSocketAddress remote = new InetSocketAddress(mServerAddress, port);
            DBHelper helper = new DBHelper(vpnService);
            Map<String, String> data = helper.getUdpDetails();
            // With the stored details marked used, a live handshake sets the id and udpPort;
            // otherwise the stored "x#y" string is used once, y giving the id and port via
            // splitResponse and x going to configure, and the record is marked used so the next
            // call handshakes.
            if (data.get("used").equals("1")) {
                id = channelConstants.handshakeUDP(this, remote, id, isEncrypted, pin, initialHandshake);
                udpport = Integer.parseInt(channelConstants.udpPort[0]);
            } else {
                String[] resIp = data.get("ip").split("#");
                id = splitResponse(resIp[1].trim());
                configure(resIp[0].trim());
                helper.updateUdpUsed(1);
                udpport = Integer.parseInt(channelConstants.udpPort[0]);
            }
        }
        // An empty message becomes "hello", which getMessage treats the same as no IP details.
        if (msg.equals("")) {
            msg = "hello";
        }
        if (Constants.ENABLE_LOGGER) {
            Log.d("Message", msg);
        }
        DatagramSocket udpsocket = new DatagramSocket();
        udpsocket.setSoTimeout(2000);
        String destIp = mServerAddress;
        // Protected so this socket's traffic goes straight to the network instead of back through
        // the VPN.
        vpnService.protect(udpsocket);
        String message = getMessage(msg);
        // Header for the full message: a fixed type byte, the current sequence id and the two-byte
        // length of the plaintext message; the body after it is encrypted.
        byte[] magicHeader = new byte[]{24, (byte) sequence_number, (byte) (message.getBytes().length >> 8), (byte) message.getBytes().length};
        ByteBuffer packet = ByteBuffer.allocate(4 + message.getBytes().length);
        packet.put(magicHeader).put(encrypt(message.getBytes(), message.getBytes().length));
        byte[] clipacket = packet.array();
        DatagramPacket datagramPak = null;
        // Probes go to the server address unless separateIp or the handshake supplied an IP other
        // than "0" and it passes validateIp together with its port.
        if (!channelConstants.udpIps[0].equals("0")) {
            if (VPNHelper.validateIp.matcher(channelConstants.udpIps[0] + ":" + channelConstants.udpPort[0]).matches()) {
                destIp = channelConstants.udpIps[0];
            }
        }
        // Short probes carry this fixed text after the same header, so their length field matches
        // the message rather than this text.
        String dataSend = "hello.facebook.com";
        JSONObject data = new JSONObject();
        try {
            data.put("udp_request_port", channelConstants.udpPort[0]);
            data.put("udp_request_ip", destIp);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            SessionLogUtils.insertSessionDetails(data, vpnService, false);
        } catch (Exception e) {

        }
        byte[] dnsData = new byte[4 + dataSend.getBytes().length];
        System.arraycopy(magicHeader, 0, dnsData, 0, 4);
        System.arraycopy(dataSend.getBytes(), 0, dnsData, 4, dataSend.getBytes().length);
        {
            byte[] receiveBuffer = new byte[1000];
            DatagramPacket dnsPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            boolean packetSuccess = false;
            boolean createSocket = false;
            // attempt starts at the slot count, so at most 11 - attempt probes are sent: for example 9
            // with two slots. The full message is used only on probes 1 and 6, and from probe 6 on
            // a fresh local socket is used once.
            while (attempt <= 10) {
                try {
                    if (Constants.ENABLE_LOGGER) {
                        Log.e("trying", "count --->" + attempt + "  Port" + udpsocket.getLocalPort() + "  Server Port-->" + udpport);
                    }
                    DatagramPacket snd = null;
                    Integer probePort = Integer.valueOf(channelConstants.udpPort[0]);
                    if ((attempt == 1) || (attempt == 6)) {
                        // The probe target is always udpPort[0], not the port resolved at the top.
                        snd = new DatagramPacket(clipacket, clipacket.length, InetAddress.getByName(destIp), probePort);
                    } else {
                        snd = new DatagramPacket(dnsData, dnsData.length, InetAddress.getByName(destIp), probePort);
                    }
                    udpsocket.send(snd);
                    udpsocket.receive(dnsPacket);
                    datagramPak = snd;
                    packetSuccess = true;
                    break;
                } catch (SocketTimeoutException e) {
                    // From the sixth probe on, a timeout replaces the local socket once, so the
                    // server sees a fresh source port.
                    if ((attempt > 5) && (createSocket == false)) {
                        udpsocket.close();
                        udpsocket = new DatagramSocket();
                        udpsocket.setSoTimeout(2000);
                        vpnService.protect(udpsocket);
                        createSocket = true;
                    }
                    attempt++;
                }
            }
            // No reply after all probes closes the socket and throws SocketTimeoutException, which
            // run() handles with its retries.
            if (packetSuccess == false) {
                udpsocket.close();
                throw new SocketTimeoutException();
            } else {
                String response = new String(datagramPak.getData());
                if (Constants.ENABLE_LOGGER) {
                    Log.i("port value", "---------" + channelConstants.udpPort[0]);
                    System.out.println("Server  responded: " + response + " " + isTx + " ");
                }
            }
        }
        // Data reads then wait up to 30 s, which sets the pace of the reader's timeout and ping
        // handling.
        udpsocket.setSoTimeout(30000);
        if (isTx) {
            datagramSendSocket[position] = udpsocket;
            datagramSendPacket[position] = datagramPak;
            udpTxPorts[position] = udpport;
        } else {
            datagramReceiveSocket[position] = udpsocket;
            datagramReceivePacket[position] = datagramPak;
            udpRxPorts[position] = udpport;
        }
    }

    /**
     * Takes the text before the first NUL, strips "id=" from the first comma field to get the id,
     * and passes the second field without "up=" to separateIp. Example: "id=7,up=P-H" returns "7"
     * and stores port P and IP H.
     */
    public String splitResponse(String data) {
        String key = data.split("\0")[0];
        String id = key.split(",")[0].replace("id=", "");
        if (key.split(",").length > 1) {
            String port = key.split(",")[1].replace("up=", "");
            separateIp(port);
        }
        return id;
    }

    /**
     * Splits on '-' into port then IP and stores both in channelConstants; the input needs at
     * least one '-' or indexing parts[1] throws. The return value is always null.
     */
    public String[] separateIp(String input) {
        String parts[] = input.split("-");
        if (Constants.ENABLE_LOGGER) {
            Log.e("array", Arrays.toString(parts));
        }
        channelConstants.udpIps[0] = parts[1];//udp ips list
        channelConstants.udpPort[0] = parts[0];//udp ports list
        return null;
    }

    /**
     * Returns the stored IP details preference, or "" when it is absent; a refresh calls
     * VPNUtils.getipInfo before reading, and a cache miss retries once with a refresh.
     */
    private String getIpDetails(boolean isRefresh) {
        if (isRefresh) {
            VPNUtils.getipInfo(voVpnService);
            String ipdetails = PrefUtil.getStringPreference(voVpnService, "pref_ip_details");
            if (ipdetails != null) {
                return ipdetails;
            } else {
                return "";
            }
        } else {
            String ipdetails = PrefUtil.getStringPreference(voVpnService, "pref_ip_details");
            if (ipdetails != null) {
                return ipdetails;
            } else {
                return getIpDetails(true);
            }
        }
    }

    /**
     * Opens an SSL socket to the server on the spec's port, protects it from the VPN and
     * handshakes with pin and client message; on failure the socket is closed and the error
     * rethrown, leaving the slot unchanged.
     */
    public void initiateSSL(String server, int position, boolean isTx, String initialHandshake) throws Exception {
        String portVal[] = server.split(",");
        int port = portVal[0].split(":").length > 1 ? Integer.parseInt(portVal[0].split(":")[1]) : protoObject.getInt(portVal[0].split(":")[0]);
        Socket socket = channelConstants.getSSLSocket(InetAddress.getByName(mServerAddress), port);
        vpnService.protect(socket);
        try {
            // The handshake returns the session id, which every following handshake sends.
            id = channelConstants.handshakeTcp(this, socket, id, isEncrypted, pin, initialHandshake, getMessage(msg));
        } catch (Exception e) {
            socket.close();
            throw e;
        }
        if (isTx) {
            sendSockets[position] = socket;
        } else {
            receiveSockets[position] = socket;
        }
    }

    /**
     * Builds the JSON client message sent in handshakes: interface type, a short network name
     * chosen from the SIM operator code, and the code itself. Valid JSON IP details are extended
     * with these keys; other non-empty text gives "{}".
     */
    private String getMessage(String ipDetails) {
        JSONObject finalObject = new JSONObject();
        String simOperatorNw = VPNHelper.simOperatorNo(voVpnService);
        String networkName;
        if (simOperatorNw.equals(Constants.DUDATA)) {
            networkName = "Du";
        } else if (simOperatorNw.equals(Constants.ETHISLATDATA)) {
            networkName = "Eti";
        } else {
            networkName = "other";
        }
        // "" and "hello" both mean no IP details, and that branch writes "data" in lowercase where
        // the other branch writes "Data".
        if (!ipDetails.equals("") && !ipDetails.equals("hello")) {
            if (VPNHelper.isJSONValid(ipDetails)) {
                try {
                    finalObject = new JSONObject(ipDetails);
                    String nwStatus = VPNHelper.checkNetworkStatus(vpnService);
                    if (nwStatus.equals(Constants.CONNECTED_TO_DATA)) {
                        nwStatus = "Data";
                    } else if (nwStatus.equals(Constants.CONNECTED_TO_WIFI)) {
                        nwStatus = "Wifi";
                    }
                    finalObject.put("iface", nwStatus);
                    finalObject.put("nw", networkName);
                    finalObject.put("ncode", simOperatorNw);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                String nwStatus = VPNHelper.checkNetworkStatus(vpnService);
                finalObject.put("iface", nwStatus.equals(Constants.CONNECTED_TO_DATA) ? "data" : nwStatus);
                finalObject.put("nw", networkName);
                finalObject.put("ncode", simOperatorNw);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return finalObject.toString();
    }

    /**
     * Same flow as initiateSSL over a plain TCP socket, using the HTTP handshake with the
     * header-encryption flag and no pin.
     */
    public void initiateHttp(String server, int position, boolean isTx, String initialHandshake) throws Exception {
        String portVal[] = server.split(",");
        int port = portVal[0].split(":").length > 1 ? Integer.parseInt(portVal[0].split(":")[1]) : protoObject.getInt(portVal[0].split(":")[0]);
        Socket socket = channelConstants.getTCPSocket(InetAddress.getByName(mServerAddress), port);
        vpnService.protect(socket);
        try {
            id = channelConstants.handshakeHttp(this, socket, isHeaderEncrypted, id, isEncrypted, initialHandshake, getMessage(msg));
        } catch (Exception e) {
            socket.close();
            throw e;
        }
        if (isTx) {
            sendSockets[position] = socket;
        } else {
            receiveSockets[position] = socket;
        }
    }
}

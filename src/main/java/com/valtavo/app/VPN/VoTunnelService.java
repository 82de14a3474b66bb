/*
 * Runs a VPN client as an Android VpnService that carries the device's IP packets over a TLS
 * socket to a server. Callers bind and invoke connect or disconnect through the binder stub.
 * onStartCommand must already have stored the address, port and secret, because the session thread
 * reads them. The session thread opens and protects the TLS socket, sends a short authentication
 * message, and builds the tun interface from the server's reply. startVPN then starts two threads
 * that copy packets between the interface and the socket behind a 4-byte frame header; they share
 * isConnected, socket and mInterface with disConnectVPN.
 */
package com.valtavo.app.VPN;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.valtavo.app.MainActivity;
import com.valtavo.app.R;
import com.valtavo.app.Utility.ServiceConstants;
import com.valtavo.app.VPN.SSL.TLSSocketFactory;
import com.valtavo.lite.ZaniraVPNProcessIface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Handler.Callback shows status toasts on the main thread, and Runnable is the body of each
 * session thread started by connectVPN.
 */
public class VoTunnelService extends VpnService implements Handler.Callback, Runnable {
    private static final String TAG = "ToyVpnService";
    private String mServerAddress;
    private String mServerPort;
    /**
     * Holds the bytes of the SECRET extra; only the first five of them reach the server, since
     * handshake sends six bytes that begin with a zero.
     */
    private byte[] mSharedSecret;
    /**
     * Opens MainActivity when the foreground notification is tapped; it is rebuilt on every
     * connect.
     */
    private PendingIntent mConfigureIntent;
    private Handler mHandler;
    private Thread mThread;

    private ParcelFileDescriptor mInterface;
    /**
     * The parameter string that built mInterface; configure compares each new reply with it to
     * decide whether the interface can be kept.
     */
    private String mParameters;
    /**
     * Binder entry points run on binder threads; connect and disconnect are forwarded, and the
     * other two methods do no work.
     */
    ZaniraVPNProcessIface.Stub mBind = new ZaniraVPNProcessIface.Stub() {
        @Override
        public void connect() throws RemoteException {
            connectVPN();
        }

        @Override
        public void disconnect() throws RemoteException {
            disConnectVPN();
        }

        @Override
        public void cancel() throws RemoteException {

        }

        @Override
        public boolean isConnected() throws RemoteException {
            return false;
        }

    };

    /**
     * Clearing isConnected first makes both copy threads leave their loops once their blocking
     * read returns. The closes run on their own thread, so the caller does not wait on them.
     */
    private void disConnectVPN(){
        isConnected = false;
        // The session's socket and interface are taken here, so a session started right after keeps its own.
        final Socket socket = this.socket;
        final ParcelFileDescriptor mInterface = this.mInterface;
        this.mInterface = null;
        new Thread(){

            @Override
            public void run() {
                try {
                    socket.close();
                    mInterface.close();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBind;
    }

    Socket socket = null;
    FileInputStream in = null;
    FileOutputStream out = null;
    /**
     * Starts true and is set true again at the start of each session in run().
     */
    boolean isConnected = true;
    NotificationManager notificationManager = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service; the address, port
        // and secret from the last start are kept.
        if (intent == null) {
            return START_STICKY;
        }
        String packName = getPackageName();
        // Each extra key is the app's package name followed by a suffix such as .ADDRESS.
        mServerAddress = intent.getStringExtra(packName + ".ADDRESS");
        mServerPort = intent.getStringExtra(packName + ".PORT");
        // String.getBytes uses the platform default charset.
        mSharedSecret = intent.getStringExtra(packName + ".SECRET").getBytes();
        return START_STICKY;
    }
    private void connectVPN() {
        mConfigureIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The first call creates a handler on the main looper so toasts run on the UI thread. A
        // non-null handler means an earlier session exists, and that session is torn down first.
        if(mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper(), this);
        }else{
            // Stop the previous session: the interrupt does not end its blocking I/O threads, so its
            // socket and interface are closed too.
            if (mThread != null) {
                mThread.interrupt();
            }
            disConnectVPN();
        }
        // run() is synchronized on the service, so a new session thread does its work only after
        // any previous run() has returned.
        mThread = new Thread(this, "ToyVpnThread");
        mThread.start();
    }

    @Override
    public void onDestroy() {
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message != null) {
            // message.what is used as a string resource id, for example R.string.connecting.
            Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public synchronized void run() {
        try {
            Log.i(TAG, "Starting");
            isConnected = true;
            mHandler.sendEmptyMessage(R.string.connecting);

            // Try to connect the server.
            run(new InetSocketAddress(mServerAddress, Integer.parseInt(mServerPort)));

        } catch (Exception e) {
            Log.e(TAG, "Got " + e.toString());
        }
    }

    private Socket getSocket(InetSocketAddress serverAddress) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; trust comes from the
        // platform's default store.
        sslContext.init(null, getTrustManagers(), new SecureRandom());

        // The port is parsed again from mServerPort; it matches the one already held in
        // serverAddress.
        SSLSocket socket = (SSLSocket) new TLSSocketFactory(sslContext.getSocketFactory()).createSocket(serverAddress.getHostString(), Integer.parseInt(mServerPort));
        socket.setUseClientMode(true);
        // On API 24 and above, HTTPS endpoint identification makes the handshake fail unless the
        // server certificate matches the host name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
        }
        // The handshake is started explicitly so that TLS errors show up here rather than on the
        // first write.
        socket.startHandshake();
        socket.setTcpNoDelay(true);
        // The timeout is set after the TLS handshake, so it governs the reply read in handshake()
        // and every read in the receive loop.
        socket.setSoTimeout(ServiceConstants.TIMEOUT);

        return socket;
    }

    /**
     * Returns true once authentication and interface setup succeed. Errors from getSocket happen
     * before the try and reach the caller unchanged.
     */
    private boolean run(InetSocketAddress server) throws Exception {
        boolean connected = false;

        socket = getSocket(server);

        try {
            // Calling protect() is necessary to prevent the socket from being
            // routed into the tunnel.
            if (!protect(socket)) {
                throw new IllegalStateException("Cannot protect the tunnel");
            }


            handshake(socket);
            connected = true;
            mHandler.sendEmptyMessage(R.string.connected);

            //TLS 激活成功
            startVPN();

        } catch (InterruptedException e) {
            // An interrupt is passed up; any other error closes the socket and returns false
            // without a toast.
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Got " + e.toString());
            socket.close();
        }
        return connected;
    }

    /**
     * 用户认证
     */
    private void handshake(Socket socket) throws Exception {

        // The same buffer holds the request and then, after clear(), the reply.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // Control messages always start with zero.
        buffer.put((byte) 0).put(mSharedSecret).flip();

        // Only the first 6 bytes of the buffer are sent.
        buffer.position(0);
        // The backing array starts zero-filled. For the secret "abc" the bytes sent are 0, 'a',
        // 'b', 'c', 0, 0; longer secrets are cut after five bytes.
        socket.getOutputStream().write(Arrays.copyOf(buffer.array(), 6));
        buffer.clear();

        socket.getOutputStream().flush();

        // Wait for the parameters within a limited time.
        byte[] packet = new byte[1024];
        // A single read supplies the reply, and only what it returns is parsed.
        int len = socket.getInputStream().read(packet);
        Log.e(TAG, "recevied len =" + len);
        // At end of stream read returns -1, which Math.max turns into a copy length of 0, so the
        // check below refuses the handshake.
        buffer.put(Arrays.copyOf(packet, Math.max(len, 0)));

        if (len > 0 && buffer.get(0) == 0) {
            configure(new String(buffer.array(), 1, len - 1, StandardCharsets.US_ASCII).trim());
        } else {
            Log.e(TAG, "Tunnel done");
            throw new IllegalStateException("Handshake refused");
        }
    }

    private void startVPN() {

        updateForegroundNotification(1);
        in = new FileInputStream(mInterface.getFileDescriptor());
        out = new FileOutputStream(mInterface.getFileDescriptor());
        new Thread() {
            @Override
            public void run() {
                try {
                    DataOutputStream dataOut = new DataOutputStream(socket.getOutputStream());

                    int sendSequence = 0;
                    // isConnected is checked only between reads. in.read blocks until a packet
                    // arrives or the interface is closed, and that close makes it throw and end
                    // this thread.
                    while (true) {
                        if(!isConnected) {
                            break;
                        }
                        byte[] packet = new byte[3000];
                        int len = in.read(packet);
                        if (len > 0) {
                            // The first packet carries sequence 1, counting up to 128 and then
                            // wrapping to 0, so 129 values fit in the header byte.
                            if (sendSequence == 128) {
                                sendSequence = 0;
                            } else {
                                sendSequence++;
                            }
                            // Header: magic, sequence number, 16-bit big-endian length.
                            byte[] header = new byte[4];
                            header[0] = ServiceConstants.MAGIC_SEND;
                            header[1] = (byte) sendSequence;
                            // For len 1500 (0x05DC), header[2] is 0x05 and header[3] is 0xDC.
                            // Packets of up to 3000 bytes fit in the 16 bits.
                            header[2] = (byte) (len >> 8);
                            header[3] = (byte) len;
                            Log.e(TAG, "[TX] " + sendSequence + "[" + len + "]--" + packet[0] + "," + packet[1] + "," + packet[3]);
                            dataOut.write(header);
                            dataOut.write(packet, 0, len);
                            dataOut.flush();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                DataInputStream dataIn = null;
                try {
                    dataIn = new DataInputStream(socket.getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                while (true) {
                    if(!isConnected) {
                        break;
                    }
                    try {
                        byte[] header = new byte[4];
                        // readFully blocks until all four bytes arrive, or it throws on timeout or
                        // at end of stream.
                        dataIn.readFully(header);
                        int length = header[3] & 0xFF;
                        // The mask after the shift drops the sign extension of the byte. Header
                        // bytes 0x05, 0xDC give 0xDC | 0x0500 = 1500, and 0x85 gives 0x8500 rather
                        // than a negative value. The magic and sequence bytes are not checked.
                        length |= ((header[2] << 8) & 0xFF00);

                        Log.e(TAG, "[RX-Header] " + header[0] + "," + header[1] + "," + header[2] + "," + header[3] + "--lenght---->" + length);

                        byte[] decData = new byte[length];
                        dataIn.readFully(decData, 0, length);

                        // A zero-length frame uses up only its header, and nothing is written to
                        // the interface.
                        if (length > 0) {
                            Log.e(TAG, "[RX] " + decData[0] + "," + decData[1] + "," + decData[2] + "," + decData[3] + "--lenght-->" + length);
                            out.write(decData, 0, length);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Only a read timeout leaves the stream usable; a closed or failed one ends the loop.
                        if (!(e instanceof SocketTimeoutException)) {
                            break;
                        }
                    }

                }
            }
        }.start();
    }

    /**
     * Vpn server 获取配置参数
     */
    private void configure(String parameter) throws Exception {
        // If the old interface has exactly the same parameters, use it!
        if (mInterface != null && parameter.equals(mParameters)) {
            Log.i(TAG, "Using the previous interface");
            return;
        }
        // Configure a builder while parsing the parameters.
        Builder builder = new Builder();
        for (String line : parameter.split(" ")) {
            String[] fields = line.split(",");
            try {
                switch (fields[0].charAt(0)) {
                    case 'm':
                        builder.setMtu(Short.parseShort(fields[1]));
                        break;
                    case 'a':
                        builder.addAddress(fields[1],Integer.parseInt(fields[2]));
                        break;
                    case 'r':
                        builder.addRoute(fields[1], Integer.parseInt(fields[2]));
                        break;
                    case 'd':
                        builder.addDnsServer(fields[1]);
                        break;

                    case 's':
                        builder.addSearchDomain(fields[1]);
                        break;
                }
            } catch (Exception e) {
                // A missing field, a non-number, an empty entry from two spaces in a row, or a
                // value the builder rejects all become this exception, which run(server) logs
                // before closing the socket.
                throw new IllegalArgumentException("Bad parameter: " + line);
            }
        }
        // Close the old interface since the parameters have been changed.
        try {
            // When no interface exists yet, mInterface is null and the NullPointerException is
            // swallowed here.
            mInterface.close();
        } catch (Exception e) {
            // Ignore.
        }
        // Create a new interface using the builder and save the parameters.
        mInterface = builder.setSession(mServerAddress).establish();
        mParameters = parameter;
        Log.i(TAG, "New interface: " + parameter);
    }

    private void updateForegroundNotification(final int message) {
        // Android 8.0 and above require a notification channel; both paths make the service
        // foreground with id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appNotifyOreo();
        } else {
            appNotify();
        }
    }

    public void appNotify() {
        try {
            Notification.Builder mBuilder = new Notification.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setOngoing(true);
            mBuilder.setContentIntent(mConfigureIntent);
            mBuilder.setTicker("Vo-VPN Conneted ");
            mBuilder.setContentTitle("Vo-VPN Conneted ");
            startForeground(1, mBuilder.getNotification());

            notificationManager.notify(12345, mBuilder.getNotification());
        } catch (Exception e) {
        }
    }

    public void appNotifyOreo() {

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id of the channel.
        String id = "Vo-Vpn123";
        // The user-visible name of the channel.
        CharSequence name = "Vo-Vpn123";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        // Creating a channel whose id already exists does not add a second channel, so repeated
        // connects reuse it.
        mNotificationManager.createNotificationChannel(mChannel);
        Notification notification
                = new Notification.Builder(this, id)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText("Vo-VPN Conneted ")
                .setContentIntent(mConfigureIntent)
                .build();

        startForeground(1, notification);
    }


    private TrustManager[] getTrustManagers() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's installed CA certificates.
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }
}

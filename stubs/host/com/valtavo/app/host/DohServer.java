// Stand-in for the DNS-over-HTTPS resolver of the licence check (VPNHelper.validatePinDetails,
// BuildConfig.gdomain https://dns.google, mapped to 127.0.0.1 by stubs/hosts): HTTPS on 127.0.0.1:443
// that ALWAYS refuses. Every /resolve query gets the DoH JSON whose CNAME answer has code "2" (invalid
// pin); the query names it saw are kept in names. Its certificate (CN and SAN dns.google) is
// made by keytool at first start; a run that asks it must trust certificate().
package com.valtavo.app.host;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONObject;

public class DohServer implements Closeable {
    static final char[] PASS = "standin".toCharArray();
    private static KeyStore keys;

    /** Query names in the order they arrived. */
    public final List<String> names = new CopyOnWriteArrayList<>();
    private final SSLServerSocket server;

    public DohServer() throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys(), PASS);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 443));
        Thread thread = new Thread(this::serve, "doh-standin");
        thread.setDaemon(true);
        thread.start();
    }

    /** The stand-in's certificate, for the run's trust store. */
    public static Certificate certificate() throws Exception {
        return keys().getCertificate("dns.google");
    }

    private static synchronized KeyStore keys() throws Exception {
        if (keys == null) {
            keys = keyStore("dns.google", "CN=dns.google", "SAN=dns:dns.google");
        }
        return keys;
    }

    /** A self-signed key pair under alias, made by keytool, in a PKCS12 store whose password is PASS. */
    static KeyStore keyStore(String alias, String dname, String san) throws Exception {
        File file = File.createTempFile(alias, ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", alias, "-keyalg", "RSA", "-dname", dname, "-ext", san,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass",
                new String(PASS)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASS);
        }
        file.delete();
        return store;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String target = in.readLine().split(" ")[1];
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                }
                String name = "";
                // Only name is read and type is ignored, so every query gets a CNAME (type 5)
                // answer, where dns.google answers by the type asked for.
                for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                    if (pair.startsWith("name=")) {
                        name = URLDecoder.decode(pair.substring(5), "UTF-8");
                    }
                }
                names.add(name);
                // The answer's code label is always "2": nothing in the query can change it.
                String body = "{\"Status\":0,\"Answer\":[{\"name\":" + JSONObject.quote(name + ".")
                        + ",\"type\":5,\"TTL\":60,\"data\":\"2.refused.\"}]}";
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                // One request per connection, then close; dns.google keeps connections open for
                // further requests.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            } catch (Exception e) {
                // a failed or closed connection; the next one is served
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}

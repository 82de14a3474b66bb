// Stand-in for the VPN server's SSH daemon (the "sh"/"ssh" transports): Apache MINA SSHD on 127.0.0.1:22, the
// port the app fixes, with local port forwarding. It accepts user "codec" with the password the app derives from
// the server address (the first 7 characters of the reversed address, then "g729.class").
package com.valtavo.app.host;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.forward.TcpipServerChannel;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class SshServerStandIn implements Closeable {
    public static final String HOST = "127.0.0.1";
    public final SshServer server = SshServer.setUpDefaultServer();
    /** Forwarded connections opened (direct-tcpip channels). */
    public final AtomicInteger forwards = new AtomicInteger();

    public SshServerStandIn() throws IOException {
        String password = new StringBuilder(HOST).reverse().substring(0, 7) + "g729.class";
        server.setHost(HOST);
        server.setPort(22);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, pass, session) -> user.equals("codec") && pass.equals(password));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.addChannelListener(new ChannelListener() {
            @Override
            public void channelOpenSuccess(Channel channel) {
                if (channel instanceof TcpipServerChannel) {
                    forwards.incrementAndGet();
                }
            }
        });
        server.start();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}

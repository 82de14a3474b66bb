// Stand-in for the host side of android.net.VpnService.Builder (Robolectric has no VPN): records what the
// app configures and makes establish() return a TunDevice's descriptor.
package com.valtavo.app.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject
    private VpnService.Builder builder;
    private final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(),
            dnsServers = new ArrayList<>(), allowedApps = new ArrayList<>();
    private String session;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    /**
     * This always returns a TunDevice's descriptor, unlike Android, whose establish() gives null
     * when the app is not prepared. The add methods here also skip Android's
     * IllegalArgumentException checks.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        return new TunDevice(addresses, routes, dnsServers, allowedApps, session).pfd;
    }
}

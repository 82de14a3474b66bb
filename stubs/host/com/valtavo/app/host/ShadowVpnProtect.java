// Stand-in for VpnService.protect(DatagramSocket) on the host (Android's own code needs a hidden JDK
// method): every socket counts as protected, as Robolectric already does for protect(Socket).
package com.valtavo.app.host;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}

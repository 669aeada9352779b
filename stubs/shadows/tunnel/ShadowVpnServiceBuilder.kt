// Stand-in for the tun device: under Robolectric VpnService.Builder.establish() returns null, as
// there is no VPN system service to make one. This shadow hands back a real descriptor, a temporary
// file opened read-write, so the service runs as it would on a device.
package tunnel

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() },
        ParcelFileDescriptor.MODE_READ_WRITE,
    )
}

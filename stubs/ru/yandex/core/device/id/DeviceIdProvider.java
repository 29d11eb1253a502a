// Stand-in for the native core's device id content provider (ru.yandex.core.device.id.DeviceIdProvider):
// only its content address.
package ru.yandex.core.device.id;

import android.net.Uri;

public class DeviceIdProvider {

    public static Uri getContentUri() {
        return Uri.parse("content://ru.yandex.core.device.id/device_id");
    }
}

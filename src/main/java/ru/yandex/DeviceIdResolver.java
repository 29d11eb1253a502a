package ru.yandex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import ru.yandex.core.device.id.DeviceIdProvider;

public class DeviceIdResolver {

    public static String readDeviceIdFromProvider(ContentResolver cr, ProviderInfo pi) {
        String deviceId = null;
        Cursor c = null;
        try {
            Uri uri = Uri.parse("content://" + pi.authority + "/device_id");
            String uriInfo = "pi.authority='" + pi.authority + "' uri='" + uri + "'";
            c = cr.query(uri, null, null, null, null);
            if (c != null) {
                try {
                    // Rows with a null or empty id are skipped: for rows null, "", "abc" the
                    // result is "abc". If no row qualifies, the loop ends and the method falls
                    // through to return null.
                    while (c.moveToNext()) {
                        deviceId = c.getString(c.getColumnIndex("device_id"));
                        String loginInfo = "login=" + deviceId;
                        if (deviceId != null && deviceId.length() > 0) {
                            return deviceId;
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
            }
        } catch (Exception exc) {
            String error = "fail to read device_id info from " + pi.packageName;
        }
        return null;
    }

    public static String readDeviceId(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        String deviceId = null;
        try {
            c = cr.query(DeviceIdProvider.getContentUri(), null, null, null, null);
            // only the first row is considered
            if (c != null && c.moveToNext()) {
                deviceId = c.getString(c.getColumnIndex("device_id"));
                if (deviceId != null && deviceId.length() > 0) {
                    return deviceId;
                }
            }
        } catch (Exception inner) {
            String error = "fail to read device_id info from " + DeviceIdProvider.getContentUri();
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return null;
    }

    public static void writeDeviceId(Context context, String deviceId) {
        ContentResolver cr = context.getContentResolver();
        try {
            // readDeviceId also returns null for an empty stored id, so in that case the new id is
            // inserted as well.
            if (readDeviceId(context) == null) {
                ContentValues cv = new ContentValues();
                cv.put("device_id", deviceId);
                cr.insert(DeviceIdProvider.getContentUri(), cv);
            }
        } catch (Exception inner) {
            String error = "error while update " + DeviceIdProvider.getContentUri();
        }
    }
}

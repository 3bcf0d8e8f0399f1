/*
 * Derives a device UUID string from the first identifier available: the telephony device id plus
 * the subscriber id, then ANDROID_ID, then a random UUID.
 */
package jp.co.brisarex.android.libs;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class DeviceIdentifier {

    /**
     * デバイスの個体識別に必要なUUIDを取得します。
     * @param aContext Context
     */
    public static String getDeviceUuid(Context aContext){

        final TelephonyManager tm = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial;
        tmDevice = tm.getDeviceId();
        tmSerial = tm.getSubscriberId();

        UUID deviceUuid = null;
        if(StringUtils.isNotBlank(tmDevice)) {
            try {
                // nameUUIDFromBytes gives an MD5-based type 3 UUID, so the same device and
                // subscriber ids always give the same UUID; a blank subscriber id is left out.
                deviceUuid = UUID.nameUUIDFromBytes((
                        tmDevice + (StringUtils.isBlank(tmSerial) ? "" : tmSerial)
                ).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if(deviceUuid == null) {
            final String androidId = Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            try {
                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Only this last fallback gives a different value on each call.
        if(deviceUuid == null) deviceUuid = UUID.randomUUID();

        return deviceUuid.toString();
    }
}

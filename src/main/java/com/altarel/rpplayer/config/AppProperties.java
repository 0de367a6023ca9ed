/*
 * Gathers device and app identity values from build fields, stored preferences, the package
 * manager, network interfaces and Bluetooth, all through static members. getInstanceId reads and
 * writes the DEVICE_ID preference through AppConfig, and getVersion(Context) caches its lookup in
 * VERSION_NAME for the life of the process. isHUAWEI only reports what getInstanceModel detected,
 * so it stays false until getInstanceModel has run, either directly or through getDeviceName's
 * fallback.
 */
package com.altarel.rpplayer.config;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.iid.InstanceID;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.MD5;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

public class AppProperties {

    private static String VERSION_NAME;
    private static final String DEVICE_ID = "Device_Id";
    private static final String TAG = AppProperties.class.getSimpleName();
    /**
     * Set only by getInstanceModel and never cleared, so once a HUAWEI manufacturer is seen it
     * stays true.
     */
    private static boolean isHuawei = false;

    /**
     * The manufacturer match is a case-sensitive substring test. The model is returned alone when
     * it already begins with the manufacturer, which avoids a doubled prefix: manufacturer "Acme"
     * with model "Acme X1" gives "Acme X1", while model "X1" gives "Acme_X1".
     */
    public static String getInstanceModel() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.indexOf("HUAWEI") != -1) {
            isHuawei = true;
        }
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + "_" + model;
    }

    public static boolean isHUAWEI() {
        return isHuawei;
    }

    /**
     * Treats null, "" and "unknown" in any letter case as missing; "unknown" is the platform's
     * Build.UNKNOWN placeholder.
     */
    private static boolean isInvalidDeviceId(String deviceId) {
        return deviceId == null || deviceId.isEmpty() || deviceId.equalsIgnoreCase("unknown");
    }

    /**
     * Tries sources in order and stops at the first valid one: the stored preference,
     * Build.SERIAL, the ro.serialno system property, an MD5 of the Play services instance ID, then
     * a random UUID. A valid result is saved back, so later calls return the same value even when
     * it came from the random UUID.
     */
    public static String getInstanceId() {
        String deviceId = AppConfig.getPref(DEVICE_ID, null);
        if (isInvalidDeviceId(deviceId)) {
            deviceId = Build.SERIAL;
            if (isInvalidDeviceId(deviceId)) {
                // Fall back to the "ro.serialno" system property via reflection
                try {
                    Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
                    deviceId = (String) systemPropertiesClass.getMethod("get", String.class).invoke(systemPropertiesClass, "ro.serialno");
                } catch (Exception e) {
                    // ignore
                }

                if (isInvalidDeviceId(deviceId)) {
                    // if all else failed, use a hashed instance ID, or a random UUID
                    String rawDeviceId;
                    try {
                        InstanceID instanceid = InstanceID.getInstance(MyApplication.getInstance().getApplicationContext());
                        rawDeviceId = MD5.digest(instanceid.getId());
                    } catch (Exception e) {

                        rawDeviceId = UUID.randomUUID().toString();
                    }

                    // replace removes every "MD5:" occurrence, not only a leading one; serials
                    // from the earlier steps are not uppercased.
                    deviceId = rawDeviceId.contains("MD5:")
                            ? rawDeviceId.replace("MD5:", "")
                            : rawDeviceId;

                    deviceId = deviceId.toUpperCase(Locale.US);
                }
            }

            // Reached when every source gave null, empty or "unknown"; the placeholder is not
            // stored, so the next call runs the whole chain again.
            if (isInvalidDeviceId(deviceId)) {
                LogUtil.e(TAG, "could not generate a Device ID, use Android-unknown");
                deviceId = "Android-unknown";
            } else {
                AppConfig.setPref(DEVICE_ID, deviceId);
            }
        }
        return deviceId;
    }

    /**
     * Fixed value; it ignores the installed package, unlike getVersion(Context).
     */
    public static String getVersion() {

        return "2.0";
    }

    /**
     * A cached value wins even when context is null. Without a cache, a null context returns null
     * and a missing package returns "Unknown"; neither is cached, so a later call can still
     * succeed.
     */
    public static String getVersion(Context context) {
        if (VERSION_NAME != null) {
            return VERSION_NAME;
        }

        if (context == null) {
            return null;
        }

        PackageManager pm = context.getPackageManager();
        try {
            VERSION_NAME = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            return VERSION_NAME;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Unknown";
    }

    public static String getInstanceType() {
        return "mobile";
    }

    /**
     * Same strip-and-uppercase steps as getInstanceId, so equal emails always give the same
     * string; needs UserManager to hold a user.
     */
    public static String getUserHash() {
        String hash = MD5.digest(UserManager.getInstance().getUser().getEmail());
        String userc = hash.contains("MD5:")
                ? hash.replace("MD5:", "")
                : hash;
        userc = userc.toUpperCase(Locale.US);
        return userc;
    }

    public static String getHostAddress() {
        try {
            InetAddress inetAddress = getLocalInetAddress();
            if (inetAddress != null) {
                return inetAddress.getHostAddress();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Can't resolve my wifi IP address! - " + e.getMessage());
        }
        return null;
    }

    /**
     * Skips loopback and non-IPv4 addresses. The first site-local address (10/8, 172.16/12,
     * 192.168/16) returns at once; otherwise the last other IPv4 address seen is kept. If
     * enumeration throws partway, whatever was recorded so far is returned, possibly null.
     */
    public static InetAddress getLocalInetAddress() {
        InetAddress myAddr = null;
        try {
            for (Enumeration<NetworkInterface> nif = NetworkInterface
                    .getNetworkInterfaces(); nif.hasMoreElements();) {
                NetworkInterface nia = nif.nextElement();

                for (Enumeration<InetAddress> inetAddressEnumeration = nia
                        .getInetAddresses(); inetAddressEnumeration
                             .hasMoreElements();) {

                    final InetAddress inetAddress = inetAddressEnumeration
                            .nextElement();

                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        final Inet4Address v4Address = (Inet4Address) inetAddress;
                        if (v4Address.isSiteLocalAddress()) {
                            return v4Address;
                        }
                        myAddr = v4Address;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Can't resolve my IP address! - " + e.getMessage());
        }
        return myAddr;
    }

    /**
     * A missing adapter, an empty name or any exception falls back to getInstanceModel, which also
     * updates the HUAWEI flag.
     */
    public static String getDeviceName() {
        String hostname = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                String deviceName = adapter.getName();
                if (deviceName != null && !deviceName.isEmpty()) {
                    hostname = deviceName;
                }
            }
        } catch (Exception ignore) {
        }

        // if Bluetooth Adapter is not available, use instance model
        return hostname == null
                ? AppProperties.getInstanceModel()
                : hostname;
    }

    /**
     * Shape is "<app>/<version> Android/<release> <model>/<display> (<manufacturer>)"; the version
     * comes from DeviceUtil, so it can differ from getVersion().
     */
    public static String getDeviceUserAgent() {
        return "RealPlayer/" + DeviceUtil.getAppVersionName() + " Android/" + Build.VERSION.RELEASE + " " + Build.MODEL + "/" + Build.DISPLAY + " (" + Build.MANUFACTURER + ")";
    }

}

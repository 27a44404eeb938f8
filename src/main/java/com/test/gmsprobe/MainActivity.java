package com.test.gmsprobe;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaDrm;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.appset.AppSet;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Reads many device, build, network and telephony values on a worker thread and records each as
 * one key=value line in the log, on screen and in a text file.
 */
public class MainActivity extends Activity {
    private static final String TAG = "PKPROBE";
    private final StringBuilder ui = new StringBuilder();
    private final StringBuilder file = new StringBuilder();
    private TextView tv;

    /**
     * Allows a read to throw anything, so probe can record the failure and move on.
     */
    private interface Read { String get() throws Throwable; }

    /**
     * Runs on the reader thread and in Task listeners, so the screen update is posted to the UI
     * thread. It is synchronized, as are the reads of the builders, because those run on other
     * threads. A null value becomes "<null>" so it stays distinct from an empty string.
     */
    private synchronized void put(String key, String value) {
        if (value == null) value = "<null>";
        Log.w(TAG, key + "=" + value);
        ui.append(key).append("=").append(value).append('\n');
        file.append(key).append("=").append(value).append('\n');
        runOnUiThread(() -> { synchronized (this) { if (tv != null) tv.setText(ui.toString()); } });
    }

    /**
     * Catches Throwable, so a missing class, method or field or a denied permission yields one
     * line such as "ERR:SecurityException:msg" and never stops the later probes. A null message
     * prints as "null".
     */
    private void probe(String key, Read r) {
        try {
            put(key, r.get());
        } catch (Throwable e) {
            put(key, "ERR:" + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        ScrollView sv = new ScrollView(this);
        tv = new TextView(this);
        tv.setPadding(24, 120, 24, 24);
        tv.setTextSize(11);
        tv.setTextIsSelectable(true);
        sv.addView(tv);
        setContentView(sv);
        put("PROBE", "start ts=" + System.currentTimeMillis());
        // Reads go off the main thread because provider queries, reflection and identifier lookups
        // can block.
        new Thread(this::readAll, "pkprobe").start();
    }

    private void readAll() {
        Context ctx = getApplicationContext();
        ContentResolver cr = ctx.getContentResolver();

        // ---- GMS / GSF / ID family ----
        probe("android_id", () -> Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID));
        probe("media_drm_id", () -> {
            UUID widevine = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            MediaDrm d = new MediaDrm(widevine);
            try { return hex(d.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)); }
            finally { d.release(); }
        });
        probe("gsf_id", () -> {
            Uri u = Uri.parse("content://com.google.android.gsf.gservices");
            Cursor c = cr.query(u, null, null, new String[]{"android_id"}, null);
            if (c == null) return "<null cursor>";
            String r = "cols=" + c.getColumnCount() + " val=";
            if (c.moveToFirst() && c.getColumnCount() >= 2) r += c.getString(1);
            else r += "<none>";
            c.close();
            return r;
        });
        try {
            // The result arrives asynchronously and may be put after "done". The file gets it only
            // if it lands before the file is written.
            AppSet.getClient(this).getAppSetIdInfo()
                    .addOnSuccessListener(i -> put("app_set_id", i.getId() + " scope=" + i.getScope()))
                    .addOnFailureListener(e -> put("app_set_id", "ERR:" + e.getMessage()));
        } catch (Throwable t) { put("app_set_id", "THROW:" + t.getMessage()); }

        probe("advertising_id", () -> {
            // Loaded by reflection, so a missing ads identifier library gives
            // ClassNotFoundException here rather than failing the whole app. The lookup blocks, so
            // it must stay on the worker thread.
            Class<?> c = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method m = c.getMethod("getAdvertisingIdInfo", Context.class);
            Object info = m.invoke(null, ctx);
            Method gid = info.getClass().getMethod("getId");
            Method lat = info.getClass().getMethod("isLimitAdTrackingEnabled");
            // A null id prints as "null" here because it is concatenated before put sees it.
            return gid.invoke(info) + " lat=" + lat.invoke(info);
        });

        try {
            FirebaseOptions opts = new FirebaseOptions.Builder()
                    .setApplicationId("1:1234567890:android:abcdef1234567890")
                    .setApiKey("AIzaSyDUMMYKEY0123456789abcdefghijklmno")
                    .setProjectId("gmsprobe-dummy")
                    .build();
            FirebaseApp app;
            try {
                // A second start in the same process finds "probe" already registered and throws
                // IllegalStateException, so the existing instance is reused.
                app = FirebaseApp.initializeApp(this, opts, "probe");
            } catch (IllegalStateException ise) {
                app = FirebaseApp.getInstance("probe");
            }
            FirebaseInstallations.getInstance(app).getId()
                    .addOnSuccessListener(id -> put("firebase_installation_id", id))
                    .addOnFailureListener(e -> put("firebase_installation_id", "ERR:" + e.getMessage()));
        } catch (Throwable t) { put("firebase_installation_id", "THROW:" + t.getMessage()); }

        // ---- Build.* ----
        probe("build_model",        () -> Build.MODEL);
        probe("build_brand",        () -> Build.BRAND);
        probe("build_manufacturer", () -> Build.MANUFACTURER);
        probe("build_device",       () -> Build.DEVICE);
        probe("build_product",      () -> Build.PRODUCT);
        probe("build_board",        () -> Build.BOARD);
        probe("build_hardware",     () -> Build.HARDWARE);
        probe("build_fingerprint",  () -> Build.FINGERPRINT);
        probe("build_id",           () -> Build.ID);
        probe("build_display",      () -> Build.DISPLAY);
        probe("build_type",         () -> Build.TYPE);
        probe("build_tags",         () -> Build.TAGS);
        probe("build_bootloader",   () -> Build.BOOTLOADER);
        probe("build_radio",        () -> Build.getRadioVersion());
        probe("build_serial",       () -> Build.getSerial());
        probe("build_serial_field", () -> Build.SERIAL);
        probe("supported_abis",     () -> String.join(",", Build.SUPPORTED_ABIS));
        // These fields exist only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            probe("build_soc_model",        () -> Build.SOC_MODEL);
            probe("build_soc_manufacturer", () -> Build.SOC_MANUFACTURER);
        }
        probe("os_release",         () -> Build.VERSION.RELEASE);
        probe("os_sdk_int",         () -> String.valueOf(Build.VERSION.SDK_INT));
        // Reads SDK_INT reflectively next to the direct read, with its modifiers. For public
        // static final the number is 1+8+16=25.
        probe("os_sdk_int_reflect", () -> {
            try {
                Field f = Build.VERSION.class.getDeclaredField("SDK_INT");
                f.setAccessible(true);
                return "reflect=" + f.getInt(null) + " modifiers=" + f.getModifiers();
            } catch (Exception e) {
                return "ERR:" + e;
            }
        });
        probe("os_security_patch",  () -> Build.VERSION.SECURITY_PATCH);

        // ---- System properties (best-effort, may be denied) ----
        String[] props = {
                "ro.product.model", "ro.product.brand", "ro.product.manufacturer",
                "ro.serialno", "ro.boot.serialno",
                "ro.build.fingerprint", "ro.hardware",
                "ro.board.platform", "ro.product.board",
                "ro.bootloader", "gsm.version.baseband",
                "net.hostname"
        };
        // Each lambda captures its own p from the enhanced for loop.
        for (String p : props) probe("prop:" + p, () -> sysprop(p));
        probe("os.version", () -> System.getProperty("os.version"));

        // ---- MAC addresses (deprecated but logged) ----
        probe("wifi_mac_wifiinfo", () -> {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            @SuppressWarnings("deprecation")
            WifiInfo wi = wm.getConnectionInfo();
            return wi.getMacAddress() + " bssid=" + wi.getBSSID() + " ssid=" + wi.getSSID();
        });
        probe("mac_networkinterface", () -> {
            StringBuilder s = new StringBuilder();
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Interfaces without a hardware address, such as loopback, are skipped.
                if (mac != null)
                    s.append(nif.getName()).append(":").append(hexColon(mac)).append(" ");
            }
            return s.toString().trim();
        });
        probe("bluetooth_mac", () -> {
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            if (a == null) return "<no adapter>";
            return a.getAddress() + " name=" + a.getName();
        });
        probe("hostname_getprop", () -> sysprop("net.hostname"));

        // ---- Telephony ----
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        probe("imei",           () -> tm.getImei());
        probe("meid",           () -> tm.getMeid());
        probe("subscriber_id",  tm::getSubscriberId);
        probe("iccid_tm",       tm::getSimSerialNumber);
        probe("phone_number_tm",tm::getLine1Number);
        probe("sim_operator",         tm::getSimOperator);
        probe("sim_operator_name",    tm::getSimOperatorName);
        probe("network_operator",     tm::getNetworkOperator);
        probe("network_operator_name",tm::getNetworkOperatorName);
        probe("sim_country_iso",      tm::getSimCountryIso);
        probe("network_country_iso",  tm::getNetworkCountryIso);
        // Each method here is only called on the API level where it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) probe("imei_tac", tm::getTypeAllocationCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) probe("manufacturer_code", tm::getManufacturerCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) probe("sim_carrier_id", () -> String.valueOf(tm.getSimCarrierId()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) probe("sim_specific_carrier_id", () -> String.valueOf(tm.getSimSpecificCarrierId()));

        // ---- Misc Settings.Secure / Static ----
        probe("tz",     () -> TimeZone.getDefault().getID());
        probe("locale", () -> Locale.getDefault().toLanguageTag());
        probe("bt_addr_settings", () -> Settings.Secure.getString(cr, "bluetooth_address"));
        probe("subscriptioninfo", () -> {
            SubscriptionManager sm = (SubscriptionManager)
                    ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> si = sm.getActiveSubscriptionInfoList();
            if (si == null || si.isEmpty()) return "<none>";
            StringBuilder s = new StringBuilder();
            for (SubscriptionInfo x : si) {
                s.append("[iccid=").append(x.getIccId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    s.append(" mcc=").append(x.getMccString())
                     .append(" mnc=").append(x.getMncString());
                }
                s.append(" carrier=").append(x.getCarrierName()).append("] ");
            }
            return s.toString().trim();
        });
        // The -1 default shows that the setting is absent, kept apart from 0 and 1.
        probe("adb_enabled",
                () -> String.valueOf(Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, -1)));
        probe("dev_options",
                () -> String.valueOf(Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1)));

        // Marks only the synchronous probes as finished. Async results can follow this line.
        put("PROBE", "done");

        // dump to file
        try {
            // Writes only what has been collected by now and overwrites any earlier dump. A
            // failure goes to the log only, not to the screen.
            File f = new File("/sdcard/Download/pkprobe.txt");
            String text;
            synchronized (this) { text = file.toString(); }
            FileWriter fw = new FileWriter(f, false);
            try { fw.write(text); } finally { fw.close(); }
            Log.w(TAG, "wrote " + f.getAbsolutePath());
        } catch (Throwable e) {
            Log.w(TAG, "file dump failed: " + e.getMessage());
        }
    }

    private static String sysprop(String key) throws Exception {
        Class<?> c = Class.forName("android.os.SystemProperties");
        Method g = c.getMethod("get", String.class);
        return (String) g.invoke(null, key);
    }
    /**
     * Lowercase with no separator, so {0x0A, -1} gives "0aff". The Byte formatting adds 256 to
     * negative values.
     */
    private static String hex(byte[] a) {
        if (a == null) return "<null>";
        StringBuilder s = new StringBuilder();
        for (byte b : a) s.append(String.format("%02x", b));
        return s.toString();
    }
    /**
     * Uppercase and colon-separated, so {0x1A, 0x2B} gives "1A:2B". An empty array gives "".
     */
    private static String hexColon(byte[] a) {
        if (a == null) return "<null>";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) s.append(':');
            s.append(String.format("%02X", a[i]));
        }
        return s.toString();
    }
}

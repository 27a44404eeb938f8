/*
 * Checks through Launch.run() that the activity writes its identifier lines to the screen, to the
 * PKPROBE log at WARN and to a dump file. It covers values planted through Robolectric shadows,
 * settings and a fake gservices provider, as well as failing sources, which must show up as error
 * values while the rest still run. A MediaDrm shadow and the provider class fill gaps Robolectric
 * leaves, and each test starts without a Firebase app.
 */
package com.test.gmsprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaDrm;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.ComponentDiscoveryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowDrm.class)
public class MainActivityTest {
    /**
     * The same path the activity writes and logs as "wrote ..."; the tests fill it with stale
     * text, replace it with a directory or delete it.
     */
    private static final File DUMP = new File("/sdcard/Download/pkprobe.txt");
    /**
     * Lowercase hex in 8-4-4-4-12 groups, the form the UUID-based ad id and app set id are
     * expected to take.
     */
    private static final String UUID = "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();

    /** Robolectric cannot set MediaDrm's device id; counts the sessions released. */
    @Implements(MediaDrm.class)
    public static class ShadowDrm {
        /**
         * Static, so it counts across runs until a test resets it.
         */
        static int released;
        @Implementation
        protected byte[] getPropertyByteArray(String name) { return new byte[]{0x0A, -1}; }
        @Implementation
        protected void release() { released++; }
    }

    /** A gservices provider that answers one row with the given columns. */
    static class Gservices extends ContentProvider {
        private final String[] row;
        Gservices(String... row) { this.row = row; }
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores every query argument and builds a new cursor on each call.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(row);
            c.addRow(row);
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void freshFirebase() {
        // Clears cached Firebase apps so each test builds the app named probe afresh; only within
        // one test does a second run reuse it.
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * matches() needs the whole line to fit the regex, so a line with extra text does not pass.
     */
    private static boolean has(String screen, String regex) {
        return screen.lines().anyMatch(l -> l.matches(regex));
    }

    @Test
    public void startShowsLogsAndDumpsTheIdFamily() throws Exception {
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowContentResolver.registerProviderInternal("com.google.android.gsf.gservices",
                new Gservices("android_id", "3861"));
        DUMP.getParentFile().mkdirs();
        // Stale content that must be overwritten; the equality check further down fails if the
        // file were appended to.
        Files.writeString(DUMP.toPath(), "stale\n");
        // Resets the static count so only this test's release calls are counted.
        ShadowDrm.released = 0;

        String s = Launch.run();
        assertEquals(1, ShadowDrm.released);
        // The first line must be PROBE=start with a numeric ts; (?s) lets the rest run across
        // newlines.
        assertTrue(s.matches("PROBE=start ts=\\d+\n(?s).*"));
        for (String l : new String[]{"android_id=a1b2c3", "media_drm_id=0aff", "gsf_id=cols=2 val=3861"})
            assertTrue(l, s.contains(l + "\n"));
        assertTrue(has(s, "advertising_id=" + UUID + " lat=false"));
        assertTrue(has(s, "app_set_id=" + UUID + " scope=1"));
        // If the line is missing, replaceAll leaves the whole text unchanged, and the 22-character
        // check below fails.
        String fid = s.replaceAll("(?s).*firebase_installation_id=([^\n]*).*", "$1");
        assertTrue(fid, fid.matches("[A-Za-z0-9_-]{22}"));
        // If PROBE=done is missing, indexOf gives -1, so done is -1 + 11 = 10, which the check for
        // more than 20 rejects.
        int done = s.indexOf("PROBE=done\n") + "PROBE=done\n".length();
        assertTrue(done > 20);
        // The file must hold exactly the screen text up to and including PROBE=done, so the stale
        // line is gone.
        assertEquals(s.substring(0, done), Files.readString(DUMP.toPath()));
        // Each screen line must also appear as a WARN entry tagged PKPROBE.
        for (String l : s.split("\n"))
            assertTrue(l, ShadowLog.getLogsForTag("PKPROBE").stream()
                    .anyMatch(i -> i.type == Log.WARN && i.msg.equals(l)));
        assertTrue(ShadowLog.getLogsForTag("PKPROBE").stream()
                .anyMatch(i -> i.msg.equals("wrote /sdcard/Download/pkprobe.txt")));

        // A second start in the same process reuses the Firebase app "probe" and so its id.
        s = Launch.run();
        // Same id on the second run, since the cleared Firebase instances are only reset before
        // each test.
        assertTrue(s.contains("firebase_installation_id=" + fid + "\n"));
    }

    @Test
    public void hostValuesReachBuildPropsNetworkTelephonyAndSettings() throws Exception {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "x86_64"});
        ShadowBuild.setSystemOnChipModel("Tensor G4");
        ShadowSystemProperties.override("net.hostname", "probe-host");
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setMacAddress("aa:bb:cc:00:11:22");
        shadowOf(wi).setBSSID("de:ad:be:ef:00:01");
        shadowOf(wi).setSSID("lab");
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setAddress("00:11:22:33:44:55");
        bt.setName("probe-bt");
        TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
        shadowOf(tm).setImei("356938035643809");
        shadowOf(tm).setSimOperator("310260");
        shadowOf(tm).setSimCarrierId(1);
        shadowOf(ctx.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setIccId("8901").setMcc("310").setMnc("260")
                        .setCarrierName("Probe").buildSubscriptionInfo());
        Settings.Secure.putString(cr, "bluetooth_address", "00:11:22:33:44:66");
        // Only ADB is turned on; the unset development setting must read -1.
        Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1);
        ShadowContentResolver.registerProviderInternal("com.google.android.gsf.gservices",
                new Gservices("android_id"));

        String s = Launch.run();
        // Wrapping each value in newlines means it must be a complete line that is not the first
        // one.
        for (String l : new String[]{"build_model=Pixel 9",
                "supported_abis=arm64-v8a,x86_64", "build_soc_model=Tensor G4", "os_sdk_int=35",
                "prop:net.hostname=probe-host", "hostname_getprop=probe-host",
                "wifi_mac_wifiinfo=aa:bb:cc:00:11:22 bssid=de:ad:be:ef:00:01 ssid=\"lab\"",
                "bluetooth_mac=00:11:22:33:44:55 name=probe-bt", "imei=356938035643809",
                "sim_operator=310260", "sim_carrier_id=1",
                "tz=" + TimeZone.getDefault().getID(), "bt_addr_settings=00:11:22:33:44:66",
                "subscriptioninfo=[iccid=8901 mcc=310 mnc=260 carrier=Probe]", "adb_enabled=1",
                "dev_options=-1", "gsf_id=cols=1 val=<none>", "os.version=" + System.getProperty("os.version")})
            assertTrue(l, s.contains("\n" + l + "\n"));
        // The modifiers value can be any number; only the reflected SDK value is fixed.
        assertTrue(has(s, "os_sdk_int_reflect=reflect=35 modifiers=\\d+"));
        assertTrue(has(s, "mac_networkinterface=.*"));
    }

    @Test
    public void failuresAreRecordedAndLaterProbesStillRun() throws Exception {
        // Without the phone-state permission the IMEI read throws, and the screen must show
        // ERR:SecurityException with a message.
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        // Removing Firebase's discovery service makes Firebase setup throw, which must appear as
        // THROW: on the id line.
        shadowOf(ctx.getPackageManager()).removeService(new ComponentName(ctx, ComponentDiscoveryService.class));
        // Putting a directory at the dump path makes the file write fail; the failure may be
        // logged only, never shown on screen.
        DUMP.delete();
        DUMP.mkdirs();
        try {
            String s = Launch.run();
            assertTrue(has(s, "imei=ERR:SecurityException:.+"));
            assertTrue(has(s, "firebase_installation_id=THROW:.*"));
            // No provider is registered and no subscription or ADB value is set, so these are the
            // fallback values.
            for (String l : new String[]{"gsf_id=<null cursor>", "subscriptioninfo=<none>",
                    "adb_enabled=-1", "PROBE=done"})
                assertTrue(l, s.contains("\n" + l + "\n"));
            assertTrue(ShadowLog.getLogsForTag("PKPROBE").stream()
                    .anyMatch(i -> i.msg.startsWith("file dump failed: ")));
            assertFalse(s.contains("file dump"));
        } finally {
            // Deletes the directory, which is empty, so later tests can create the file again.
            DUMP.delete();
        }
    }
}

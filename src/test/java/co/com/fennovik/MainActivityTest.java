/*
 * Robolectric tests of MainActivity's signal display: they feed GSM readings through the
 * TelephonyManager shadow and Wi-Fi state through the WifiManager shadow plus a broadcast, then
 * read the TextViews and dialogs the activity shows. JUnit creates a new test instance per method,
 * so each test gets its own activity from the field initialisers. Helpers post readings and idle
 * the main looper so broadcasts and clicks are delivered before assertions, and click() finds
 * buttons by their label text. The tests also pin the exit dialog, the receiver going quiet after
 * exit, and where the ad banner sits.
 */
package co.com.fennovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Text the Wi-Fi field shows when no reading applies, such as Wi-Fi off or no scan results.
     */
    static final String NO_DATA = "-- No data --";
    /**
     * Used both as the connection's BSSID and in the scan results meant to match it.
     */
    static final String CONNECTED = "02:00:00:00:00:01";

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The phone's GSM reading; Integer.MAX_VALUE is an unknown RSSI, which reads as ASU 99. */
    private void gsmRssi(int dbm) {
        // The shadow hands this strength to the activity's listener; a GSM RSSI of dbm is ASU (dbm
        // + 113) / 2, so -73 dBm is ASU 20.
        TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tel).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Arrays.<CellSignalStrength>asList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build()))
                .build());
    }

    private static ScanResult scan(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    /** Wi-Fi enabled, connected to CONNECTED, with these scan results; then a broadcast. */
    private void wifiReading(float signalLevel, ScanResult... results) {
        // Every piece is set before the broadcast so the activity sees a consistent state when it
        // handles it.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(CONNECTED);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(results)));
        // Static on the shadow; the percent shown follows this fraction, so 0.5 reads as 50 %.
        ShadowWifiManager.setSignalLevelInPercent(signalLevel);
        broadcast(WifiManager.RSSI_CHANGED_ACTION);
    }

    private void broadcast(String action) {
        activity.sendBroadcast(new Intent(action));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the siblings of tvSenal for TextViews whose text equals the label string and clicks
     * each one; it then returns the latest dialog, which may be an older one if nothing matched.
     */
    private AlertDialog click(int label) {
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.tvSenal).getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof TextView
                    && ((TextView) screen.getChildAt(i)).getText().equals(activity.getString(label))) {
                screen.getChildAt(i).performClick();
            }
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gsmReadingShowsPercentAndUnknownKeepsItUntilDestroyed() {
        // -73 dBm is ASU 20, which the activity shows as 64 % and repeats in the info text.
        gsmRssi(20 * 2 - 113);
        assertEquals("64 %", text(R.id.tvSenal));
        assertEquals("Signal Strength GSM: 20\nWifi Level: 0", text(R.id.tvInformationNetwork));

        ((TextView) activity.findViewById(R.id.tvInformationNetwork)).setText("");
        // An unknown reading (ASU 99) must not replace the last valid value; the info text was
        // cleared just before, so finding it filled again shows it is rewritten from the kept ASU
        // 20.
        gsmRssi(Integer.MAX_VALUE);
        assertEquals("64 %", text(R.id.tvSenal));
        assertEquals("Signal Strength GSM: 20\nWifi Level: 0", text(R.id.tvInformationNetwork));

        // After destroy the listener must be gone: an ASU 10 reading leaves the display at 64 %.
        controller.destroy();
        gsmRssi(10 * 2 - 113);
        assertEquals("64 %", text(R.id.tvSenal));
    }

    @Test
    public void wifiShowsConnectedAccessPointPercent() {
        // Another access point at -80 dBm is listed first, yet the display follows the connected
        // one.
        wifiReading(0.5f, scan("02:00:00:00:00:02", -80), scan(CONNECTED, -50));
        assertEquals("50 %", text(R.id.tvSenal2));

        wifiReading(1f, scan(CONNECTED, -50));
        assertEquals("100 %", text(R.id.tvSenal2));
    }

    @Test
    public void wifiWithoutScanResultsOrDisabledShowsNoData() {
        wifiReading(0.5f, scan(CONNECTED, -50));
        // A broadcast with no scan results turns the earlier 50 % back to no data even though
        // still connected.
        wifiReading(0.5f);
        assertEquals(NO_DATA, text(R.id.tvSenal2));

        wifiReading(0.5f, scan(CONNECTED, -50));
        wifi.setWifiEnabled(false);
        // Both broadcast actions are checked with Wi-Fi off, so either one must refresh the field.
        broadcast(WifiManager.RSSI_CHANGED_ACTION);
        assertEquals(NO_DATA, text(R.id.tvSenal2));

        wifiReading(0.5f, scan(CONNECTED, -50));
        wifi.setWifiEnabled(false);
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals(NO_DATA, text(R.id.tvSenal2));
    }

    @Test
    public void infoButtonShowsCurrentValues() {
        gsmRssi(20 * 2 - 113);
        wifiReading(0.5f, scan(CONNECTED, -50));
        // The info dialog is built from the current readings, ASU 20 and Wi-Fi level 50.
        String message = shadowOf(click(R.string.info)).getMessage().toString();
        assertEquals("Signal Strength GSM: 20\nWifi Level: 50", message);
    }

    @Test
    public void exitAsksAndOkUnregistersAndFinishes() {
        // Back is consumed (returns true) and brings up the confirmation dialog; its negative
        // button must leave the activity running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // The exit label brings up the same dialog; its positive button finishes the activity.
        press(click(R.string.exit), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // After exit the Wi-Fi receiver no longer reacts, so this reading leaves the field at no
        // data.
        wifiReading(0.5f, scan(CONNECTED, -50));
        assertEquals(NO_DATA, text(R.id.tvSenal2));
    }

    @Test
    public void bannerStandsInsideLypropaganda() {
        // The ad view must be the first child of the lypropaganda layout.
        assertSame(activity.adView, ((LinearLayout) activity.findViewById(R.id.lypropaganda)).getChildAt(0));
    }
}

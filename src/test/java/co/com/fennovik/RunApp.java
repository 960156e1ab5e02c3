/*
 * Runs the whole app end to end under Robolectric: it launches the launcher activity, grants
 * whatever it asks for, then starts the activity it hands over to. Optional system properties feed
 * a GSM reading and a connected Wi-Fi access point. The main looper is then idled so the listener
 * and broadcast receiver can update the screen. Finally it prints the three signal fields and
 * writes a PNG of the drawn window under target.
 */
package co.com.fennovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * Starts the app as its host would: mvn -q test -Dtest=RunApp [-Dasu=N] [-Drssi=N].
 * The user grants every permission asked for; -Dasu is the GSM signal in ASU and -Drssi the
 * connected access point's Wi-Fi RSSI in dBm.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("co.com.fennovik");
        Activity splash = start(launch);

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // No request is recorded when every permission is already held, and the answer step is
        // then skipped.
        if (request != null) {
            // Granting on the shadow first keeps later permission checks in line with the
            // all-granted answer passed in.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] grants = new int[request.requestedPermissions.length];
            Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        }
        // Takes the first intent the splash started and launches that activity by its class name.
        Activity main = start(shadowOf(splash).getNextStartedActivity());

        String asu = System.getProperty("asu");
        if (asu != null) {
            // ASU becomes dBm as ASU * 2 - 113, so -Dasu=20 gives -73 dBm; 99, the unknown value,
            // becomes Integer.MAX_VALUE.
            int value = Integer.parseInt(asu);
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tel).setSignalStrength(SignalStrengthBuilder.newBuilder()
                    .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                            CellSignalStrengthGsmBuilder.newBuilder()
                                    .setRssi(value == 99 ? Integer.MAX_VALUE : value * 2 - 113).build()))
                    .build());
        }
        String rssi = System.getProperty("rssi");
        if (rssi != null) {
            int dbm = Integer.parseInt(rssi);
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setBSSID("02:00:00:00:00:01");
            // One dBm value feeds the connection, the matching scan result and the signal level,
            // so all of them agree.
            shadowOf(info).setRssi(dbm);
            shadowOf(wifi).setConnectionInfo(info);
            ScanResult result = new ScanResult();
            result.BSSID = "02:00:00:00:00:01";
            result.level = dbm;
            shadowOf(wifi).setScanResults(Collections.singletonList(result));
            // Maps -100..-55 dBm linearly onto 0..1 and clamps outside that range: -70 gives 30 /
            // 45 ≈ 0.67 and -40 gives 1.
            ShadowWifiManager.setSignalLevelInPercent(Math.max(0f, Math.min(1f, (dbm + 100) / 45f)));
            context.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        }
        // Runs the queued broadcast and posted work so the text views hold the new readings before
        // they are printed.
        shadowOf(main.getMainLooper()).idle();

        for (int id : new int[] {R.id.tvSenal, R.id.tvSenal2, R.id.tvInformationNetwork}) {
            System.out.println(((TextView) main.findViewById(id)).getText());
        }
        View screen = main.getWindow().getDecorView();
        // The decor view already has its size from setup(), and NATIVE graphics mode makes drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws if the target directory does
        // not exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Loads the activity class named by the intent's component, failing with
     * ClassNotFoundException for a name not on the classpath; the cast to an Activity type is
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

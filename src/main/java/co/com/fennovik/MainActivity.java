/*
 * Shows live phone and Wi-Fi signal strength as percentages, along with an ad banner and dialogs
 * for exit and info. onCreate builds the views, subscribes a PhoneStateListener to signal-strength
 * changes and registers two broadcast receivers, one for RSSI changes and one for Wi-Fi state
 * changes. These callbacks write the shared fields signalStrength and wifiLevel and the two
 * percentage labels, then refresh the summary text through mostrarInformacion. The listener and
 * receivers are released in onDestroy, and the receivers also when the user confirms exit through
 * salir.
 */
package co.com.fennovik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class MainActivity extends Activity {

    /**
     * Highest GSM ASU reading, used as the divisor that turns an ASU value into a percentage.
     */
    int MAX_SIGNAL_ASU_VALUE = 31;

    /**
     * Wi-Fi RSSI is mapped by calculateSignalLevel to a level from 0 to 100.
     */
    int MAX_WIFI_LEVEL = 100;

    MyPhoneStateListener myPhoneStateListener;

    TextView tvSenal;
    TextView tvSenal2;
    TextView tvInformationNetwork;

    TelephonyManager tel;
    WifiManager mainWifi;
    WifiReceiver receiverWifi;
    WifiReceiver2 receiverWifi2;

    /**
     * getGsmSignalStrength reports 99 when the strength is unknown; such readings are ignored by
     * the listener.
     */
    public static final int UNKNOW_CODE = 99;
    /**
     * The last raw ASU value and the last Wi-Fi level (0 to 100), shown by onClickViewInfo and
     * mostrarInformacion; both stay 0 until a callback sets them.
     */
    int signalStrength = 0;
    int wifiLevel = 0;

    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LayoutInflater li = getLayoutInflater();
        View vistaFormulario = li.inflate(R.layout.activity_main, null);
        setContentView(vistaFormulario);

        // The banner needs the lypropaganda container, so it can be added only after the layout
        // has been set.
        addView();

        tvSenal = findViewById(R.id.tvSenal);
        tvSenal2 = findViewById(R.id.tvSenal2);
        tvSenal.setText("-- No data --");
        tvSenal2.setText("-- No data --");

        tvInformationNetwork = findViewById(R.id.tvInformationNetwork);

        myPhoneStateListener = new MyPhoneStateListener();

        tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Signal callbacks can start from here and they write to tvSenal, so the labels must
        // already be found.
        tel.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        //Registrar receivers
        receiverWifi = new WifiReceiver();
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        receiverWifi2 = new WifiReceiver2();
        registerReceiver(receiverWifi2, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Stops signal callbacks. The unregister calls are wrapped because salir may already have
        // unregistered the receivers.
        tel.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        try
        {
            unregisterReceiver(receiverWifi);
            unregisterReceiver(receiverWifi2);
        }
        catch (Exception e){}
        super.onDestroy();
    }

    /**
     * Calcula el porcentaje de la señal
     * Le asigna a la variable global signalStrength la intensidad recibida
     */
    private int calculateSignalStrengthInPercent(int signalStrengthAsu) {
        // Stores the raw ASU value as a side effect and scales it to 0 to 100: for 15 ASU, 15 / 31
        // * 100 is about 48.4, which truncates to 48, while 31 gives 100.
        signalStrength = signalStrengthAsu;
        return (int) ((float) signalStrengthAsu /MAX_SIGNAL_ASU_VALUE * 100);
    }

    public void onClickExitApp (View view) {
        salir();
    }

    /**
     * Shows the same two values as the summary label, in a dialog that closes only through Ok.
     */
    public void onClickViewInfo (View view) {

        String info = "Signal Strength GSM: "+signalStrength;
        info += "\nWifi Level: "+wifiLevel;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setMessage(info);
        alert.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            salir();
        }

        return true;
    }

    /**
     * Asks for confirmation. Only Ok unregisters the receivers and finishes, while Cancel just
     * closes the dialog.
     */
    public void salir()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        // Receivers are unregistered here and again in onDestroy. An exception, for
                        // example from a receiver already unregistered, is ignored so finish still
                        // runs.
                        try
                        {
                            unregisterReceiver(receiverWifi);
                            unregisterReceiver(receiverWifi2);

                        }
                        catch (Exception e){}
                        finish();

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

            }
        });

        AlertDialog alert = builder.create();
        alert.setMessage("Exit");
        alert.show();
    }

    /**
     * Rewrites the summary label from the shared fields. Every signal and Wi-Fi callback calls it,
     * so the text follows the latest values.
     */
    public void mostrarInformacion()
    {
        String info = "Signal Strength GSM: "+signalStrength;
        info += "\nWifi Level: "+wifiLevel;

        tvInformationNetwork.setText(info);
    }

    public void addView()
    {
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);
        LinearLayout lly = findViewById(R.id.lypropaganda);
        lly.addView(adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signal) {

            super.onSignalStrengthsChanged(signal);

            // A null signal or the unknown code leaves tvSenal and signalStrength unchanged, but
            // the summary is still refreshed below.
            if (signal != null && signal.getGsmSignalStrength() != UNKNOW_CODE) {

                int percent = calculateSignalStrengthInPercent(signal.getGsmSignalStrength());
                tvSenal.setText(percent + " %");
            }

            mostrarInformacion();

        }
    };

    /**
     * Runs on each RSSI change. When Wi-Fi is enabled, it searches the latest scan results for the
     * entry whose BSSID matches the connected network and sets wifiLevel and tvSenal2 from the
     * connection's RSSI. With no match, the label keeps its previous text.
     */
    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
            {
                List<ScanResult> wifiScanResults = wifiManager.getScanResults();

                // An empty scan list only clears the label; wifiLevel keeps its last value.
                if (wifiScanResults.size() == 0) {

                    tvSenal2.setText("-- No data --");
                }
                else
                {
                    for (int i = 0; i < wifiScanResults.size(); i++) {

                        if(wifiScanResults.get(i).BSSID.equals(wifiManager.getConnectionInfo().getBSSID()))
                        {
                            // Asking for MAX_WIFI_LEVEL + 1 = 101 levels yields a level from 0 to
                            // 100, so the percentage below equals the level itself; for example,
                            // level 73 gives 73 * 100 / 100 = 73 %.
                            wifiLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), MAX_WIFI_LEVEL + 1);

                            int porcentaje = wifiLevel * 100/MAX_WIFI_LEVEL;

                            tvSenal2.setText(porcentaje + " %");
                        }
                    }
                }
            }
            else
            {
                tvSenal2.setText("-- No data --");
            }

            mostrarInformacion();
        }
    }

    /**
     * Handles Wi-Fi state changes only to clear tvSenal2 when Wi-Fi turns off. wifiLevel is not
     * reset, so the summary still shows its last value.
     */
    public class WifiReceiver2 extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
            {
                tvSenal2.setText("-- No data --");
            }

            mostrarInformacion();

        }

    }
}

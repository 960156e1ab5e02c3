/*
 * Acts as a launch gate: it shows the splash layout, makes sure the network-state and Wi-Fi-state
 * permissions are granted, then starts MainActivity and finishes itself. On the first onResume,
 * devices at Android M or later go through checkPermissions, which either requests the missing
 * permissions with request code 100 or moves straight on. Older devices move on at once.
 * onRequestPermissionsResult handles code 100: a denial shows a non-cancelable dialog whose Ok
 * button runs the check again, while a full grant moves on. Two helpers list permissions, one for
 * this app's granted ones and one across every group on the device.
 */
package co.com.fennovik;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckPermisosActivity extends Activity {

    String PACKAGE_NAME = "com.example.muestra";

    /**
     * Permisos solo para usar en esta lista
     */
    String[] permissions = new String[] {
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
    };

    /**
     * Guards onResume so the check runs only once per instance; showing the system permission
     * dialog pauses and resumes this activity, and without the flag each resume would request
     * again.
     */
    boolean primerVez = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(primerVez)
        {
            // Runtime permission requests exist only from Android M; below that, permissions are
            // granted at install time, so the app proceeds directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissions();
            }
            else
            {
                Intent intent = new Intent(CheckPermisosActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }

            primerVez = false;
        }
    }

    /**
     * Collects the listed permissions that are not yet granted. It returns false after asking for
     * them, in which case the answer arrives in onRequestPermissionsResult, or returns true after
     * starting MainActivity when none are missing.
     */
    private boolean checkPermissions() {
        int result;
        String[] listPermissionsNeeded = new String[] {
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE
        };

        List<String> listPermissionsAccept = new ArrayList<>();

        for (String p:listPermissionsNeeded) {

            result = ContextCompat.checkSelfPermission(this,p);

            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsAccept.add(p);
            }
        }

        if (!listPermissionsAccept.isEmpty()) {
            // Request code 100 must match the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, listPermissionsAccept.toArray(new String[listPermissionsAccept.size()]),100);
            return false;
        }

        Intent intent = new Intent(CheckPermisosActivity.this, MainActivity.class);
        startActivity(intent);
        finish();

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 100:
            {
                // The loop stops at the first denial, so granteds equals the array length only
                // when every result was granted; for example, results [granted, denied] set
                // failure and leave granteds at 1, so only the dialog appears. With empty arrays,
                // as when the request is interrupted, granteds 0 equals length 0 and MainActivity
                // starts.
                boolean failure = false;
                int granteds = 0;
                for (int i = 0; i < permissions.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_DENIED ) {
                        failure = true;
                        break;
                    }

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // PERMISO CONCEDIDO
                        granteds++;
                    }
                }


                if(failure)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permissions Required")
                            .setMessage("Please Establish Permissions to Use the Application")
                            .setCancelable(false)

                            .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Running the check again asks only for the permissions still
                                    // missing; the else branch mirrors onResume.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        checkPermissions();
                                    }
                                    else
                                    {
                                        Intent intent = new Intent(CheckPermisosActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }).show();
                }

                if(granteds == permissions.length)
                {
                    Intent intent = new Intent(CheckPermisosActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
            break;
        }
    }

    /**
     * Builds an array sized to every permission this app declares, filling a slot only when its
     * flag marks the permission as granted, so the slots of ungranted permissions stay null. Any
     * exception is printed and the method returns what was built, or null if the package lookup
     * itself failed.
     */
    protected String[] getPermissionsByPackageName()
    {
        String packageNameLocal = getApplicationContext().getPackageName();

        StringBuilder sb = new StringBuilder();
        int index = 1;
        String[] namePermissions = null;
        String permissionsName;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(packageNameLocal,
                    PackageManager.GET_PERMISSIONS);

            namePermissions = new String[info.requestedPermissions.length];

            for (int i = 0; i < info.requestedPermissions.length; i++) {
                /*PackageManager.GET_PERMISSIONS nos devuelve los permisos que declaramos, aceptados o no,
                por lo tanto comprobamos si el permiso está concedido y solo agregamos los concedidos*/

                if ((info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {

                    permissionsName = info.requestedPermissions[i];

                    sb.append(index++ + ". " + permissionsName
                            + "\n");

                    namePermissions[i] = permissionsName;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return namePermissions;
    }

    /**
     * Gathers every permission defined on the device by querying each permission group in turn.
     */
    public static List<PermissionInfo> getAllPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();

        List<PermissionInfo> allPermissions = new ArrayList<>();

        List<PermissionGroupInfo> pgs = packageManager.getAllPermissionGroups(0);
        // The added null entry makes the loop also query with a null group name, which returns the
        // permissions that belong to no group.
        pgs.add(null);

        for (PermissionGroupInfo pg : pgs) {
            String pgName = pg == null ? null : pg.name;
            try {
                // A group that cannot be found is skipped, so the remaining groups are still
                // collected.
                allPermissions.addAll(packageManager.queryPermissionsByGroup(pgName, 0));
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        return allPermissions;
    }
}

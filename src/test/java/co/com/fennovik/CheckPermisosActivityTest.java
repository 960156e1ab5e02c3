/*
 * Robolectric tests that drive CheckPermisosActivity through launch, its permission request and
 * the user's answer, and check when it hands over to MainActivity and finishes. Each test launches
 * it through start(), which uses the package's launch intent. The tests then read what the
 * activity's shadow recorded: the last permission request and the queue of started intents. Grants
 * set on the application shadow decide which permissions the activity finds missing, while the
 * user's answer is simulated by calling onRequestPermissionsResult directly. Two further tests
 * fill the shadow package manager and check the permission-listing helpers.
 */
package co.com.fennovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckPermisosActivityTest {

    static final String NETWORK = Manifest.permission.ACCESS_NETWORK_STATE;
    static final String WIFI = Manifest.permission.ACCESS_WIFI_STATE;
    static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    static final int DENIED = PackageManager.PERMISSION_DENIED;

    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity from the launcher intent rather than by class, so the assertion also
     * proves the manifest makes CheckPermisosActivity the launcher; setup() takes it through
     * create, start and resume.
     */
    private ActivityController<CheckPermisosActivity> start() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(CheckPermisosActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CheckPermisosActivity.class, intent).setup();
    }

    /**
     * Drains the shadow's started-activity queue until an intent for MainActivity turns up, so
     * each call consumes what it reads and a later call sees only intents started after it.
     */
    private static boolean startedMain(CheckPermisosActivity activity) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (new ComponentName(activity, MainActivity.class).equals(intent.getComponent())) {
                return true;
            }
        }
        return false;
    }

    private static void assertStartsMainAndFinishes(CheckPermisosActivity activity) {
        assertTrue(startedMain(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherAsksOnceForMissingPermissionsWithCode100() {
        ActivityController<CheckPermisosActivity> controller = start();
        // The shadow keeps only the most recent requestPermissions call; with nothing granted at
        // launch, both permissions are missing.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {NETWORK, WIFI}, request.requestedPermissions);

        // Cycling pause and resume must not ask again: the same request object still being the
        // latest shows no new request was made.
        controller.pause().resume();
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void grantedPermissionsStartMainWithoutAsking() {
        // Granted before launch, so the activity's check at start finds nothing missing and goes
        // straight on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NETWORK, WIFI);
        CheckPermisosActivity activity = start().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertStartsMainAndFinishes(activity);
    }

    @Test
    public void answerWithAllGrantedStartsMain() {
        CheckPermisosActivity activity = start().get();
        activity.onRequestPermissionsResult(100, new String[] {NETWORK, WIFI}, new int[] {GRANTED, GRANTED});
        assertStartsMainAndFinishes(activity);
    }

    @Test
    public void interruptedRequestStartsMain() {
        CheckPermisosActivity activity = start().get();
        // Empty arrays stand for a request cut off before the user answered; the activity is
        // expected to move on to MainActivity all the same.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertStartsMainAndFinishes(activity);
    }

    @Test
    public void denialShowsDialogWhoseOkAsksAgainForWhatIsMissing() {
        CheckPermisosActivity activity = start().get();
        // The answer arrays alone do not change what the shadow reports as held, so NETWORK is
        // granted here to leave WIFI as the only permission still missing when the dialog asks
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NETWORK);
        activity.onRequestPermissionsResult(100, new String[] {NETWORK, WIFI}, new int[] {GRANTED, DENIED});

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permissions Required", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(startedMain(activity));

        // The click's follow-up runs on the main looper, so the looper is idled before the new
        // request is read; that request must hold only WIFI, the one still missing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {WIFI}, request.requestedPermissions);
    }

    @Test
    public void getAllPermissionsHoldsGroupedAndUngroupedPermissions() {
        // One permission inside a registered group and one with no group at all, so the result
        // must include permissions from both cases.
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = "co.com.fennovik.group";
        shadowOf(context.getPackageManager()).addPermissionGroupInfo(group);
        PermissionInfo grouped = new PermissionInfo();
        grouped.name = "co.com.fennovik.GROUPED";
        grouped.group = group.name;
        PermissionInfo alone = new PermissionInfo();
        alone.name = "co.com.fennovik.ALONE";
        shadowOf(context.getPackageManager()).addPermissionInfo(grouped);
        shadowOf(context.getPackageManager()).addPermissionInfo(alone);

        List<PermissionInfo> all = CheckPermisosActivity.getAllPermissions(context);
        boolean hasGrouped = false, hasAlone = false;
        for (PermissionInfo info : all) {
            hasGrouped |= grouped.name.equals(info.name);
            hasAlone |= alone.name.equals(info.name);
        }
        assertTrue(hasGrouped);
        assertTrue(hasAlone);
    }

    @Test
    public void getPermissionsByPackageNameKeepsOnlyGrantedSlots() {
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        // The order of the two requested permissions is not assumed: wifi is the index of WIFI and
        // 1 - wifi the other slot, which presumes exactly two entries.
        int wifi = info.requestedPermissions[0].equals(WIFI) ? 0 : 1;
        // Marks only the WIFI slot as granted and clears the flag on the other, so the helper must
        // return the name in that slot and null in the other, keeping positions aligned with
        // requestedPermissions.
        info.requestedPermissionsFlags[wifi] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        info.requestedPermissionsFlags[1 - wifi] &= ~PackageInfo.REQUESTED_PERMISSION_GRANTED;

        String[] names = start().get().getPermissionsByPackageName();
        assertEquals(WIFI, names[wifi]);
        assertNull(names[1 - wifi]);
    }
}

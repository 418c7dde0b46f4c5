/*
 * Exercises the PermissionManager instance under Robolectric. Each test builds a Material-themed
 * FragmentActivity and a headless fragment registered with addRequest, then calls
 * requestPermissions or requestPermissionsWithRationale. It checks the permission-to-granted map
 * passed to the callback. Grants, rationale flags and system request results are faked through
 * Robolectric shadows. Dialog clicks are followed by idling the main looper so posted work runs
 * before the assertions.
 */
package im.crisp.client.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import im.crisp.client.R;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String[] PERMISSIONS = {CAMERA};

    private final PermissionManager manager = PermissionManager.getInstance();

    private FragmentActivity activity;
    private Fragment fragment;
    /**
     * Stays null until the callback fires, so assertNull(result) means no report was made.
     */
    private Map<String, Boolean> result;

    // Held here: the manager keeps only a weak reference to it.
    private final PermissionManager.PermissionCallback callback = results -> result = results;

    @Before
    public void setUp() {
        ActivityController<FragmentActivity> controller =
                Robolectric.buildActivity(FragmentActivity.class);
        activity = controller.get();
        // The theme is set before setup so that the rationale dialog's buttons are inflated as
        // MaterialButton, which one test casts to.
        activity.setTheme(R.style.Theme_MaterialComponents_Light);
        controller.setup();
        fragment = addFragment(true);
    }

    /**
     * addRequest is called before the fragment is attached, and only when registered is true.
     * commitNow attaches it synchronously so it can be used at once.
     */
    private Fragment addFragment(boolean registered) {
        Fragment newFragment = new Fragment();
        if (registered) {
            manager.addRequest(newFragment);
        }
        activity.getSupportFragmentManager().beginTransaction().add(newFragment, null).commitNow();
        return newFragment;
    }

    private AlertDialog requestWithRationale(int positiveRes) {
        // Forcing the rationale flag makes the manager show its dialog instead of requesting
        // directly. The colour argument is later compared with the Ignore button's text colour.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        manager.requestPermissionsWithRationale(fragment, PERMISSIONS, "Camera", "Needed",
                positiveRes, 0, 0xFF2196F3, callback);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the click handler posted to the main thread, such as a request or a
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unregisteredFragmentGetsNoCallback() {
        // CAMERA is already granted, so a null result can only come from the fragment not being
        // registered.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        manager.requestPermissions(addFragment(false), PERMISSIONS, null, null, 0, callback);
        assertNull(result);
    }

    @Test
    public void grantedPermissionsAreReportedAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        manager.requestPermissions(fragment, PERMISSIONS, null, null, 0, callback);
        // Permissions that are already granted are reported synchronously as true, with no system
        // request.
        assertEquals(Collections.singletonMap(CAMERA, true), result);
    }

    @Test
    public void deniedPermissionsAreRequestedAndTheResultReachesTheCallback() {
        // With the permission denied and no rationale flag, the manager issues a system request.
        // The callback waits for its result.
        manager.requestPermissions(fragment, PERMISSIONS, "Camera", "Needed", 0, callback);
        assertNull(result);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(CAMERA, request.requestedPermissions[0]);
        // Replaying the recorded request code through the activity delivers the grant, which the
        // manager then reports as true.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Collections.singletonMap(CAMERA, true), result);
    }

    @Test
    public void rationaleWithoutTitleOrMessageReportsTheCurrentStates() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        manager.requestPermissions(fragment, PERMISSIONS, null, null, 0, callback);
        // The rationale is needed but title and message are null, so no dialog appears. The
        // current denied state is reported as false.
        assertEquals(Collections.singletonMap(CAMERA, false), result);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rationaleIgnoreReportsTheCurrentStates() {
        AlertDialog dialog = requestWithRationale(0);
        // The negative button carries the fixed "Ignore" label and the colour passed in the
        // request.
        MaterialButton ignore = (MaterialButton) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Ignore", ignore.getText().toString());
        assertEquals(0xFF2196F3, ignore.getCurrentTextColor());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Collections.singletonMap(CAMERA, false), result);
    }

    @Test
    public void rationaleSettingsOpensTheAppDetailsAndRefreshReports() {
        AlertDialog dialog = requestWithRationale(0);
        assertEquals("Settings",
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // With positiveRes 0, the positive button opens this app's own details page in Settings.
        // Nothing is reported until refreshPermissions is called.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
        assertNull(result);

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // The refresh re-reads the now granted state and dispatches it to the pending callback.
        manager.refreshPermissions(fragment);
        assertEquals(Collections.singletonMap(CAMERA, true), result);
        // Delivered once: the request is cleared after dispatch
        result = null;
        manager.refreshPermissions(fragment);
        assertNull(result);
    }

    @Test
    public void customPositiveLabelRequestsAgain() {
        // A nonzero positiveRes replaces the "Settings" label. Clicking it asks the system for the
        // permission again instead of opening Settings.
        AlertDialog dialog = requestWithRationale(android.R.string.ok);
        assertEquals(activity.getString(android.R.string.ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission()
                .requestedPermissions[0]);
    }

    @Test
    public void declaredPermissionsComeFromTheManifest() {
        // These assertions require the test manifest to declare INTERNET but not CAMERA.
        assertTrue(manager.isPermissionDeclared(activity, Manifest.permission.INTERNET));
        assertFalse(manager.isPermissionDeclared(activity, CAMERA));
    }
}

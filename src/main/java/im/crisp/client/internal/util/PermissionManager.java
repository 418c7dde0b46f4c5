package im.crisp.client.internal.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.ArrayMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manager for checking app's single or multiple permissions, handling the ActivityResult process
 * and show a rationale after denial.
 * <p></p>
 * It's designed to help to fire permission process from a Fragment.
 */
public final class PermissionManager {

    public interface PermissionCallback {

        void onResult(@NonNull Map<String, Boolean> results);
    }

    /**
     * Created on first use, without locking.
     */
    private static PermissionManager instance = null;

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Iterating a synchronized list still requires holding its lock, which is why findRequest and
     * removeRequest synchronize on it.
     */
    @NonNull
    private final List<PermissionRequest> requests = Collections.synchronizedList(new ArrayList<>());

    @Nullable
    private PermissionRequest findRequest(@NonNull Fragment fragment) {
        PermissionRequest match = null;
        synchronized (requests) {
            Iterator<PermissionRequest> iterator = requests.iterator();
            // Stops at the first match. Requests whose fragment has been garbage-collected return
            // null and never match.
            while (match == null && iterator.hasNext()) {
                PermissionRequest request = iterator.next();
                if (fragment.equals(request.getFragment())) {
                    match = request;
                }
            }
            return match;
        }
    }

    /**
     * Register a fresh request for the fragment, replacing any previous one.
     * <p></p>
     * The request registers an activity result launcher, so it must be added before the
     * fragment is created.
     *
     * @param fragment will be hooked to the permission request
     */
    public void addRequest(@NonNull Fragment fragment) {
        // The permission request should always be fresh, so try to remove
        // old instance if exists
        removeRequest(fragment);
        synchronized (requests) {
            // The constructor calls registerForActivityResult, so this must run before the
            // fragment is created.
            requests.add(new PermissionRequest(fragment));
        }
    }

    /**
     * Remove the request from the list.
     *
     * @param fragment the fragment to remove
     */
    public void removeRequest(@NonNull Fragment fragment) {
        synchronized (requests) {
            boolean found = false;
            Iterator<PermissionRequest> iterator = requests.iterator();
            // Only the first match is removed. That is enough because addRequest keeps at most one
            // request per fragment.
            while (!found && iterator.hasNext()) {
                PermissionRequest request = iterator.next();
                if (fragment.equals(request.getFragment())) {
                    iterator.remove();
                    found = true;
                }
            }
        }
    }

    /**
     * Check if the specific permission is declared in the Manifest file.
     *
     * @param context Context
     * @param permission the permission to check
     * @return true if present, false otherwise
     */
    public boolean isPermissionDeclared(@NonNull final Context context,
                                        @NonNull final String permission) {
        try {
            // Checks the permissions the app's manifest requests, looked up for its own package.
            return Arrays.asList(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Request permissions and obtain a callback on result.
     * <p></p>
     * {@link PermissionCallback} will be called even if permissions are already granted by the
     * user.
     *
     * @param fragment the fragment registered with {@link #addRequest(Fragment)}
     * @param permissions to be checked
     * @param title dialog title on permanent deny
     * @param message dialog message on permanent deny
     * @param colorInt color of the button's label
     * @param permissionCallback forwarded result from the process
     */
    public void requestPermissions(@NonNull final Fragment fragment,
                                   @NonNull final String[] permissions,
                                   @Nullable final String title,
                                   @Nullable final String message,
                                   @ColorInt final int colorInt,
                                   @NonNull final PermissionCallback permissionCallback) {
        requestPermissionsWithRationale(fragment, permissions, title, message,
                0, 0, colorInt, permissionCallback);
    }

    /**
     * Request permissions and obtain a callback on result.
     * <p></p>
     * {@link PermissionCallback} will be called even if permissions are already granted by the
     * user.
     *
     * @param fragment the fragment registered with {@link #addRequest(Fragment)}
     * @param permissions to be checked
     * @param title dialog title on permanent deny
     * @param message dialog message on permanent deny
     * @param positiveRes positive button label string resource; if 0, a default label is used and
     *                    the button opens the application details settings page, otherwise the
     *                    button requests the permissions again
     * @param negativeRes negative button label string resource; if 0, a default label is used
     * @param colorInt color of the button's label
     * @param permissionCallback forwarded result from the process
     */
    public void requestPermissionsWithRationale(@NonNull final Fragment fragment,
                                                @NonNull final String[] permissions,
                                                @Nullable final String title,
                                                @Nullable final String message,
                                                @StringRes final int positiveRes,
                                                @StringRes final int negativeRes,
                                                @ColorInt final int colorInt,
                                                @NonNull final PermissionCallback permissionCallback) {
        // A fragment not registered through addRequest gets no callback at all.
        PermissionRequest request = findRequest(fragment);
        if (request == null) {
            return;
        }
        // Stored so that refreshPermissions can re-check the same permissions and reach the same
        // callback later.
        request.setPermissions(permissions);
        request.setCallback(permissionCallback);

        final FragmentActivity activity = fragment.requireActivity();
        boolean hasToRequest = false;
        // Holds the state of every requested permission, granted ones included.
        final Map<String, Boolean> results = new ArrayMap<>(permissions.length);
        for (String permission : permissions) {
            final boolean permissionState = hasPermission(activity, permission);
            results.put(permission, permissionState);
            if (!permissionState) {
                // Permission denied at least for one permission
                hasToRequest = true;
            }
        }
        if (hasToRequest) {
            // Show rationale after denial
            boolean shouldShowRationale = false;
            for (String permission : permissions) {
                // The rationale flag is false both before the first request and after a permanent
                // denial. In both cases the launcher runs, and after a permanent denial the system
                // returns the denial without prompting.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    shouldShowRationale = true;
                    break;
                }
            }
            final ActivityResultLauncher<String[]> permissionLauncher = request.getLauncher();
            if (!shouldShowRationale) {
                // Permission denied for the first time
                permissionLauncher.launch(permissions);
                return;
            }
            // With neither title nor message, no dialog is shown and the callback receives the
            // current states, at least one of them false.
            if (title == null && message == null) {
                // Rationale has been disabled, report the current states
                request.dispatchResult(results);
                return;
            }
            // Ask for request rationale
            final int buttonPositive = positiveRes != 0 ? positiveRes : ResourceStrings.getStringId(activity, "crisp_permission_button_settings");
            final int buttonNegative = negativeRes != 0 ? negativeRes : ResourceStrings.getStringId(activity, "crisp_permission_button_ignore");
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(buttonPositive, (dialogInterface, which) -> {
                        // buttonPositive differs from positiveRes only when positiveRes was 0. In
                        // that case the settings page opens and the result is delivered later
                        // through refreshPermissions.
                        if (buttonPositive != positiveRes) {
                            // Open application details
                            activity.startActivity(new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } else {
                            // Ask for the specific permission
                            permissionLauncher.launch(permissions);
                        }
                    })
                    .setNegativeButton(buttonNegative, (dialogInterface, which) -> {
                        // Callback action after rationale ignore
                        request.dispatchResult(results);
                    })
                    .setCancelable(false)
                    .show();
            // The buttons exist only after show(). The cast requires the dialog theme to inflate
            // MaterialButton.
            MaterialButton buttonPositiveView = (MaterialButton) dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            buttonPositiveView.setTextColor(colorInt);
            ButtonColors.applyColor(buttonPositiveView, colorInt);
            MaterialButton buttonNegativeView = (MaterialButton) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            buttonNegativeView.setTextColor(colorInt);
            ButtonColors.applyColor(buttonNegativeView, colorInt);
        } else {
            // Everything is already granted: the callback fires at once without prompting.
            request.dispatchResult(results);
        }
    }

    /**
     * Check if the specific permission is granted.
     *
     * @param context Context
     * @param permission the permission to check, using constants from {@link android.Manifest.permission}
     * @return true if permissions is granted, false otherwise
     */
    public boolean hasPermission(@NonNull final Context context, @NonNull final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Refresh the specific permissions and dispatch the callback.
     * <p></p>
     * Useful to call to compute the modification upon the user permanent denied the permissions
     * and going to tweak them in Settings, then back to the application.
     *
     * @param fragment use for retrieving permissions state
     */
    public void refreshPermissions(@NonNull final Fragment fragment) {
        // Something to dispatch exists only while a request is pending. dispatchResult clears the
        // permissions and callback, so a refresh after a dispatch returns early.
        PermissionRequest request = findRequest(fragment);
        if (request == null) {
            return;
        }
        final String[] permissions = request.getPermissions();
        final PermissionCallback permissionCallback = request.getCallback();
        if (permissions == null || permissionCallback == null) {
            return;
        }

        final FragmentActivity activity = fragment.requireActivity();
        final Map<String, Boolean> results = new ArrayMap<>(permissions.length);
        for (String permission : permissions) {
            results.put(permission, hasPermission(activity, permission));
        }
        request.dispatchResult(results);
    }

    /**
     * One request per fragment. The fragment and callback are held weakly so this singleton does
     * not keep them alive; the launcher is held strongly.
     */
    private static final class PermissionRequest {

        @NonNull
        private final ActivityResultLauncher<String[]> launcher;

        @NonNull
        private final WeakReference<Fragment> fragmentRef;

        @Nullable
        private WeakReference<PermissionCallback> callbackRef;

        @Nullable
        private String[] permissions;

        private PermissionRequest(@NonNull Fragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            // Launcher results take the same dispatchResult path as results reported directly.
            this.launcher = fragment.registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    this::dispatchResult);
        }

        @Nullable
        private Fragment getFragment() {
            return fragmentRef.get();
        }

        @Nullable
        private String[] getPermissions() {
            return permissions;
        }

        private void setPermissions(@Nullable String[] permissions) {
            this.permissions = permissions;
        }

        @Nullable
        private PermissionCallback getCallback() {
            return callbackRef != null ? callbackRef.get() : null;
        }

        private void setCallback(@Nullable PermissionCallback permissionCallback) {
            // Passing null stores a reference to null, so getCallback then returns null.
            this.callbackRef = new WeakReference<>(permissionCallback);
        }

        @NonNull
        private ActivityResultLauncher<String[]> getLauncher() {
            return launcher;
        }

        /**
         * Delivers at most once, then clears the state. The caller must keep its own reference to
         * the callback until the result arrives, because only a weak one is held here.
         */
        private void dispatchResult(@NonNull Map<String, Boolean> results) {
            final PermissionCallback permissionCallback = getCallback();
            if (permissionCallback != null) {
                permissionCallback.onResult(results);
            }
            setPermissions(null);
            setCallback(null);
        }
    }
}

/*
 * Stand-in for com.kishan.askpermission.AskPermission (a permission helper no registry serves).
 * Builder.request() asks the platform for the permissions not yet granted and reports granted
 * (all of them; at once when none is missing) or denied to the callback. The answer comes back to a headless fragment added
 * to the activity, so the activity need not forward onRequestPermissionsResult.
 */
package com.kishan.askpermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class AskPermission {

    private static final String TAG = "com.kishan.askpermission.AskPermission";

    public static class Builder {
        private final Activity activity;
        private String[] permissions = new String[0];
        private PermissionCallback callback;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setCallback(PermissionCallback callback) {
            this.callback = callback;
            return this;
        }

        public void request(int requestCode) {
            List<String> missing = new ArrayList<String>();
            for (String p : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(p);
                }
            }
            if (missing.isEmpty()) {
                if (callback != null) callback.onPermissionsGranted(requestCode);
                return;
            }
            String[] ask = missing.toArray(new String[missing.size()]);
            if (activity instanceof FragmentActivity) {
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                ResultFragment f = (ResultFragment) fm.findFragmentByTag(TAG);
                if (f == null) {
                    f = new ResultFragment();
                    fm.beginTransaction().add(f, TAG).commitNowAllowingStateLoss();
                }
                f.callback = callback;
                f.requestPermissions(ask, requestCode);
            } else {
                // a plain Activity gets the answer in its own onRequestPermissionsResult
                ActivityCompat.requestPermissions(activity, ask, requestCode);
            }
        }
    }

    /** Headless fragment that receives the platform's answer and passes it to the callback. */
    public static class ResultFragment extends Fragment {
        PermissionCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                               int[] grantResults) {
            // empty results: the request was interrupted (or another one was pending), no answer
            if (callback == null || grantResults.length == 0) return;
            boolean granted = true;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) granted = false;
            }
            if (granted) callback.onPermissionsGranted(requestCode);
            else callback.onPermissionsDenied(requestCode);
        }
    }
}

/*
 * Placeholder screen shown while media read permission is missing; its button asks for the runtime
 * permissions that fit the device's API level. When the answer arrives under RC_HANDLE_PERM and
 * the first permission is granted, it tells the parent PhoneFragment to swap in the video list and
 * starts a video sync. Otherwise it shows an alert asking the user to grant it. It must be hosted
 * inside a PhoneFragment, because the grant path casts getParentFragment to that type.
 */
package com.altarel.rpplayer.ui.fragment.phone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.sync.VideoSyncHandler;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;

public class OpenSettingsFragment extends BaseOptionFragment implements View.OnClickListener{
    private static final String TAG = OpenSettingsFragment.class.getSimpleName();


    /**
     * onRequestPermissionsResult matches this code to tell its own request apart from others.
     */
    private static final int RC_HANDLE_PERM = 2;
    private static final int REQUEST_CODE = 1024;

    @Override
    public String getIdentifier() {
        return TAG;
    }

    private Button mOpenSettingsBtn;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_open_settings, container, false);
        mOpenSettingsBtn = view.findViewById(R.id.open_settings);
        mOpenSettingsBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {

        requestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes go to the superclass unchanged.
        if (requestCode != RC_HANDLE_PERM) {
            Log.w(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result is checked: READ_MEDIA_IMAGES on API 33 and up,
        // READ_EXTERNAL_STORAGE below it. So granting images but denying video still counts as
        // granted. An empty array, as after an interrupted request, falls to the denied branch.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // we have permission
            ((PhoneFragment)getParentFragment()).switchVideoListFragment();
            VideoSyncHandler.getInstance(getContext()).refresh();
        } else {
            Log.e(TAG, "permission denied");
            // permission denied
            AlertDialog alertDialog = (AlertDialog) new AlertDialog.Builder(getActivity())
                    .setTitle("permission deny...")
                    .setIcon(R.drawable.ic_checkmark_error)
                    .setMessage("please provide requested permission.\n"
                            + "You can restart and retry.")
                    .create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
            alertDialog.show();
        }
    }

    private void requestPermissions(){
        final String[] permissions;
        // >= TIRAMISU
        if(Build.VERSION.SDK_INT >= 33){
            permissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
            };
        }else{
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        // With arguments this resolves to the Fragment.requestPermissions(String[], int) overload,
        // not to this no-argument method. The answer comes back through
        // onRequestPermissionsResult.
        requestPermissions(permissions, RC_HANDLE_PERM);
    }
}

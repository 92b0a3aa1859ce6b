/*
 * Asks for one runtime permission, either at once or after explaining it in a dialog. Where a
 * request is made, the answer arrives in the activity's onRequestPermissionsResult with the given
 * request code.
 */
package com.almevio.womenapp.photoeditor.android;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class BaseActivity extends AppCompatActivity {

    /**
     * Where the permission was refused before, the rationale is shown and the permission is asked
     * for again on OK. Otherwise it is asked for straight away.
     */
    protected void requestPermissionWithRationale(final String permission, String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // BaseActivity.this is needed because plain this here is the click
                            // listener. Cancel has no listener, so cancelling makes no request and
                            // brings no result callback.
                            ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }
}

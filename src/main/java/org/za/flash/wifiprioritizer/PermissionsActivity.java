/*
 * Shows a permissions explanation screen and closes after the user chooses, returning the choice
 * to the launching activity as a result code: RESULT_OK for accept, RESULT_CANCELED for decline.
 */
package org.za.flash.wifiprioritizer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.za.flash.wifiprioritizer.middletier.LogLevel;
import org.za.flash.wifiprioritizer.middletier.Logger;

public class PermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().getStringExtra("caller");

        setContentView(R.layout.activity_permissions);
    }

    public void requestPermissions(View view) {
        Logger.log(getApplicationContext(), LogLevel.Error, tag, "User accepted permissions explanation");

        // No permission is requested here; the caller is expected to act on RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    public void declinePermissions(View view) {
        Logger.log(getApplicationContext(), LogLevel.Error, tag, "User declined permissions explanation");

        // return cancelled to caller
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Passed as the log tag by both handlers.
     */
    private final String tag = "PermissionsActivity";
}

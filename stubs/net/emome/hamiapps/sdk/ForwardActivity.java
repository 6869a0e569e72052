/*
 * Stand-in for the app store's licence SDK (its licence server can't be reached from here). It
 * always refuses the licence: it tells the user, finishes, and never forwards to
 * getTargetActivity().
 */
package net.emome.hamiapps.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public abstract class ForwardActivity extends Activity {
    public abstract Class getTargetActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Licence check failed", Toast.LENGTH_LONG).show();
        finish();
    }
}

/*
 * Names Dictionary as the target of the forwarding base activity and records that it was asked.
 */
package com.alrono.dictionary.wnfree;

import net.emome.hamiapps.sdk.ForwardActivity;

public class StarterActivity extends ForwardActivity {
    /**
     * Static, so it is shared by all instances; set once getTargetActivity runs.
     */
    static boolean inited = false;
    public Class getTargetActivity() {
        inited = true;
        return Dictionary.class;
    }
}

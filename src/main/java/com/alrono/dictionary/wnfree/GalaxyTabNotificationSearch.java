/*
 * Starts the notification search service in start mode, opens the main Dictionary activity, then
 * finishes, so this activity does not stay on the back stack.
 */
package com.alrono.dictionary.wnfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alrono.dictionary.NotifySearchService;

public class GalaxyTabNotificationSearch extends Activity {
	public void onCreate(Bundle b) {
		super.onCreate(b);
		Intent i = new Intent(this, NotifySearchService.class);
        i.putExtra(NotifySearchService.SERVICE_NOTIFY, NotifySearchService.NOTIFY_START);
        startService(i);
        
        Intent dictIntent = new Intent(this, Dictionary.class);
    	startActivity(dictIntent);
    	
    	finish();
	}
}

/*
 * Runs the Dictionary activity's message handling, acting on the static Dictionary.instance and
 * dropping messages when none exists. Startup messages fall through in order: going to the
 * dictionary sets up the views, then the data is initialised, then startup finishes. Finishing
 * dismisses the loading dialog, runs pending searches, refreshes buttons, may start the tutorial
 * and checks for speech data. Several messages poll by re-posting themselves until the activity is
 * initialised or idle, and the test and tutorial messages repeat on a delay, one item per message.
 */
package com.alrono.dictionary.wnfree;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

public class DictionaryHandler extends Handler {
    public static final int MSG_GO_TO_DICTIONARY = 0;
    public static final int MSG_CHECK_DATA = 2;
    public static final int MSG_DICT_INIT = 3;
    public static final int MSG_DICT_INITED = 4;
    public static final int MSG_DICT_FINISH = 5;
    public static final int MSG_NOTIFY_SEARCH = 6;
    public static final int MSG_SPEAK = 7;
    public static final int MSG_SEARCH = 8;
    public static final int MSG_DELAYED_TEXT_INPUT_SEARCH = 9;
	public static final int MSG_DISMISS_HOME_ACTION = 10;
	public static final int MSG_DISMISS_DICT_ACTION = 11;
	public static final int MSG_DISMISS_INFO_ACTION = 12;
	public static final int MSG_REMOVE_ADS = 13;
	public static final int MSG_RESUME_SEARCH = 17;
	public static final int MSG_TEST_ORDERED = 20;
	public static final int MSG_TEST_RANDOMED = 21;
	public static final int MSG_TUTORIAL_ANIMATION = 30;
	
	/**
	 * Delays are in milliseconds, as passed to sendMessageDelayed.
	 */
	public static final int DELAY_NOTIFY_SEARCH = 350;
	public static final int DELAY_GO_TO_DICTIONARY = 30;
	public static final int DELAY_TUTORIAL_ANIMATION = 20;
    	
	/**
	 * Request codes for startActivityForResult; REQUEST_CODE_TTS tags the speech data check below.
	 */
	static final int REQUEST_CODE_TTS = 10011, REQUEST_CODE_DOWNLOAD = 10012;    

	@Override
	public void handleMessage(Message msg) {
        // The static instance is read for each message, so messages that arrive once it is null
        // are ignored.
        Dictionary dict = Dictionary.instance;
		if (dict == null) return;
		
        switch (msg.what) {
        
        case MSG_GO_TO_DICTIONARY:
        	dict.findViews();
			dict.setListensers();
			dict.setEditArea();
			//intentional
        case MSG_CHECK_DATA:
        case MSG_DICT_INIT:
        	// The full init is skipped if data is already loaded, but record managers are checked
        	// on every pass.
        	if (Dictionary.isDictInited == false)
        		dict.dictInit();
        	dict.initRecordManagersIfNeeded();
			//intentional
    	case MSG_DICT_INITED: 
			dict.setLangText();
			
	    		// The loading dialog stays up while a notification search is pending;
	    		// MSG_NOTIFY_SEARCH dismisses it after that search.
	    		if (!dict.doNotifySearch && dict.loadingDialog != null) {
	    			dict.loadingDialog.dismiss();
	    			dict.loadingDialog = null;
	    		}
	    		
	    		if (dict.showAlert)
	    			new AlertDialog.Builder(dict).setMessage(R.string.tts_no_space).show();
			
	    		dict.handleAppInitCommands();
		    	
				if (dict.hasWordToSearch()) {
					dict.searchForWord(dict.getWordToSearch());
				}
				
		    	dict.invalidateLanguageButton();
				dict.invalidateNotifySearchButtonState();
				dict.invalidateBookmarkButton();
				dict.invalidateDictButtonDisplayState();
				dict.invalidateShowHideCandidateButtonState();
				
				if (dict.tutorial())
					dict.displayTutorial();	    		
	    		
	    		// Queued notify and resume searches wait for this flag.
	    		dict.inited = true;
	    		
				Intent checkIntent = new Intent();
			    checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		    	try {
		    		dict.startActivityForResult(checkIntent, DictionaryHandler.REQUEST_CODE_TTS);
		    	}	
		    	catch(ActivityNotFoundException e) {
		    		Log.i("Alrono", "TTS service not found!");
		    	}
			
		break;
		case MSG_DICT_FINISH: 
			Log.i("Alrono", "Dictionary Main Activity finishActivity()");
			dict.finishActivity();
		break;
		case MSG_NOTIFY_SEARCH: {
			if (dict.inited) {
				String word = (String) msg.obj;
				dict.searchForWord(word);
				if (dict.loadingDialog != null) {
	    			dict.loadingDialog.dismiss(); dict.loadingDialog = null;
				}
			}
			else {
		    	// If not yet initialised, the same word is retried every 350 ms until startup
		    	// completes.
		    	Message nmsg = obtainMessage(DictionaryHandler.MSG_NOTIFY_SEARCH);
		    	nmsg.obj = msg.obj;
		    	sendMessageDelayed(nmsg, DELAY_NOTIFY_SEARCH);
			}
			}break;
		
		case MSG_SPEAK: {
			// While speaking, the request is re-posted every 200 ms with its word and flag until
			// speech ends.
			if (dict.speaking) {
		    	Message nmsg = obtainMessage(DictionaryHandler.MSG_SPEAK);
		    	nmsg.obj = msg.obj;
		    	nmsg.arg1 = msg.arg1;
		    	sendMessageDelayed(nmsg, 200);
			}
			else 
				dict.speak((String) msg.obj, msg.arg1 != 0);
			}break;
		case MSG_SEARCH:
			// An arg1 of 1 sets the last search flag, and the word is also put in the edit field.
			dict.searchWord((String) msg.obj, false, msg.arg1 == 1);
	    	String str = (String) msg.obj;
			dict.editWord.setText(str);
			break;
		case MSG_DELAYED_TEXT_INPUT_SEARCH:
			break;
		case MSG_DISMISS_HOME_ACTION:
			if (dict.qaHome != null) {
		    	dict.qaHome.dismiss();
		    	dict.qaHome = null;
			}
			break;			
		case MSG_DISMISS_DICT_ACTION:
			if (dict.qaDict != null) {
		    	dict.qaDict.dismiss();
		    	dict.qaDict = null;
			}
			break;
		case MSG_DISMISS_INFO_ACTION:
			if (dict.qaInfo != null) {
		    	dict.qaInfo.dismiss();
		    	dict.qaInfo = null;
			}
			break;	
			
		case MSG_RESUME_SEARCH:
			if (dict.inited) {
				dict.searchForWord(dict.searchOnResumeWord);

				if (dict.loadingDialog != null) {
	    			dict.loadingDialog.dismiss(); dict.loadingDialog = null;
				}
			}
			else
				sendMessage(obtainMessage(DictionaryHandler.MSG_RESUME_SEARCH));
			break;
		case MSG_REMOVE_ADS:
			break;
			
		case MSG_TEST_ORDERED:
			if (dict.enableTest) {
				// Walks entries in order from testCount, one per waitTime, and clears testOrdered
				// after the last word.
				str = Dictionary.dictdb.getEntry(dict.testCount++);
		    	dict.searchForWord(str);
		    	if (dict.testCount < Dictionary.dictdb.getWordCount()) {
		    		sendMessageDelayed(obtainMessage(DictionaryHandler.MSG_TEST_ORDERED), dict.waitTime);
		    	}
		    	else {
		    		dict.testOrdered = false;
		    	}
			}
	    	break;
	    case MSG_TEST_RANDOMED:
	    	if (dict.enableTest) {
	    		Log.e("DictionaryHandler", Dictionary.dictdb.getCurDict() + ":" + Dictionary.dictdb.getEntry(dict.testCount++));
		    	// testCount advances by two per message: once for the log line and once for this
		    	// search.
		    	dict.searchForWord(Dictionary.dictdb.getEntry(dict.testCount++));
		    	int randomIdx = dict.testRand.nextInt();
		    	// nextInt may be negative, so it is negated before the modulo; for example, -7
		    	// with 5 words gives index 2.
		    	if (randomIdx < 0)
		    		randomIdx = -randomIdx;
		    	randomIdx %= Dictionary.dictdb.getWordCount();
		    	dict.searchForWord(Dictionary.dictdb.getEntry(randomIdx));
		    	// Stops once testCount reaches half the word count, then clears the random-test
		    	// state.
		    	if (dict.testCount < Dictionary.dictdb.getWordCount()/2) {
		    		sendMessageDelayed(obtainMessage(DictionaryHandler.MSG_TEST_RANDOMED), dict.waitTime);
		    	}
		    	else {
		    		dict.testRandom = false;
		    		dict.testRand = null;
		    	}
	    	}
	    	break;
	        
	    case MSG_TUTORIAL_ANIMATION:
	    	// Each tick advances the tutorial one step, and nextTutorial posts the next tick
	    	// itself.
	    	ConfiguratorFactory.getConfigurator(dict).nextTutorial();
	    	break;
        default: 
        	super.handleMessage(msg);
        break;
        }
	}

}

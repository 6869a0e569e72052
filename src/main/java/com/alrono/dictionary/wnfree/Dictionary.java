/*
 * Provides the dictionary's main screen: each change to the input field looks up the closest
 * entry, moves the candidate list to it and renders its explanation as HTML. onCreate only shows
 * the layout and a loading dialog, then posts to DictionaryHandler. The handler calls back into
 * findViews, setListensers, setEditArea, dictInit and the other package-private methods, which
 * therefore run after onCreate and in that order. The databases and isDictInited are static, so
 * they survive the activity being recreated. When data is missing, dictInit defers to
 * DownloadActivity, and onActivityResult resumes initialisation. recordState decides whether the
 * list, and the adapter that backs it, shows the dictionary, the bookmarks or the histories.
 */
package com.alrono.dictionary.wnfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.alrono.config.Config;
import com.alrono.config.DBChooserFactory;
import com.alrono.dictionary.NotifySearchService;
import com.alrono.dictionary.core.DefaultRecordManager;
import com.alrono.dictionary.core.DictUtil;
import com.alrono.dictionary.core.Explanation;
import com.alrono.dictionary.core.ExplanationEntry;
import com.alrono.dictionary.receiver.DictionaryServiceConst;
import com.alrono.net.download.DownloadActivity;
import com.alrono.util.SDCardBroadcastReceiver;
import com.alrono.util.SDCardListener;
import com.alrono.util.StorageStatus;

import java.util.Locale;
import java.util.Random;

/**
 * The main activity: looks words up as they are typed and shows the closest entry's explanation.
 * DictionaryHandler drives its start-up and its delayed work.
 */
public class Dictionary extends Activity implements SDCardListener, TextToSpeech.OnInitListener {
	/** The name of the download manifest under Config.DB_URL_BASE. */
	static final String MANIFEST = "enen.manifest";
	private static final String PREFS_TUTORIAL_COMPLETED = "tutorial_completed";
	private static final String NOTIFY_CHANNEL = "notify_search";
	/**
	 * The same id is used to post and to cancel the notify-search notification, so at most one
	 * exists.
	 */
	private static final int NOTIFY_ID = 1;
	/** Free internal storage below this is too little for the TTS data. */
	private static final long TTS_DATA_SIZE = 4 * 1024 * 1024;

	/**
	 * Set in onCreate. onDestroy clears it only while it still points to this activity, so a newer
	 * instance is not cleared by an older one.
	 */
	static Dictionary instance;
	/**
	 * Set by dictInit after a successful init and cleared by finishActivity. Every lookup, list
	 * count and record operation checks it first.
	 */
	static boolean isDictInited;
	static DictionaryDatabases dictdb = new DictionaryDatabases();

	/**
	 * Every piece of delayed work is posted here. onDestroy removes all of its pending messages.
	 */
	DictionaryHandler mHandler;
	ProgressDialog loadingDialog;
	/**
	 * Set when a clipboard lookup is queued from the notification, and cleared by searchForWord.
	 */
	boolean doNotifySearch;
	/**
	 * True when TTS data is missing and known free internal storage is below TTS_DATA_SIZE.
	 */
	boolean showAlert;
	boolean inited;
	/**
	 * True from speak until the utterance finishes or fails. It is reset at once if the speak call
	 * itself fails.
	 */
	boolean speaking;
	EditText editWord;
	PopupMenu qaHome, qaDict, qaInfo;
	/**
	 * A word delivered through onNewIntent. onResume posts MSG_RESUME_SEARCH while this is set,
	 * and searchForWord clears it.
	 */
	String searchOnResumeWord;

	boolean enableTest = Config.DEFAULT_ENABLE_TEST;
	/**
	 * The test fields below are set by handleAppInitCommands when the launch intent carries a test
	 * command.
	 */
	int testCount;
	int waitTime = Config.TEST_WAIT_TIME;
	boolean testOrdered, testRandom;
	Random testRand;
	int tutorialState;

	private TextView titleView, currWordView, definitionView, tutorialView;
	private ListView candidateList;
	private View btnLanguage, btnNotifySearch, btnDictionary, btnAbout, btnHome, btnInputDelete, btnSpeaker,
			btnBookmark, btnCandidate, btnTutorial, layCandidate, layTutorial;
	private final WordAdapter adapter = new WordAdapter();
	/**
	 * Both buffers are reused: explanationHtml empties html on every call, and matchBuf is passed
	 * to DictUtil.keywordHighlight.
	 */
	private final StringBuilder html = new StringBuilder(), matchBuf = new StringBuilder();
	/** The example and keyword colours as HTML hex, read once. */
	private String exampleColor, highlightColor;
	private SDCardBroadcastReceiver sdCardReceiver;
	private InAppPurchase inAppPurchase;
	private TextToSpeech tts;
	/**
	 * The word of the entry being shown, which can differ from the typed text, or null when
	 * nothing is shown. currentIdx is that entry's index, or -1.
	 */
	private String currentWord;
	private int currentIdx = -1;
	/** 0 while the list shows the dictionary, else Config.STATE_BOOKMARKS or Config.STATE_HISTORIES. */
	private int recordState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// instance is set before any message is posted, so it is ready whenever the handler runs.
		instance = this;
		mHandler = new DictionaryHandler();
		// Either layout may leave out some buttons; setListensers skips those that are null.
		setContentView(ConfiguratorFactory.getConfigurator(this).isTabletVersion() ? R.layout.tablet : R.layout.handset);
		// An indeterminate loading dialog is shown. onDestroy dismisses it if it is still
		// referenced.
		loadingDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
		inAppPurchase = new InAppPurchase(this);
		sdCardReceiver = new SDCardBroadcastReceiver();
		sdCardReceiver.addSDCardListener(this);
		sdCardReceiver.register(this);
		// A clipboard lookup is queued immediately, ahead of the delayed start-up message.
		takeNotifySearch(getIntent());
		// The rest of start-up happens in DictionaryHandler after DELAY_GO_TO_DICTIONARY, so
		// onCreate returns with only the layout and loading dialog shown.
		mHandler.sendEmptyMessageDelayed(DictionaryHandler.MSG_GO_TO_DICTIONARY, DictionaryHandler.DELAY_GO_TO_DICTIONARY);
	}

	/**
	 * Must run before setListensers, setEditArea and any lookup, because all of them use these
	 * fields.
	 */
	void findViews() {
		titleView = (TextView) findViewById(R.id.title_str);
		editWord = (EditText) findViewById(R.id.edit);
		currWordView = (TextView) findViewById(R.id.curr_word);
		definitionView = (TextView) findViewById(R.id.definition);
		candidateList = (ListView) findViewById(R.id.candidate);
		layCandidate = findViewById(R.id.lay_candidate);
		btnLanguage = findViewById(R.id.btn_language_switch);
		btnNotifySearch = findViewById(R.id.btn_notify_search);
		btnDictionary = findViewById(R.id.btn_dictionary);
		btnAbout = findViewById(R.id.btn_about);
		btnHome = findViewById(R.id.btn_exit);
		btnInputDelete = findViewById(R.id.btn_input_delete);
		btnSpeaker = findViewById(R.id.btn_speaker);
		btnBookmark = findViewById(R.id.btn_bookmark);
		btnCandidate = findViewById(R.id.btn_candidate);
		layTutorial = findViewById(R.id.lay_tutorial);
		tutorialView = (TextView) findViewById(R.id.tutorial_str);
		btnTutorial = findViewById(R.id.btn_tutorial);
	}

	void setListensers() {
		View.OnClickListener click = new View.OnClickListener() {
			public void onClick(View v) {
				onButtonClick(v);
			}
		};
		// The language button is left out of this loop, and buttons missing from the current
		// layout are skipped.
		for (View v : new View[] { btnNotifySearch, btnDictionary, btnAbout, btnHome, btnInputDelete, btnSpeaker,
				btnBookmark, btnCandidate, btnTutorial })
			if (v != null)
				v.setOnClickListener(click);

		candidateList.setAdapter(adapter);
		candidateList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		candidateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item's word is sent as obj. arg1 is 1 when the list shows bookmarks or
				// histories, so the pick is marked as coming from the records.
				mHandler.sendMessage(mHandler.obtainMessage(DictionaryHandler.MSG_SEARCH, recordState != 0 ? 1 : 0, 0,
						adapter.getItem(position)));
			}
		});

		if (Config.ENABLE_GESTURE_CONTROLS && supportSwipe())
			ConfiguratorFactory.getConfigurator(this).setUpGesture();
	}

	void setEditArea() {
		editWord.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// a word put here by a pick or a lookup is already shown
				if (!s.toString().equals(currentWord))
					searchWord(s.toString(), true, false);
			}
		});
		// a word restored into the field, as after a rotation, is looked up again
		searchWord(editWord.getText().toString(), true, false);
	}

	private void onButtonClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_speaker) {
			// Speaks the shown entry's word, not the typed text. Nothing happens when no entry is
			// shown.
			if (currentWord != null)
				mHandler.sendMessage(mHandler.obtainMessage(DictionaryHandler.MSG_SPEAK, 1, 0, currentWord));
		} else if (id == R.id.btn_bookmark) {
			toggleBookmark();
		} else if (id == R.id.btn_notify_search) {
			// Starts the service when none is running and stops it otherwise. The button and
			// notification follow the requested state at once, without waiting for the service.
			boolean start = NotifySearchService.instance == null;
			Intent i = new Intent(this, NotifySearchService.class);
			i.putExtra(NotifySearchService.SERVICE_NOTIFY, start ? NotifySearchService.NOTIFY_START : NotifySearchService.NOTIFY_STOP);
			startService(i);
			showNotifySearchState(start);
		} else if (id == R.id.btn_input_delete) {
			// Clearing the field fires the watcher with an empty string, and searchWord then
			// clears the shown entry.
			editWord.setText("");
		} else if (id == R.id.btn_candidate) {
			// Hides the list when it is visible and shows it otherwise.
			setDefinitionViewState(layCandidate.getVisibility() == View.VISIBLE);
		} else if (id == R.id.btn_tutorial) {
			mHandler.sendEmptyMessage(DictionaryHandler.MSG_TUTORIAL_ANIMATION);
		} else if (id == R.id.btn_exit) {
			qaHome = popup(v, DictionaryHandler.MSG_DISMISS_HOME_ACTION, R.string.remove_ads, R.string.quit);
		} else if (id == R.id.btn_dictionary) {
			qaDict = popup(v, DictionaryHandler.MSG_DISMISS_DICT_ACTION, R.string.menu_bookmarks, R.string.menu_histories);
		} else if (id == R.id.btn_about) {
			// The tutorial item is offered only where swiping is supported.
			qaInfo = supportSwipe() ? popup(v, DictionaryHandler.MSG_DISMISS_INFO_ACTION, R.string.about, R.string.tutorial)
					: popup(v, DictionaryHandler.MSG_DISMISS_INFO_ACTION, R.string.about);
		}
	}

	/** A popup of the given items; picking one runs it, then the popup closes through dismissMsg. */
	private PopupMenu popup(View anchor, final int dismissMsg, int... items) {
		PopupMenu menu = new PopupMenu(this, anchor);
		for (int item : items)
			menu.getMenu().add(0, item, 0, item);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				onPopupItem(item.getItemId());
				mHandler.sendEmptyMessage(dismissMsg);
				return true;
			}
		});
		menu.show();
		return menu;
	}

	private void onPopupItem(int item) {
		if (item == R.string.remove_ads)
			inAppPurchase.purchase(Config.PURCHASE_PREMIUM, null);
		else if (item == R.string.quit)
			mHandler.sendEmptyMessage(DictionaryHandler.MSG_DICT_FINISH);
		else if (item == R.string.menu_bookmarks)
			showRecords(Config.STATE_BOOKMARKS);
		else if (item == R.string.menu_histories)
			showRecords(Config.STATE_HISTORIES);
		else if (item == R.string.about)
			new AlertDialog.Builder(this).setTitle(R.string.about)
					.setMessage(getString(R.string.about_msg, getString(inAppPurchase.hasBought(Config.PURCHASE_PREMIUM)
							? R.string.about_premium : R.string.about_standard)))
					.setPositiveButton(R.string.label_ok, null).show();
		else if (item == R.string.tutorial)
			displayTutorial();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the billing-not-supported dialog is built here; any other id is left to Activity.
		if (id == InAppPurchase.DIALOG_BILLING_NOT_SUPPORTED_ID)
			return new AlertDialog.Builder(this).setTitle(R.string.billing_not_supported_title)
					.setMessage(R.string.billing_not_supported_message).setPositiveButton(R.string.label_ok, null).create();
		return super.onCreateDialog(id);
	}

	/** Sets up the databases; where the data is missing, DownloadActivity fetches it first. */
	void dictInit() {
		dictdb.setup(getApplicationContext(), DBChooserFactory.getCurrentDBChooser(), Config.DB_LOCATION);
		if (!dictdb.resourceExists()) {
			// The ten ids fill the first slots in the order DownloadActivity reads them, so
			// NUM_MSGS must be at least ten.
			String[] messages = new String[DownloadActivity.NUM_MSGS];
			int[] ids = { R.string.sd_unmounted, R.string.download_inform, R.string.label_ok, R.string.cancel,
					R.string.connection_noconn, R.string.connection_nowifi, R.string.downloading_db,
					R.string.sd_not_enough_space, R.string.wifi_setting, R.string.file_check };
			for (int i = 0; i < ids.length; i++)
				messages[i] = getString(ids[i]);
			Intent i = new Intent(this, DownloadActivity.class);
			i.putExtra(DownloadActivity.MANIFEST, MANIFEST);
			i.putExtra(DownloadActivity.SAVE_LOCATION, Config.DB_LOCATION_SDCARD);
			i.putExtra(DownloadActivity.BASE_URL, Config.DB_URL_BASE);
			i.putExtra(DownloadActivity.ENABLE_DOWNLOAD, Config.ENABLE_DOWNLOAD);
			i.putExtra(DownloadActivity.STRINGS, messages);
			// Initialisation stops here; onActivityResult resumes it through MSG_DICT_INIT once
			// the download succeeds.
			startActivityForResult(i, DictionaryHandler.REQUEST_CODE_DOWNLOAD);
			return;
		}
		dictdb.init(getApplicationContext(), this);
		dictdb.setEnableAugmentedSearch(Config.DEFAULT_ENGLISH_GRAMMAR_SEARCH);
		// The flag is set only after init and the grammar setting. The adapter refresh then shows
		// every word, because getCount returns 0 until the flag is set.
		isDictInited = true;
		adapter.notifyDataSetChanged();
	}

	void initRecordManagersIfNeeded() {
		dictdb.initRecordManagersIfNeeded(getApplicationContext());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DictionaryHandler.REQUEST_CODE_DOWNLOAD) {
			if (resultCode == RESULT_OK) {
				mHandler.sendEmptyMessage(DictionaryHandler.MSG_DICT_INIT);
			} else {
				// Without data the app cannot work, so a failed or cancelled download closes the
				// activity.
				Toast.makeText(this, R.string.db_not_downloaded, Toast.LENGTH_LONG).show();
				finish();
			}
		} else if (requestCode == DictionaryHandler.REQUEST_CODE_TTS) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				tts = new TextToSpeech(this, this);
			} else {
				long free = StorageStatus.getAvailableInternalStorageSize();
				// A negative size is treated as unknown and falls through to the installer path.
				// For example, 1 MB free shows the no-space alert, while 10 MB free opens the TTS
				// data installer.
				showAlert = free >= 0 && free < TTS_DATA_SIZE;
				if (showAlert) {
					new AlertDialog.Builder(this).setMessage(R.string.tts_no_space).show();
				} else {
					Toast.makeText(this, R.string.tts_not_found, Toast.LENGTH_LONG).show();
					try {
						// When no activity can install the data, the toast alone tells the user.
						startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
					} catch (ActivityNotFoundException e) {
					}
				}
			}
		}
	}

	@Override
	public void onInit(int status) {
		// On failure, or when tts has already been cleared, speech stays off and speak shows a
		// toast instead.
		if (status != TextToSpeech.SUCCESS || tts == null) {
			tts = null;
			return;
		}
		tts.setLanguage(Locale.US);
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			public void onStart(String utteranceId) {
			}

			public void onDone(String utteranceId) {
				speaking = false;
			}

			public void onError(String utteranceId) {
				speaking = false;
			}
		});
	}

	/** Speaks text, flushing what is queued when flush is set. */
	void speak(String text, boolean flush) {
		if (tts == null) {
			Toast.makeText(this, R.string.tts_not_found, Toast.LENGTH_SHORT).show();
			return;
		}
		speaking = true;
		// The text also serves as the utterance id. On failure no progress callback arrives, so
		// speaking is reset here.
		if (tts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, text) != TextToSpeech.SUCCESS)
			speaking = false;
	}

	/** Looks word up as if it had been typed (the input field's watcher does the look-up). */
	void searchForWord(String word) {
		// Both pending-search flags are cleared, so an explicit lookup takes the place of a queued
		// notify or resume search.
		doNotifySearch = false;
		searchOnResumeWord = null;
		// Before init the word is dropped. A word equal to currentWord does not trigger a new
		// lookup, because the watcher skips it.
		if (word != null && isDictInited)
			editWord.setText(word);
	}

	/**
	 * Moves the list to the closest entry of word and shows its explanation; the lookup goes into
	 * the history. typed: the word came from the input field; fromRecords: it was picked in the
	 * bookmarks or histories, which then stay in the list.
	 */
	void searchWord(String word, boolean typed, boolean fromRecords) {
		if (!isDictInited || word == null)
			return;
		// Blank input clears the shown entry and the bookmark button, and leaves the history
		// unchanged.
		if (word.trim().length() == 0) {
			currentWord = null;
			currentIdx = -1;
			currWordView.setText("");
			definitionView.setText("");
			invalidateBookmarkButton();
			return;
		}
		int idx = dictdb.find(word.trim());
		// find returns a negative value when nothing matches; the first dictionary entry, index 0,
		// is then shown.
		if (idx < 0)
			idx = 0;
		Explanation exp = dictdb.getExplanation(idx);
		currentIdx = idx;
		currentWord = exp.getWord();
		currWordView.setText(currentWord);
		definitionView.setText(Html.fromHtml(explanationHtml(exp)));
		// Every lookup goes into the history, but only once the record managers have been
		// initialised.
		if (dictdb.getCurDict().recordManagersInited())
			dictdb.getCurDict().getHistories().add(idx, currentWord, null);
		if (!fromRecords) {
			// A lookup that did not come from the records switches the list back to the
			// dictionary. It checks the entry and scrolls it to the third row: idx 10 selects row
			// 8, and idx 1 selects row 0.
			showRecords(0);
			candidateList.setItemChecked(idx, true);
			candidateList.setSelection(Math.max(0, idx - 2));
		} else if (recordState == Config.STATE_HISTORIES) {
			// While the histories are listed, the add above has changed them, so the list is
			// refreshed.
			adapter.notifyDataSetChanged();
		}
		invalidateBookmarkButton();
	}

	private String explanationHtml(Explanation exp) {
		if (exampleColor == null) {
			// The mask drops the alpha byte before formatting; for example, 0xff336699 becomes
			// "336699".
			exampleColor = String.format("%06x", getResources().getColor(R.color.entry_example) & 0xffffff);
			highlightColor = String.format("%06x", getResources().getColor(R.color.entry_entry_highlight) & 0xffffff);
		}
		html.setLength(0);
		for (int i = 0; i < exp.size(); i++) {
			ExplanationEntry e = exp.getExplanationEntry(i);
			// Entries are numbered from 1. A noun entry "a wild dog" with no sample, synonym or
			// antonym renders as 1. <i>noun</i> a wild dog<br><br>.
			html.append(i + 1).append(". ");
			if (e.getPartOfSpeech() != null)
				html.append("<i>").append(Html.escapeHtml(e.getPartOfSpeech())).append("</i> ");
			if (e.getDefinition() != null)
				html.append(Html.escapeHtml(e.getDefinition()));
			if (e.getSample() != null) {
				html.append("<br>&nbsp;&nbsp;");
				// The sample is escaped before highlighting, so the colour markup the highlighter
				// inserts is kept as markup.
				DictUtil.keywordHighlight(html, matchBuf, Html.escapeHtml(e.getSample()), exp.getWord(), exampleColor, highlightColor);
			}
			if (e.getSynonym() != null)
				html.append("<br><b>").append(getString(R.string.synonym)).append("</b> ").append(Html.escapeHtml(e.getSynonym()));
			if (e.getAntonym() != null)
				html.append("<br><b>").append(getString(R.string.antonym)).append("</b> ").append(Html.escapeHtml(e.getAntonym()));
			html.append("<br><br>");
		}
		return html.toString();
	}

	private DefaultRecordManager records() {
		// Returns null while the dictionary itself is listed, or before the databases or record
		// managers are ready. Callers must handle null.
		if (recordState == 0 || !isDictInited || !dictdb.getCurDict().recordManagersInited())
			return null;
		return recordState == Config.STATE_BOOKMARKS ? dictdb.getCurDict().getBookmarks() : dictdb.getCurDict().getHistories();
	}

	/** Lists the dictionary (0), the bookmarks or the histories. */
	private void showRecords(int state) {
		// recordState is set before the refresh, because the adapter reads it. State 0 leaves the
		// dictionary's checked item as it is.
		recordState = state;
		if (state != 0) {
			DefaultRecordManager records = records();
			// An empty or unavailable record list is still shown, with a toast saying there is
			// nothing in it.
			if (records == null || !records.hasRecords())
				Toast.makeText(this, state == Config.STATE_BOOKMARKS ? R.string.no_boomarks : R.string.no_histories,
						Toast.LENGTH_SHORT).show();
			// Record lists have no checked item. The list is made visible so the records can be
			// seen.
			candidateList.clearChoices();
			setDefinitionViewState(false);
		}
		adapter.notifyDataSetChanged();
		invalidateDictButtonDisplayState();
	}

	private void toggleBookmark() {
		if (currentWord == null || !dictdb.getCurDict().recordManagersInited()) {
			Toast.makeText(this, R.string.no_word_to_bookmark, Toast.LENGTH_SHORT).show();
			return;
		}
		DefaultRecordManager bookmarks = dictdb.getCurDict().getBookmarks();
		int msg;
		// An existing bookmark is removed by its database index. A full list keeps its contents
		// unchanged, and otherwise the shown entry is added under its index.
		if (bookmarks.contains(currentWord)) {
			bookmarks.removeByWordIdx(bookmarks.getDbIndex(currentWord));
			msg = R.string.bookmark_removed;
		} else if (bookmarks.full()) {
			msg = R.string.bookmark_full;
		} else {
			bookmarks.add(currentIdx, currentWord, null);
			msg = R.string.bookmark_saved;
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		if (recordState == Config.STATE_BOOKMARKS)
			adapter.notifyDataSetChanged();
		invalidateBookmarkButton();
	}

	void setLangText() {
		titleView.setText(R.string.db_enen);
		setTitle(R.string.db_enen);
		editWord.setHint(R.string.input);
	}

	void invalidateLanguageButton() {
		// The language switch appears only when more than one database is set up.
		btnLanguage.setVisibility(dictdb.size() > 1 ? View.VISIBLE : View.GONE);
	}

	void invalidateNotifySearchButtonState() {
		showNotifySearchState(NotifySearchService.instance != null);
	}

	/** The button's state and the status-bar notification that opens a clipboard look-up. */
	private void showNotifySearchState(boolean on) {
		btnNotifySearch.setSelected(on);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (!on) {
			nm.cancel(NOTIFY_ID);
			return;
		}
		// The channel is created every time notify search is turned on.
		nm.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL, getString(R.string.menu_notify_search),
				NotificationManager.IMPORTANCE_LOW));
		// Tapping the notification reopens this activity with SERVICE_NOTIFY, which
		// takeNotifySearch turns into a clipboard lookup. SINGLE_TOP sends it to onNewIntent when
		// the activity is already on top.
		Intent open = new Intent(this, Dictionary.class)
				.putExtra(NotifySearchService.SERVICE_NOTIFY, NotifySearchService.NOTIFY_START)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification n = new Notification.Builder(this, NOTIFY_CHANNEL).setSmallIcon(R.drawable.ico_notify_search)
				.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.notify_search_on_notification))
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true).build();
		nm.notify(NOTIFY_ID, n);
	}

	void invalidateBookmarkButton() {
		// The checks run in this order so that getCurDict and getBookmarks are reached only once
		// the databases and record managers are ready.
		btnBookmark.setSelected(currentWord != null && dictdb.inited() && dictdb.getCurDict().recordManagersInited()
				&& dictdb.getCurDict().getBookmarks().contains(currentWord));
	}

	void invalidateDictButtonDisplayState() {
		btnDictionary.setSelected(recordState != 0);
	}

	void invalidateShowHideCandidateButtonState() {
		btnCandidate.setSelected(layCandidate.getVisibility() == View.VISIBLE);
	}

	/** definitionOnly: the definition alone, else the list and the definition. */
	void setDefinitionViewState(boolean definitionOnly) {
		layCandidate.setVisibility(definitionOnly ? View.GONE : View.VISIBLE);
		invalidateShowHideCandidateButtonState();
	}

	boolean supportSwipe() {
		return ConfiguratorFactory.getConfigurator(this).supportSwipe();
	}

	/** True while the tutorial has not been completed on a screen that supports swiping. */
	boolean tutorial() {
		// Completion is stored in this activity's private preferences, so once tutorialCompleted
		// has run the tutorial no longer starts automatically.
		return supportSwipe() && !getPreferences(MODE_PRIVATE).getBoolean(PREFS_TUTORIAL_COMPLETED, false);
	}

	void displayTutorial() {
		if (!supportSwipe())
			return;
		// Each showing restarts at the first step and turns on the gesture display.
		tutorialState = 0;
		tutorialView.setText(R.string.tutorial_start);
		((TextView) btnTutorial).setText(R.string.tutorial_next);
		layTutorial.setVisibility(View.VISIBLE);
		ConfiguratorFactory.getConfigurator(this).displayGesture(true);
	}

	void tutorialCompleted() {
		layTutorial.setVisibility(View.GONE);
		ConfiguratorFactory.getConfigurator(this).displayGesture(false);
		tutorialState = 0;
		SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();
		edit.putBoolean(PREFS_TUTORIAL_COMPLETED, true);
		// commit writes synchronously, so the flag is stored before this method returns.
		edit.commit();
	}

	/** Takes the controls of the receiver library's launch extras. */
	void handleAppInitCommands() {
		Intent intent = getIntent();
		// Commands are ignored until the databases are initialised, because all of them act on
		// dictdb.
		if (!isDictInited || intent == null)
			return;
		String control = intent.getStringExtra(DictionaryServiceConst.CONTROL);
		if (DictionaryServiceConst.CONTROL_ENABLE_GRAMMAR.equals(control))
			dictdb.setEnableAugmentedSearch(true);
		else if (DictionaryServiceConst.CONTROL_DISABLE_GRAMMAR.equals(control))
			dictdb.setEnableAugmentedSearch(false);
		else if (DictionaryServiceConst.CONTROL_GRAMMAR_RESET.equals(control))
			dictdb.setEnableAugmentedSearch(Config.DEFAULT_ENGLISH_GRAMMAR_SEARCH);
		int db = intent.getIntExtra(DictionaryServiceConst.CONTROL_DB, -1);
		// An out-of-range database index, including the default -1, leaves the current dictionary
		// unchanged.
		if (db >= 0 && db < dictdb.size())
			dictdb.setCurrentDict(db);
		String test = intent.getStringExtra(DictionaryServiceConst.TEST);
		if (DictionaryServiceConst.TEST_ENABLE.equals(test)) {
			enableTest = true;
			testCount = 0;
			// Config chooses between a random and an ordered integrity test; the matching message
			// starts it.
			if (Config.INTEGRITY_TEST_RANDOM) {
				testRandom = true;
				testRand = new Random();
				mHandler.sendEmptyMessage(DictionaryHandler.MSG_TEST_RANDOMED);
			} else {
				testOrdered = true;
				mHandler.sendEmptyMessage(DictionaryHandler.MSG_TEST_ORDERED);
			}
		} else if (DictionaryServiceConst.TEST_DISABLE.equals(test)) {
			enableTest = false;
		} else if (DictionaryServiceConst.TEST_RESET.equals(test)) {
			testCount = 0;
		}
		// The extras are removed after use, so a later call with the same intent does not repeat
		// the commands.
		intent.removeExtra(DictionaryServiceConst.CONTROL);
		intent.removeExtra(DictionaryServiceConst.CONTROL_DB);
		intent.removeExtra(DictionaryServiceConst.TEST);
	}

	boolean hasWordToSearch() {
		return isDictInited && getIntent() != null && getIntent().getStringExtra(DictionaryServiceConst.SERVICE_SEARCH) != null;
	}

	String getWordToSearch() {
		String word = getIntent().getStringExtra(DictionaryServiceConst.SERVICE_SEARCH);
		// Removing the extra means each delivered word is returned once; hasWordToSearch is then
		// false for it.
		getIntent().removeExtra(DictionaryServiceConst.SERVICE_SEARCH);
		return word;
	}

	/** An intent from the notify-search notification looks the clipboard's text up. */
	private void takeNotifySearch(Intent intent) {
		if (intent == null || intent.getStringExtra(NotifySearchService.SERVICE_NOTIFY) == null)
			return;
		// The extra is removed first, so each intent triggers at most one clipboard lookup, even
		// when nothing usable is on the clipboard.
		intent.removeExtra(NotifySearchService.SERVICE_NOTIFY);
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null || !cm.hasPrimaryClip())
			return;
		// Only the first clip item is used, coerced to text. Blank text is ignored.
		CharSequence text = cm.getPrimaryClip().getItemAt(0).coerceToText(this);
		if (text == null || text.toString().trim().length() == 0)
			return;
		doNotifySearch = true;
		mHandler.sendMessage(mHandler.obtainMessage(DictionaryHandler.MSG_NOTIFY_SEARCH, text.toString().trim()));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the activity's intent lets getIntent-based methods, such as
		// handleAppInitCommands and hasWordToSearch, see the new extras.
		setIntent(intent);
		takeNotifySearch(intent);
		String word = intent.getStringExtra(DictionaryServiceConst.SERVICE_SEARCH);
		if (word != null) {
			intent.removeExtra(DictionaryServiceConst.SERVICE_SEARCH);
			// The lookup is deferred to onResume, which posts MSG_RESUME_SEARCH.
			searchOnResumeWord = word;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (searchOnResumeWord != null)
			mHandler.sendEmptyMessage(DictionaryHandler.MSG_RESUME_SEARCH);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Bookmarks and histories are saved every time the activity pauses.
		if (isDictInited)
			dictdb.getCurDict().saveRecordManagers();
	}

	/** Saves the records, releases the databases and closes. */
	void finishActivity() {
		// The flag makes save and release run once, even if this is reached again, for example
		// after an unmount.
		if (isDictInited) {
			dictdb.getCurDict().saveRecordManagers();
			dictdb.release();
			isDictInited = false;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing every pending message means no delayed work runs against the destroyed
		// activity.
		mHandler.removeCallbacksAndMessages(null);
		sdCardReceiver.unregister();
		inAppPurchase.close();
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
		if (instance == this)
			instance = null;
	}

	@Override
	public void mounted() {
	}

	@Override
	public void unmounted() {
		// The SD card holds the data location, so losing it closes the app after saving and
		// releasing.
		Toast.makeText(this, R.string.sd_unmounted_exit, Toast.LENGTH_LONG).show();
		finishActivity();
	}

	/** The candidate list: every word of the dictionary, or the bookmarks or histories (newest first). */
	private class WordAdapter extends BaseAdapter {
		public int getCount() {
			// Record lists count their records, or 0 when records returns null. The dictionary
			// counts its words only after init.
			if (recordState != 0) {
				DefaultRecordManager records = records();
				return records == null ? 0 : records.size();
			}
			return isDictInited ? dictdb.getWordCount() : 0;
		}

		public String getItem(int position) {
			if (recordState == Config.STATE_HISTORIES)
				return records().getWord(getCount() - 1 - position);
			if (recordState == Config.STATE_BOOKMARKS)
				return records().getWord(position);
			// The position is the dictionary index, the same one find returns, so
			// setItemChecked(idx) in searchWord marks the right row.
			return dictdb.getEntry(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled TextViews built from the platform's activated list item, which
			// highlights the checked row.
			TextView tv = (TextView) (convertView != null ? convertView
					: getLayoutInflater().inflate(android.R.layout.simple_list_item_activated_1, parent, false));
			tv.setText(getItem(position));
			return tv;
		}
	}
}

/*
 * Builds the app's settings screen from an XML preference resource, fills in summaries and enabled
 * states in onCreate, and adjusts the login-related entries on every resume. While resumed, the
 * fragment listens for preference changes and records the follow-up each one needs in a set of
 * flags: a data update, a partial reload, a layout or clock refresh, or a restart notice. When
 * detached, it hands those flags to the PlaylistUpdater callback, which must be set before
 * onCreate for the pending-update check to see it. File picks for the logo folder, backup, restore
 * and list entries all share one request code and are routed back by the caller key they carry.
 */
package com.belrivio.pp.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.InfaAccountInfoActivity;
import com.belrivio.pp.InfaLoginActivity;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.database.AppDatabase;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.osd.InfoBar;
import com.belrivio.pp.util.FilePicker;
import com.belrivio.pp.util.FileDownloader;
import com.belrivio.pp.util.ResourceCache;

/**
 * The android.preference classes used throughout are deprecated, so their warnings are suppressed
 * for the whole class.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	/**
	 * Change flags, cleared in onCreate, set by onSharedPreferenceChanged and markDataChanged, and
	 * read only in onDetach to decide which callback requests to send.
	 */
	private boolean dataChanged = false, logosChanged = false, restartNeeded = false, assignModeChanged = false, layoutChanged = false, clockChanged = false;
	/**
	 * Set through setCallback. onCreate asks it whether an update is pending and onDetach reports
	 * the collected changes to it, so with a null callback nothing is reported.
	 */
	private PlaylistUpdater callback = null;
	
	/**
	 * Single request code for every FilePicker launch; the "caller" extra, not the code, tells
	 * onActivityResult which preference the result belongs to.
	 */
	final static int FILE_PICK_REQUEST = 23522432;
	
	/**
	 * Runs on every onResume. It removes the general category and the unlock entry, then adds
	 * Account Info at order 0 only for an "xc" account type and Logout at order 4; the
	 * findPreference checks keep repeated resumes from adding duplicates.
	 */
	private void infaHandlePref() {
		final PreferenceScreen root = getPreferenceScreen();
		
		PreferenceScreen prefs = (PreferenceScreen) findPreference("pref_key_general_category");
		if (prefs != null)
			root.removePreference(prefs);

		Preference pref = findPreference("pref_key_unlock_full_version");
		if (pref != null)
			root.removePreference(pref);
		
		// A missing account type reads as "", so no Account Info entry is added for it; the match
		// ignores case.
		String accountType = MainActivity.appContext.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).getString("account_type","");
		if ( (accountType.equalsIgnoreCase("xc") == true) && (root.findPreference("infa_pref_key_account_info") == null) ) {
			pref = new Preference(getActivity());
			pref.setTitle("Account Info");
			pref.setKey("infa_pref_key_account_info");
			pref.setOrder(0);
			pref.setOnPreferenceClickListener(this);
			root.addPreference(pref);
		}
		if (root.findPreference("infa_pref_key_logout") == null) {
			pref = new Preference(getActivity());
			pref.setTitle("Logout");
			pref.setKey("infa_pref_key_logout");
			pref.setOrder(4);
			pref.setOnPreferenceClickListener(this);
			root.addPreference(pref);
		}
	}
	
	/**
	 * Handles only the two entries added by infaHandlePref, and returns false in every case, so
	 * the click is not reported as consumed.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("infa_pref_key_account_info")) {
			getActivity().startActivity(new Intent(getActivity().getBaseContext(), InfaAccountInfoActivity.class));
		}else if (preference.getKey().equals("infa_pref_key_logout")) {
			AlertDialog.Builder alertInfo = new AlertDialog.Builder(getActivity());
			alertInfo.setTitle("Are you sure want to logout?");
			alertInfo.setNegativeButton("NO", null);
			alertInfo.setPositiveButton("YES",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity currentActivity = getActivity();
					// delete all saved settings such as username, password othe stored info
					SharedPreferences loginPref = currentActivity.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE);
					// The playlist id is read before clear() wipes the login preferences, because
					// the three database logouts below need it; -1 is passed when none is stored.
					long currentPlaylistId = loginPref.getLong(InfaLoginActivity.PK_PLAYLIST_ID, -1);
					loginPref.edit().clear().commit();
					PlaylistDatabase playlistDb = new PlaylistDatabase(currentActivity.getBaseContext());
					playlistDb.infaLogout(currentPlaylistId);
					EpgDatabase epgDatabase = new EpgDatabase(currentActivity.getBaseContext());
					epgDatabase.infaLogout(currentPlaylistId);
					AppDatabase appDatabase = new AppDatabase(currentActivity.getBaseContext());
					appDatabase.infaLogout(currentPlaylistId);
					// finish current activity and open login activity
					Intent intent = new Intent(currentActivity.getBaseContext(), InfaLoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					currentActivity.startActivity(intent);
					// The hosting activity finishes after starting login, so login becomes the
					// visible screen.
					currentActivity.finish();
				}
			});
			alertInfo.show();
		}
		return false;
	}
	
	private void updateIptvServerPref(boolean updatePending) {
		EditTextPreference pref = (EditTextPreference) findPreference("pref_key_iptv_data_server");
		// The summary shows the stored server text, falling back to the descriptive string
		// resource when the text is null or empty.
		pref.setSummary((pref.getText() != null && pref.getText().length() > 0) ? pref.getText() : MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
		// While an update is pending the entry is disabled; nothing in this method enables it
		// again.
		if (updatePending)
			pref.setEnabled(false);
	}
	
	private void updateLogosDirPref(boolean updatePending) { // in EditTextAndButtonPreference there is a button (imageview) beside an EditText -> when clicked display a FilePicker dialog
		final EditTextAndButtonPreference pref = (EditTextAndButtonPreference) findPreference("pref_key_logos_dir");
		pref.setSummary(pref.getValue());
		// When an update is pending the folder button gets no click listener, so only its icon is
		// set below.
		if (updatePending)
			pref.setEnabled(false);
		else {
			pref.getButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without write permission the picker is not opened.
					if (!MainActivity.instance.hasWriteStoragePermission())
						return;
					Intent intent = new Intent(getActivity(), FilePicker.class);
					String path = pref.getInputField().getText().toString(); // get content of EditText
					// An empty field lets the picker use its own start folder; a non-empty one
					// becomes the start folder.
					if (path.length() > 0)
						intent.putExtra("startDir", path);
					intent.putExtra("selectDir", true);
					// The preference key travels as "caller" and comes back in the result, where
					// onActivityResult uses it to write the chosen folder into this field.
					intent.putExtra("caller", pref.getKey());
					startActivityForResult(intent, FILE_PICK_REQUEST);
				}
			});
		}
		pref.getButton().setImageResource(R.drawable.ic_folder2);
	}
	
	private void addPreferences() { // load preferences from xml file
		addPreferencesFromResource(R.xml.preferences);
	}
	
	/**
	 * Marks the theme's default level in the entry labels. Entry i stands for level i+1, so with a
	 * default of 3 entries[2] becomes "3 (" plus the lowercased default text plus ")", while the
	 * others show bare numbers. With selectDefault the stored value becomes that default, and the
	 * write reaches the change listener under the transparency key.
	 */
	private void updateTransparencyPref(boolean selectDefault) {
		int defaultTransparency = ThemeManager.defaultTransparency(((ListPreference) findPreference("pref_key_theme")).getValue());
		ListPreference pref = (ListPreference) findPreference("pref_key_transparency");
		CharSequence[] entries = pref.getEntries();
		for (int i = 0; i < entries.length; i++) {
			if (i + 1 == defaultTransparency)
				entries[i] = (i + 1) + " (" + MainActivity.appContext.getString(R.string.text_default).toLowerCase() + ")"; // inofficially change entries depending on theme
			else
				entries[i] = Integer.toString(i + 1); // set all other entries back to number only
		}
		if (selectDefault)
			pref.setValue(Integer.toString(defaultTransparency));
		pref.setSummary(pref.getEntry());
		// Transparency can be changed only with the full version unlocked.
		pref.setEnabled(MainActivity.fullVersionUnlocked);
	}
	
	private void updateUdpxyPref() {
		UDPXYPreference pref = (UDPXYPreference) findPreference("pref_key_udpxy_server");
		pref.setSummary(TextUtils.isEmpty(pref.getServer()) ? MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : pref.getServer());
	}
	
	/**
	 * With selectDefault the theme's info bar position is stored. The entry is enabled only when
	 * the full version is unlocked and ThemeManager.isGraphite is true for the current theme.
	 */
	private void updateInfoBarPositionPref(boolean selectDefault) {
		String theme = ((ListPreference) findPreference("pref_key_theme")).getValue();
		String defaultInfoBarPosition = selectDefault ? ThemeManager.infoBarPosition(theme) : null;
		
		ListPreference pref = (ListPreference) findPreference("pref_key_info_bar_position");
		if (selectDefault)
			pref.setValue(defaultInfoBarPosition);
		pref.setSummary(pref.getEntry());
		pref.setEnabled(MainActivity.fullVersionUnlocked && ThemeManager.isGraphite(theme));
	}
	
	private void updateLanguagePref() {
		ListPreference pref = (ListPreference) findPreference("pref_key_language");
		pref.setSummary(pref.getEntry());
	}
	
	private void setupPlaylistPrefs(boolean updatePending) {
		// Playlist entries are built by PlaylistPreferences on the same screen, which also
		// receives updatePending.
		new PlaylistPreferences(this, getPreferenceScreen(), updatePending).loadPlaylistPreferences();
	}
	
	private void updateThemePref() {
		ListPreference pref = (ListPreference) findPreference("pref_key_theme");
		pref.setSummary(pref.getEntry());
	}
	
	private void setupEpgPrefs(boolean updatePending) {
		// EPG entries are built the same way by EpgListManager, again with updatePending.
		new EpgListManager(this, getPreferenceScreen(), updatePending).loadAll();
	}
	
	private void updateFontSizePref() {
		ListPreference fontSizePref = (ListPreference) findPreference("pref_key_font_size"); // get value and display summary
		fontSizePref.setSummary(fontSizePref.getEntry());
	}
	
	/**
	 * Both clock list entries get fresh summaries and are enabled only while the clock is shown.
	 */
	private void updateClockPrefs(boolean showClock) {
		ListPreference clockFontSizePref = (ListPreference) findPreference("pref_key_clock_font_size"); // get value and display summary
		clockFontSizePref.setSummary(clockFontSizePref.getEntry());
		clockFontSizePref.setEnabled(showClock);
		
		ListPreference clockPositionPref = (ListPreference) findPreference("pref_key_clock_position"); // get value and display summary
		clockPositionPref.setSummary(clockPositionPref.getEntry());
		clockPositionPref.setEnabled(showClock);
	}
	
	/**
	 * Relabels each entry as its value plus the seconds text; value "5" becomes "5 " followed by
	 * text_sec. Entries and entry values must have the same length, since names is indexed with
	 * the entries' index.
	 */
	private void updateInfoBarTimeoutPref() {
		ListPreference pref = (ListPreference) findPreference("pref_key_info_bar_timeout");
		
		CharSequence[] entries = pref.getEntries();
		CharSequence[] names = pref.getEntryValues();
		
		for (int i = 0; i < entries.length; i++)
			entries[i] = names[i] + " " + getString(R.string.text_sec);
		
		pref.setSummary(pref.getEntry());
		pref.setEnabled(MainActivity.fullVersionUnlocked);
	}
	
	private void onShowClockChanged() { // called at startup
		updateClockPrefs(((CheckBoxPreference) findPreference("pref_key_show_clock")).isChecked());
	}
	
	private void updateDecoderPref() {
		ListPreference prefs = (ListPreference) findPreference("pref_key_decoder");
		prefs.setSummary(prefs.getEntry());
	}
	
	private void updateBufferTypePref() {
		ListPreference prefs = (ListPreference) findPreference("pref_key_buffer_type");
		prefs.setSummary(prefs.getEntry());
	}
	
	private void updateUserAgentPref() {
		EditTextPreference prefs = (EditTextPreference) findPreference("pref_key_user_agent");
		prefs.setSummary(prefs.getText());
	}
	
	private void updatePlayLastChannelPref() { // this pref available only on full version
		CheckBoxPreference prefs = (CheckBoxPreference) findPreference("pref_key_play_last_channel_at_startup");
		prefs.setEnabled(MainActivity.fullVersionUnlocked);
	}
	
	private void updateAfrPref() {
		CheckBoxPreference prefs = (CheckBoxPreference) findPreference("pref_key_afr");
		prefs.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M); // enable only on API level 23 and above
	}
	
	/**
	 * Called from onCreate while an update is pending. It disables the five checkboxes whose
	 * changes would set dataChanged or assignModeChanged.
	 */
	private void disableManagementPrefs() {
		CheckBoxPreference pref = ((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode"));
		pref.setEnabled(false);
		
		pref = ((CheckBoxPreference) findPreference("pref_key_download_supposed_logos"));
		pref.setEnabled(false);
		
		pref = ((CheckBoxPreference) findPreference("pref_key_logos_assign_mode"));
		pref.setEnabled(false);
		
		pref = ((CheckBoxPreference) findPreference("pref_key_groups_management_mode"));
		pref.setEnabled(false);
		
		pref = ((CheckBoxPreference) findPreference("pref_key_channels_management_mode"));
		pref.setEnabled(false);
	}
	
	private void setupBackupPref() {
		Preference pref = findPreference("pref_key_backup_settings");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference prefs) {
				// Returning true marks the click handled even when the permission is missing and
				// no picker opens.
				if (!MainActivity.instance.hasWriteStoragePermission())
					return true;
				Intent intent = new Intent(getActivity(), FilePicker.class);
				// The picker selects a folder, in which onActivityResult writes the backup.
				intent.putExtra("selectDir", true);
				intent.putExtra("caller", "pref_key_backup_settings");
				startActivityForResult(intent, FILE_PICK_REQUEST);
				return true;
			}
		});
	}
	
	private void setupRestorePref() {
		Preference pref = findPreference("pref_key_restore_settings");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference prefs) {
				if (!MainActivity.instance.hasReadStoragePermission())
					return true;
				Intent intent = new Intent(getActivity(), FilePicker.class);
				// Here the picker selects a single file, filtered to the .ppbck extension, whose
				// path onActivityResult passes to restartWithBackup.
				intent.putExtra("selectDir", false);
				intent.putExtra("filterExt", ".ppbck");
				intent.putExtra("caller", "pref_key_restore_settings");
				startActivityForResult(intent, FILE_PICK_REQUEST);
				return true;
			}
		});
	}
	
	private void setupResetPref() {
		Preference pref = findPreference("pref_key_reset_to_defaults");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference prefs) {
				new AlertDialog.Builder(getActivity().getWindow().getContext()).setTitle(MainActivity.appContext.getString(R.string.pref_defaults_title_reset_to_defaults)).setMessage(MainActivity.appContext.getString(R.string.pref_defaults_confirm_question_reset_to_defaults)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(MainActivity.appContext.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final MainActivity mainActivity = MainActivity.instance;
						// Login data is cleared first; restartWithBackup then gets null instead of
						// the backup path that the restore flow passes.
						InfaLoginActivity.infaClearLoginPref(mainActivity); // clear login data on every reset to defaults
						mainActivity.restartWithBackup(null);
					}
				}).setNegativeButton(MainActivity.appContext.getString(R.string.text_no), null).show();
				return true;
			}
		});
	}
	
	/**
	 * Appended with no explicit order. infaHandlePref removes it again on each resume, so later
	 * lookups of this key can return null.
	 */
	private void setupUnlockPref() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		
		Preference pref = new Preference(getActivity());
		pref.setTitle(MainActivity.appContext.getString(R.string.pref_title_unlock_full_version));
		pref.setKey("pref_key_unlock_full_version");
		preferenceScreen.addPreference(pref);
		
		// With the full version already unlocked, the entry is added but disabled.
		if (MainActivity.fullVersionUnlocked)
			pref.setEnabled(false);
		else {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference prefs) {
					MainActivity.instance.purchaseFullVersion();
					return true;
				}
			});
		}
	}
	
	private void setupReviewPref() {
		final SharedPreferences prefs = MainActivity.prefs;
		// only while the user has not reviewed the app yet
		if (prefs.getLong("pref_key_last_app_reviewed", 0) == 0) { // hasn't reviewed
			long timePrefsShown = prefs.getLong("pref_key_first_settings_showed", 0);
			long now = System.currentTimeMillis();
			// A zero timestamp means settings were never shown: the current time is stored, and
			// later visits measure the 48-hour window from it, 2*24*60*60*1000 = 172,800,000 ms,
			// which fits in an int before being added to the long timestamp.
			if (timePrefsShown == 0) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("pref_key_first_settings_showed", now);
				editor.apply();
			} // if 48 hours have passed since the first settings page was shown
			else if (now > timePrefsShown + 2 * 24 * 60 * 60 * 1000) {
				final Preference pref = new Preference(getActivity());
				pref.setTitle(MainActivity.appContext.getString(R.string.pref_title_leave_a_review));
				getPreferenceScreen();
				
				// the review entry is neither added to the screen nor given this listener
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						String packageName = MainActivity.instance.getPackageName();
						
						try { // try open Google Play
							startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						}
						catch (ActivityNotFoundException error) { // Play not installed: open in browser
							startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
						}
						
						pref.setEnabled(false);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("pref_key_last_app_reviewed", System.currentTimeMillis());
						editor.apply();
						return true;
					}
				};
			}
		}
	}
	
	/**
	 * Reflects an unlocked full version without rebuilding the screen. Each lookup is null-checked
	 * because either entry may be absent.
	 */
	public void onFullVersionUnlocked() {
		Preference pref = findPreference("pref_key_unlock_full_version");
		if (pref != null)
			pref.setEnabled(false);
		
		pref = findPreference("pref_key_play_last_channel_at_startup");
		if (pref != null)
			pref.setEnabled(true);
	}
	
	public void setCallback(PlaylistUpdater callback) {
		this.callback = callback;
	}
	
	/**
	 * Package-private hook that makes onDetach send a full update request, unless no ready
	 * callback is set.
	 */
	void markDataChanged() {
		dataChanged = true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another code or a cancelled pick are ignored, as are results without
		// extras.
		if (requestCode == FILE_PICK_REQUEST && resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			if (extras == null)
				return;
			
			// "chosenDir" holds the picked path for folder and file picks alike.
			String path = (String) extras.get("chosenDir");
			String caller = (String) extras.get("caller");
			
			// Routing tries the preference type first, then the backup and restore keys. A key
			// that matches none of them drops the result.
			Preference caller_pref = findPreference(caller);
			if (caller_pref instanceof EditTextAndButtonPreference) // EditTextPreference with button
				((EditTextAndButtonPreference) caller_pref).getInputField().setText(path);
			else if (caller_pref instanceof EpgPreference)
				((EpgPreference) caller_pref).setUrl(path);
			else if (caller_pref instanceof PlaylistPreference)
				((PlaylistPreference) caller_pref).setUrl(path);
			else if ("pref_key_backup_settings".equals(caller))
				Toast.makeText(MainActivity.appContext, new SettingsBackup().createBackup(path) ? R.string.text_success : R.string.text_failure, Toast.LENGTH_SHORT).show();
			else if ("pref_key_restore_settings".equals(caller))
				MainActivity.instance.restartWithBackup(path);
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// fragment restored without a running main activity: remove it
		if (MainActivity.appContext == null || MainActivity.instance == null || !MainActivity.isRunning) {
			getFragmentManager().beginTransaction().remove(this).commit(); // remove fragment
			return;
		}
		
		dataChanged = logosChanged = restartNeeded = assignModeChanged = layoutChanged = clockChanged = false;
		
		// updatePending is false unless setCallback ran before this point and the callback reports
		// a pending update.
		final boolean updatePending = callback != null && callback.isUpdatePending();
		
		// The XML must be inflated first, because every update method below looks its entry up by
		// key and casts it.
		addPreferences();
		
		updateIptvServerPref(updatePending);
		updateLogosDirPref(updatePending);
		updateUdpxyPref();
		updateLanguagePref();
		updateThemePref();
		updateFontSizePref();
		updateTransparencyPref(false); // do not apply default transparency at startup
		updateInfoBarPositionPref(false); // ditto above
		updateInfoBarTimeoutPref();
		onShowClockChanged(); // also executes updateClockPrefs
		updateDecoderPref();
		updateBufferTypePref();
		updateUserAgentPref();
		updatePlayLastChannelPref();
		updateAfrPref();
		
		if (updatePending)
			disableManagementPrefs();
		
		setupBackupPref();
		setupRestorePref();
		setupResetPref();
		// The unlock entry added here is removed again by infaHandlePref in onResume.
		setupUnlockPref();
		setupReviewPref();
		
		setupPlaylistPrefs(updatePending);
		setupEpgPrefs(updatePending);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Opaque black, with alpha ff, behind the preference list.
		if (view != null)
			view.setBackgroundColor(0xff000000);
		return view;
	}
	
	@Override
	public void onDetach() { // report the collected changes to the callback
		super.onDetach();
		
		// Without a ready callback, all collected flags are dropped.
		if (callback == null || !callback.isReady())
			return;
		
		callback.onSettingsClosed(layoutChanged, clockChanged);
		
		// Only one request is sent: dataChanged takes precedence over assignModeChanged. onSettingsClosed
		// is always sent first, but only when a ready callback is set.
		if (dataChanged)
			callback.requestUpdate(true, false, logosChanged, false);
		else if (assignModeChanged)
			callback.requestPartialReload();
		
		if (restartNeeded)
			callback.showMessage(MainActivity.appContext.getString(R.string.text_info), MainActivity.appContext.getString(R.string.text_need_restart), Toast.LENGTH_LONG, 5000);
	}
	
	@Override
	public void onPause() {
		// The listener is removed before the superclass pause, so changes made while paused never
		// reach onSharedPreferenceChanged.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	public void onResume() {
		super.onResume();
		// Registered after super.onResume, pairing with onPause; infaHandlePref then adjusts the
		// login entries each time the screen returns.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		infaHandlePref();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// A null key names no preference to update.
		if (key == null)
			return;
		
		switch (key) {
			case "pref_key_iptv_data_server":
				EditTextPreference serverPref = (EditTextPreference) findPreference(key);
				// The character class removes every newline, tab and '|' character, then trim
				// drops spaces at the ends, so " host:8080\n" becomes "host:8080"; null text stays
				// null.
				String server = serverPref.getText() != null ? serverPref.getText().replaceAll("[\n|\t]", "").trim() : null;
				// Writing the cleaned text back keeps the stored value equal to the summary.
				serverPref.setText(server);
				serverPref.setSummary((server != null && server.length() > 0) ? server : MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
				dataChanged = true;
				break;
			
			case "pref_key_logos_dir":
				EditTextAndButtonPreference pathPref = (EditTextAndButtonPreference) findPreference(key);
				String path = pathPref.getValue() != null ? pathPref.getValue().replaceAll("[\n|\t]", "").trim() : null;
				pathPref.setValue(path); // set EditText string
				pathPref.setSummary(path); // display EditText string as summary
				// The permission check is called only for its side effect. Its result is ignored,
				// and dataChanged is set either way.
				if (FileDownloader.isLocalPath(path)) // local path given: check storage permission
					MainActivity.instance.hasWriteStoragePermission();
				dataChanged = true;
				break;
			
			case "pref_key_udpxy_server":
				UDPXYPreference udpxyPref = (UDPXYPreference) findPreference(key);
				// udpxy changes only refresh the summary and raise no flag.
				String udpxyServer = udpxyPref.getServer();
				udpxyPref.setSummary(TextUtils.isEmpty(udpxyServer) ? MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : udpxyServer);
				break;
			
			case "pref_key_user_agent":
				EditTextPreference userAgentPref = (EditTextPreference) findPreference(key);
				String userAgent = userAgentPref.getText() != null ? userAgentPref.getText().replaceAll("[\n|\t]", "").trim() : null;
				userAgentPref.setText(userAgent);
				userAgentPref.setSummary(userAgent);
				break;
				
			case "pref_key_transparency":
			case "pref_key_config":
			case "pref_key_language":
			case "pref_key_info_bar_position":
			case "pref_key_font_size":
				ListPreference listPref = (ListPreference) findPreference(key);
				if (listPref != null)
					listPref.setSummary(listPref.getEntry());
				// These keys take effect only after a restart, so besides the summary refresh they
				// set restartNeeded for the notice in onDetach.
				restartNeeded = true;
				break;
				
			case "pref_key_clock_font_size":
			case "pref_key_clock_position":
				// Intentional fall-through: clock keys set clockChanged, then with the timeout key
				// they reset the InfoBar timeout cache, then all five refresh their list summary;
				// decoder and buffer type only get the summary.
				clockChanged = true;
				//no break
			case "pref_key_info_bar_timeout":
				InfoBar.resetTimeoutCache();
				//no break
			case "pref_key_decoder":
			case "pref_key_buffer_type":
				listPref = (ListPreference) findPreference(key);
				if (listPref != null)
					listPref.setSummary(listPref.getEntry());
				break;
				
			case "pref_key_download_supposed_logos":
				dataChanged = true;
				break;
			
			case "pref_key_epgs_assign_mode":
				// The four mode checkboxes exclude each other: checking one unchecks the other
				// three. Unchecking a box that was checked changes its stored value, which arrives
				// here under that box's key. Leaving EPG assign mode sets dataChanged, a full
				// update in onDetach, while the other modes set assignModeChanged for a partial
				// reload.
				CheckBoxPreference cbPref = (CheckBoxPreference) findPreference(key);
				if (cbPref.isChecked()) {
					((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setChecked(false);
					((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setChecked(false);
					((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setChecked(false);
					assignModeChanged = true;
				}
				else
					dataChanged = true;
				break;
			
			case "pref_key_logos_assign_mode":
				cbPref = (CheckBoxPreference) findPreference(key);
				if (cbPref.isChecked()) {
					((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setChecked(false);
					((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setChecked(false);
					((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setChecked(false);
					assignModeChanged = true;
				}
				else
					assignModeChanged = true;
				break;
				
			case "pref_key_groups_management_mode":
				cbPref = (CheckBoxPreference) findPreference(key);
				if (cbPref.isChecked()) {
					((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setChecked(false);
					((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setChecked(false);
					((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setChecked(false);
					assignModeChanged = true;
				}
				else
					assignModeChanged = true;
				break;
				
			case "pref_key_channels_management_mode":
				cbPref = (CheckBoxPreference) findPreference(key);
				if (cbPref.isChecked()) {
					((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setChecked(false);
					((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setChecked(false);
					((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setChecked(false);
					assignModeChanged = true;
				}
				else
					assignModeChanged = true;
				break;
			
			case "pref_key_theme": // reset resources and apply the theme defaults for transparency and info bar position
				ResourceCache.clear();
				// Storing the theme defaults overwrites the user's transparency and info bar
				// position, and each write comes back through this listener under its own key,
				// where it also sets restartNeeded.
				updateTransparencyPref(true);
				updateInfoBarPositionPref(true);
				listPref = (ListPreference) findPreference(key);
				if (listPref != null)
					listPref.setSummary(listPref.getEntry());
				restartNeeded = true;
				break;
			
			case "pref_key_pin":
				PlayerOverlayView.lastPinCheck = 0; // force a new pin check
				break;
			
			case "pref_key_show_clock":
				// The toggle enables or disables the clock entries, and clockChanged reaches the
				// callback through onSettingsClosed.
				updateClockPrefs(((CheckBoxPreference) findPreference(key)).isChecked());
				clockChanged = true;
				break;
			
		// These keys are passed to the callback only through onSettingsClosed.
		case "pref_key_enable_perfect_remote":
		case "pref_key_show_channels_groups_as_folders":
			layoutChanged = true;
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// give the root view the focus
		final View root = getView();
		// getView returns null when no view was created, so focus is requested only on an existing
		// root.
		if (root != null)
			root.requestFocus();
	}
	
} // SettingsFragment

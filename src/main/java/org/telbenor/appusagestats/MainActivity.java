/*
 * Shows, per installed app, how long it was in front or visible and how many bytes it moved over
 * mobile and Wi-Fi. onCreate loads the saved sort mode and duration and schedules the daily
 * worker. onResume checks the usage-access permission and the battery-optimisation exemption
 * before calling updateUsageStats. updateUsageStats builds the list on a background thread, either
 * live over the last 3 or 24 hours or as per-day averages of stored totals, then shows it on the
 * UI thread. The fields statsDuration, currentMode, daysCount, startTime, endTime and
 * isCalculatingStats are shared between that thread, the list callbacks, the options screen and
 * the detail dialog.
 */
package org.telbenor.appusagestats;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
	static final String TAG = "AUS_";
	final String version="1.00";
	private RecyclerView recyclerView;
	private AppUsageAdapter adapter;
	PackageManager pm;
	String manufacturer="";
	/**
	 * Bounds of the last computed window in epoch milliseconds, written by the worker thread and
	 * read by the item click callbacks; startTime stays 0 in history mode.
	 */
	long startTime=0;
	long endTime=0;
	/**
	 * Guards against starting a second computation while one is running; cleared on the UI thread
	 * once the list is shown, or on the early return.
	 */
	boolean isCalculatingStats = false;
	/**
	 * Limits the battery exemption dialog to once per activity instance.
	 */
	boolean hasAskedForDeepSleepExemption = false;
	SharedPreferences prefs;
	/**
	 * Sort and display key: 0 total time, 1 Wi-Fi bytes, 2 mobile bytes; saved under
	 * "currentMode".
	 */
	int currentMode=0;
	/**
	 * 0 means the last 3 hours, 1 the last 24 hours, 2 daily averages of stored history; saved
	 * under "statsDuration".
	 */
	int statsDuration = 0;
	/**
	 * Number of recorded days, read from the preferences and used as the divisor for history
	 * averages.
	 */
	int daysCount = 0;
	/**
	 * Holds the open detail dialog so that its OK handler can dismiss it.
	 */
	AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any layout is set; the insets listener it installs applies to whatever
		// content is set later.
		bypassEdgeToEdge();
		pm = getPackageManager();
		manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		currentMode = prefs.getInt("currentMode", 0);
		statsDuration = prefs.getInt("statsDuration", 0);
		// Asks UsageStatsWorker for its daily job each time the activity is created.
		UsageStatsWorker.scheduleDailyWork(MainActivity.this);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Checked on every resume because the user returns here from the settings screen after
		// granting access.
		if(!hasUsageStatsPermission()){
			Toast.makeText(this, "Missing permission", Toast.LENGTH_LONG).show();
			showStartupScreen();
			return;
		}
		// Without the exemption, isAppPreventedFromSleeping may show its request dialog and the
		// current screen stays as it is.
		if (isAppPreventedFromSleeping()) updateUsageStats();
	}

	public void updateUsageStats(){
		// The startup screen keeps the screen on; the stats let it time out again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The information layout is shown while the list is computed and is replaced by
		// activity_main when it is ready; it is set even when a computation is already running.
		setContentView(R.layout.user_information_layout);
		if(isCalculatingStats)return;
		daysCount = prefs.getInt("daysCount", 0);
		// History mode divides by daysCount, so with no recorded day this run falls back to 3
		// hours; only the field changes, and the saved preference stays 2.
		if(statsDuration==2 && daysCount==0) {
			Toast.makeText(this, "No history: showing last 3 hours", Toast.LENGTH_LONG).show();
			statsDuration=0;
		}
		// The flag is raised before the thread starts, so a second call made in quick succession
		// stops at the check above.
		isCalculatingStats=true;
		new Thread(() -> {
			// 1000 * 3600 * 3 = 10,800,000 ms and 1000 * 3600 * 24 = 86,400,000 ms, both within
			// int range.
			endTime = System.currentTimeMillis();
			startTime = 0l;
			if(statsDuration==0) startTime = endTime - 1000 * 3600 * 3;
			if(statsDuration==1) startTime = endTime - 1000 * 3600 * 24;
			List<UsageEntry> usageList = new ArrayList<>();
			if(statsDuration<2) {
				UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
				NetworkStatsManager nsm = (NetworkStatsManager) getSystemService(NETWORK_STATS_SERVICE);
				Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(startTime, endTime);
				// Clearing the flag before returning lets a later call retry; the information
				// layout stays up.
				if(stats==null) {
					isCalculatingStats=false;
					return;
				}
				// The stats' buckets cover whole days, so only their apps are taken from them; the
				// times within the window come from the apps' events.
				Map<String, long[]> times = getUsageTimes(usm, startTime, endTime);
				// Only apps present in the aggregated stats are listed, so an app with events but
				// no aggregate entry is left out.
				for (UsageStats usageStats : stats.values()) {
					final String packageName = usageStats.getPackageName();
					final String name = getAppLabelFromPackage(packageName);
					final Drawable icon = getAppIconFromPackage(packageName);
					// A uid of -1 means the package could not be looked up, and the app then gets
					// zero bytes.
					int uid = getUidFromPackage(packageName);
					NetworkBytes mobileData, wifiData;
					if (uid > 0) {
						mobileData = getNetworkBytes(nsm, uid, startTime, endTime, ConnectivityManager.TYPE_MOBILE);
						wifiData = getNetworkBytes(nsm, uid, startTime, endTime, ConnectivityManager.TYPE_WIFI);
					} else {
						mobileData = new NetworkBytes();
						wifiData = new NetworkBytes();
					}
					// Apps with no activity events in the window get zero times.
					long[] time = times.containsKey(packageName) ? times.get(packageName) : new long[2];
					long foreground = time[0];
					long total = foreground;
					// From Android Q the visible time serves as the total; before that the total
					// is the foreground time, so background comes out as 0. Example: 20 min in
					// front and 30 min visible give 10 min background.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
						total = time[1];
					long background = Math.max(0, total - foreground);
					// Apps with no time and no bytes are dropped from the list.
					if (total > 0 || mobileData.hasBytes() || wifiData.hasBytes())
						usageList.add(new UsageEntry(name, icon, foreground, background, mobileData.rxBytes, mobileData.txBytes, wifiData.rxBytes, wifiData.txBytes));
				}
			}
			else{
				// Stored totals are turned into per-day averages by integer division: 7,200,000 ms
				// foreground over 4 days becomes 1,800,000 ms (30 min).
				AppDatabase db = AppDatabase.getInstance(this);
				List<HistoricalUsageEntry> dbResultsList = db.usageDao().getAllStoredTotals();
				for(HistoricalUsageEntry entry : dbResultsList){
					final Drawable icon = getAppIconFromPackage(entry.packageName);
					long total = entry.totalForegroundTime + entry.totalBackgroundTime;
					long mobile = entry.totalMobileRx + entry.totalMobileTx;
					long wifi = entry.totalWifiRx + entry.totalWifiTx;
					if (total > 0 || mobile > 0	|| wifi > 0)
						usageList.add(new UsageEntry(entry.appLabel, icon, entry.totalForegroundTime/daysCount, entry.totalBackgroundTime/daysCount, entry.totalMobileRx/daysCount, entry.totalMobileTx/daysCount, entry.totalWifiRx/daysCount, entry.totalWifiTx/daysCount));
				}
			}
			// Each sort is descending on the sum for the chosen mode; any other mode value keeps
			// the query order.
			if(currentMode==0) Collections.sort(usageList, (a, b) -> Long.compare(b.timeInForegroundState + b.timeInBackgroundState, a.timeInForegroundState + a.timeInBackgroundState));
			if(currentMode==1) Collections.sort(usageList, (a, b) -> Long.compare(b.wifiRxBytes + b.wifiTxBytes, a.wifiRxBytes + a.wifiTxBytes));
			if(currentMode==2) Collections.sort(usageList, (a, b) -> Long.compare(b.mobileRxBytes + b.mobileTxBytes, a.mobileRxBytes + a.mobileTxBytes));
			// Views are built on the UI thread; usageList is captured and later re-sorted in place
			// by onDataClick.
			runOnUiThread(()->{
				setContentView(R.layout.activity_main);
				recyclerView = findViewById(R.id.recycler_view);
				recyclerView.setLayoutManager(new LinearLayoutManager(this));
				adapter = new AppUsageAdapter(new AppUsageAdapter.OnItemClickListener(){
					@Override
					public void onIconClick(UsageEntry usage) {
						// endTime minus startTime is the window length; in history mode the dialog
						// shows the day count instead.
						showUsageDetailDialog(usage, endTime - startTime);}
					@Override
					public void onNameClick(UsageEntry usage) {
						showUsageDetailDialog(usage, endTime - startTime);
					}
					@Override
					public void onItemLongClick(UsageEntry usage) {
						showOptionsView();
					}
					@Override
					public void onDataClick(UsageEntry usage) {
						// Cycles the mode 0 → 1 → 2 → 0, re-sorts the same list, hands it to the
						// adapter again and saves the new mode.
						currentMode++;
						if(currentMode>2) currentMode=0;
						if(currentMode==0) {
							Collections.sort(usageList, (a, b) -> Long.compare(b.timeInForegroundState + b.timeInBackgroundState, a.timeInForegroundState + a.timeInBackgroundState));
							Toast.makeText(MainActivity.this, "Usage time", Toast.LENGTH_LONG).show();
						}
						if(currentMode==1) {
							Collections.sort(usageList, (a, b) -> Long.compare(b.wifiRxBytes + b.wifiTxBytes, a.wifiRxBytes + a.wifiTxBytes));
							Toast.makeText(MainActivity.this, "Wifi bytes", Toast.LENGTH_LONG).show();
						}
						if(currentMode==2) {
							Collections.sort(usageList, (a, b) -> Long.compare(b.mobileRxBytes + b.mobileTxBytes, a.mobileRxBytes + a.mobileTxBytes));
							Toast.makeText(MainActivity.this, "Mobile bytes", Toast.LENGTH_LONG).show();
						}
						adapter.setDisplayMode(currentMode);
						adapter.setItems(usageList);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("currentMode",currentMode);
						editor.commit();
					}
				});
				recyclerView.setAdapter(adapter);
				adapter.setDisplayMode(currentMode);
				adapter.setItems(usageList);
				// Cleared only after the adapter has the list, so a new computation cannot start
				// while the old result is still being shown.
				isCalculatingStats=false;
			});
		}).start();
	}

	/**
	 * Sums received and sent bytes over every bucket for one uid, network type and time window;
	 * the subscriber id is passed as null. If a step throws, the totals gathered up to that point
	 * are returned, which are zeros when the query itself fails.
	 */
	static NetworkBytes getNetworkBytes(NetworkStatsManager nsm, int uid, long start, long end, int networkType) {
		NetworkBytes bytes = new NetworkBytes();
		try {
			NetworkStats networkStats = nsm.queryDetailsForUid(networkType, null, start, end, uid);
			// One Bucket object is reused and refilled by each getNextBucket call.
			NetworkStats.Bucket bucket = new NetworkStats.Bucket();
			while (networkStats.hasNextBucket()) {
				networkStats.getNextBucket(bucket);
				bytes.rxBytes += bucket.getRxBytes();
				bytes.txBytes += bucket.getTxBytes();
			}
			networkStats.close();
		} catch (Exception e) {}
		return bytes;
	}

	/**
	 * Foreground and visible time of each package within [start, end], from its activities' events:
	 * in front from resume to pause, visible from resume to stop. An activity already in front or
	 * visible when the window begins counts from its start, one still so at its end up to the end.
	 */
	static Map<String, long[]> getUsageTimes(UsageStatsManager usm, long start, long end) {
		// resumed and visible are keyed by "package/class", so each activity has its own start
		// time, and a package's activities add up into one long[2] of {foreground, visible}.
		Map<String, long[]> times = new HashMap<>();
		Map<String, Long> resumed = new HashMap<>(), visible = new HashMap<>();
		UsageEvents events = usm.queryEvents(start, end);
		UsageEvents.Event event = new UsageEvents.Event();
		while (events.hasNextEvent()) {
			events.getNextEvent(event);
			String activity = event.getPackageName() + "/" + event.getClassName();
			// Every package with any event gets an entry, even when both of its times stay 0.
			if (!times.containsKey(event.getPackageName())) times.put(event.getPackageName(), new long[2]);
			long[] time = times.get(event.getPackageName());
			if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
				resumed.put(activity, event.getTimeStamp());
				// A repeat resume without a stop in between keeps the earlier visible start.
				if (!visible.containsKey(activity)) visible.put(activity, event.getTimeStamp());
			} else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED) {
				Long since = resumed.remove(activity);
				// A pause with no resume seen means the activity was already in front when the
				// window began. It is counted from start, and its visible start is set too so that
				// the stop that follows counts from start. Example: window starts 10:00 and the
				// pause comes at 10:05, giving 300,000 ms.
				if (since == null) {
					since = start;
					visible.put(activity, start);
				}
				time[0] += event.getTimeStamp() - since;
			} else if (event.getEventType() == UsageEvents.Event.ACTIVITY_STOPPED) {
				Long since = visible.remove(activity);
				// A stop with no visible start counts from the window start.
				time[1] += event.getTimeStamp() - (since == null ? start : since);
			}
		}
		// Intervals still open are closed at end; the part before "/" is the package. Example:
		// resumed at end − 60,000 adds 60,000 ms.
		for (String activity : resumed.keySet()) times.get(activity.split("/")[0])[0] += end - resumed.get(activity);
		for (String activity : visible.keySet()) times.get(activity.split("/")[0])[1] += end - visible.get(activity);
		return times;
	}

	/**
	 * Returns -1 on any lookup failure; the caller asks for bytes only when the uid is positive.
	 */
	private int getUidFromPackage(String packageName) {
		try {
			return getPackageManager().getPackageInfo(packageName, 0).applicationInfo.uid;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Deletes all stored history on a background thread and sets both daysCount and statsDuration
	 * back to 0, in the field and the preferences; commit runs on that thread, and the toast goes
	 * through the UI thread.
	 */
	void clearUsageStats(){
		new Thread(()->{
			AppDatabase db = AppDatabase.getInstance(this);
			db.usageDao().deleteAll(); // Clears all history
			statsDuration = 0;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("daysCount",0);
			editor.putInt("statsDuration",0);
			editor.commit();
			runOnUiThread(()->Toast.makeText(this, "Statistics reset", Toast.LENGTH_SHORT).show());
		}).start();
	}

	/**
	 * Builds the detail text with only the non-zero values. Hours are not wrapped at 24, so
	 * 90,061,000 ms shows as "25:01:01". In history mode the duration line shows the day count,
	 * not totalStatsTime.
	 */
	private void showUsageDetailDialog(UsageEntry usage, long totalStatsTime){
		StringBuilder sb = new StringBuilder();
		if(usage.timeInForegroundState>0) sb.append("\nforeground time: ").append(String.format("%02d:%02d:%02d", usage.timeInForegroundState/ (1000*3600), (usage.timeInForegroundState/(1000*60))%60, (usage.timeInForegroundState/1000)%60));
		if(usage.timeInBackgroundState>0) sb.append("\nbackground (visible) time: ").append(String.format("%02d:%02d:%02d", usage.timeInBackgroundState/ (1000*3600), (usage.timeInBackgroundState/(1000*60))%60, (usage.timeInBackgroundState/1000)%60));
		sb.append("\n");
		if(usage.mobileRxBytes>0) sb.append("\nmobile bytes received: ").append(String.format("%,d", usage.mobileRxBytes));
		if(usage.mobileTxBytes>0) sb.append("\nmobile bytes sent: ").append(String.format("%,d", usage.mobileTxBytes));
		if(usage.mobileRxBytes > 0 || usage.mobileTxBytes > 0) sb.append("\n");
		if(usage.wifiRxBytes>0) sb.append("\nwifi bytes received: ").append(String.format("%,d", usage.wifiRxBytes));
		if(usage.wifiTxBytes>0) sb.append("\nwifi bytes sent: ").append(String.format("%,d", usage.wifiTxBytes));
		sb.append("\n\nStats duration: ");
		if(statsDuration==2) sb.append("average of ").append(daysCount).append(" days");
		else sb.append(timeConverter(totalStatsTime));
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.CustomAlertDialog);
		builder.setTitle(usage.name)
				.setMessage(sb.toString())
				.setPositiveButton("OK", (dialog, id) -> {if(alertDialog!=null)alertDialog.dismiss();
				});
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Falls back to "Unknown app" when the package is not installed.
	 */
	public String getAppLabelFromPackage(String packageName) {
		try {
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			return pm.getApplicationLabel(ai).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "Unknown app";
		}
	}

	/**
	 * Falls back to the platform's default app icon when the package is not installed.
	 */
	public Drawable getAppIconFromPackage(String packageName) {
		try {
			return pm.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return getDrawable(android.R.drawable.sym_def_app_icon);
		}
	}

	/**
	 * Formats milliseconds as hh:mm:ss, for example 10,800,000 → "03:00:00".
	 */
	static String timeConverter(long timeMilliseconds){
		return String.format("%02d:%02d:%02d", timeMilliseconds/ (1000*3600), (timeMilliseconds/(1000*60))%60, (timeMilliseconds/1000)%60);
	}

	public boolean hasUsageStatsPermission() {
		AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
		int mode;
		// From Q the check uses unsafeCheckOpNoThrow, because checkOpNoThrow is deprecated there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
		}
		else{
			mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
		}
		// Only MODE_ALLOWED counts as granted; any other mode, such as the default mode, is
		// treated as missing.
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	/**
	 * Returns true only when the package is exempt from battery optimisation. Otherwise it shows
	 * the request dialog the first time it is called on this instance and returns false, so stats
	 * stay unloaded until the exemption is granted.
	 */
	boolean isAppPreventedFromSleeping(){
		PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		String packageName = "org.telbenor.appusagestats";
		if(powerManager.isIgnoringBatteryOptimizations(packageName)) return true;
		if(!hasAskedForDeepSleepExemption) {
			hasAskedForDeepSleepExemption=true;
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("App needs permission not to deep sleep");
			builder.setMessage("\nAs part of its core functionality, this app runs a overnight job to update app usage stats. It mustn't be automatically added to the deep sleep list by the Android OS. Tap 'OK' to continue.\n");
			builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);intent.setData(Uri.parse("package:org.telbenor.appusagestats"));
				startActivity(intent);
			}}
			);
			AlertDialog dialogBox = builder.create();
			dialogBox.show();
			// In night mode the OK text is made green; getButton returns the button only after
			// show has been called.
			int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			if (currentNightMode == Configuration.UI_MODE_NIGHT_YES){
				Button positiveButton = dialogBox.getButton(DialogInterface.BUTTON_POSITIVE); positiveButton.setTextColor(Color.GREEN);
			}
		}
		return false;
	}

	/**
	 * Shows one switch per duration and checks the one that matches statsDuration before any
	 * listener is attached, so that initial state writes nothing. Turning a switch on unchecks the
	 * other two, whose listeners then get false and do nothing, then saves the new value through
	 * the shared editor. Turning the checked switch off leaves statsDuration unchanged.
	 */
	void showOptionsView(){
		setContentView(R.layout.options_layout);
		SharedPreferences.Editor editor = prefs.edit();
		Switch aggregatedSwitch = findViewById(R.id.aggregatedSwitch);
		Switch threeHoursSwitch = findViewById(R.id.threeHoursSwitch);
		Switch twentyFourHoursSwitch = findViewById(R.id.twentyFourHoursSwitch);
		if(statsDuration==0){
			threeHoursSwitch.setChecked(true);
			twentyFourHoursSwitch.setChecked(false);
			aggregatedSwitch.setChecked(false);
		}
		if(statsDuration==1){
			threeHoursSwitch.setChecked(false);
			twentyFourHoursSwitch.setChecked(true);
			aggregatedSwitch.setChecked(false);
		}
		if(statsDuration==2){
			threeHoursSwitch.setChecked(false);
			twentyFourHoursSwitch.setChecked(false);
			aggregatedSwitch.setChecked(true);
		}
		threeHoursSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					twentyFourHoursSwitch.setChecked(false);
					aggregatedSwitch.setChecked(false);
					statsDuration = 0;
					editor.putInt("statsDuration",statsDuration);
					editor.commit();
				}
			}
		});
		twentyFourHoursSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					threeHoursSwitch.setChecked(false);
					aggregatedSwitch.setChecked(false);
					statsDuration = 1;
					editor.putInt("statsDuration",statsDuration);
					editor.commit();
				}
			}
		});
		aggregatedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					threeHoursSwitch.setChecked(false);
					twentyFourHoursSwitch.setChecked(false);
					statsDuration = 2;
					editor.putInt("statsDuration",statsDuration);
					editor.commit();
				}
			}
		});
		Button resetButton = findViewById(R.id.resetButton);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearUsageStats();
			}
		});

		Button okButton = findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Rebuilds the list with the duration just chosen.
				updateUsageStats();
			}
		});

	}

	/**
	 * Keeps the screen on while the instructions are shown; updateUsageStats clears the flag
	 * again. The text view is appended to after a fresh layout has been set, so the text appears
	 * once.
	 */
	void showStartupScreen(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); setContentView(R.layout.startup_screen_layout);
		TextView textViewStartup = findViewById(R.id.startupScreenTextView);
		textViewStartup.append(HtmlCompat.fromHtml("<b>Please Read</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
		textViewStartup.append("\n");
		textViewStartup.append("\nThis app needs permission to access package usage stats. Tap the OK button below to go the relevant Android settings menu. Tap the permission, and you'll see a system message to say that the permission is restricted. Go to Settings > Apps > App Usage Stats, tap the menu (three dots, top right) and allow restricted settings. Then come back to this app and grant the permission.\n");
		textViewStartup.append("\nIf installing on a WearOS watch, permission needs to be granted using Wear Installer 2.\n");
		textViewStartup.append("\n");
		textViewStartup.append(HtmlCompat.fromHtml("<b>Check the videos</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
		textViewStartup.append("\n");
		textViewStartup.append("\nYou can see videos showing how to install and use this app by selecting from the main menu or from the Example Apps Downloads webpage.\n");

		textViewStartup.append("\n");
		Button okButton = findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If access is already granted, goes straight to the stats and skips the battery
				// check; otherwise opens the usage access settings, and onResume checks again on
				// return.
				if(hasUsageStatsPermission()){
					Toast.makeText(MainActivity.this, "Permission already granted on this device", Toast.LENGTH_LONG).show();
					updateUsageStats();
					return;
				}
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.setup) { showStartupScreen();	return true;}
		if (id == R.id.options) { showOptionsView();	return true;}
		if (id == R.id.video_install) {Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/HePt9IAgM0Q"));startActivity(intent); return true;}
		if (id == R.id.video_use) {Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/Z_mxQ03252I"));startActivity(intent); return true;}
		if (id == R.id.about) {Toast.makeText(this, "App Usage Stats version " + version + "\n(c) Sam Sample & Example Apps 2026" + "\ncontact@exampleapps.example", Toast.LENGTH_LONG).show();}
		// Reports every item as handled, including ones not matched above.
		return true;
	}

	/**
	 * From API 35 edge-to-edge display is enforced, so this pads the content by the system-bar and
	 * cutout insets and adds coloured views behind the status and navigation bars. Returning
	 * CONSUMED stops the insets from reaching child views.
	 */
	private void bypassEdgeToEdge() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			View statusBarBackground = new View(getApplicationContext());
			FrameLayout.LayoutParams statusBarBackgroundParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, insets.top);
			statusBarBackgroundParams.gravity = Gravity.TOP;
			statusBarBackground.setLayoutParams(statusBarBackgroundParams);
			statusBarBackground.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
			ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
			rootView.addView(statusBarBackground, 0);
			View navigationBarBackground = new View(getApplicationContext());
			FrameLayout.LayoutParams navigationBarBackgroundParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, insets.bottom);
			navigationBarBackgroundParams.gravity = Gravity.BOTTOM;
			navigationBarBackground.setLayoutParams(navigationBarBackgroundParams);
			navigationBarBackground.setBackgroundColor(getResources().getColor(R.color.black));
			rootView.addView(navigationBarBackground);
			v.setPadding(insets.left, insets.top,insets.right,insets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
	}

}

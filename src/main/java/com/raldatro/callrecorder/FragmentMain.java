/*
 * Shows the recorded calls as a paged, searchable list and runs the first-launch setup.
 * prepareListView fills five static collections from DataBaseAdapter: an id list in display order,
 * plus SparseArrays of name, phone, formatted time and type keyed by record id. updateListView
 * appends rows after lastRecordId when the scroll listener nears the end. Static flags (loading,
 * updateListview, scrollBlockOnce) and delayed runnables keep the scroll listener, search
 * callbacks and scroll restores from running over each other. Play, share and delete all rebuild
 * each record's file path from C.folder, the phone without '+' and the id.
 */
package com.raldatro.callrecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.raldatro.callrecorder.db.DataBaseAdapter;
import com.welvera.callvoicerecorder.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FragmentMain extends Fragment {

	/** Receiver for list refresh broadcasts */
	IntentFilter filter = new IntentFilter();
	/**
	 * Only runs while the fragment is resumed, because it is registered in onResume and
	 * unregistered in onPause. It matches the "Async" action added to filter in onCreateView, and
	 * it rebuilds the whole list only when the int extra "refresh" is 1.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// reload the list when a refresh is requested
			if (intent.getExtras().getInt("refresh") == 1) {

				prepareListView();
			}
		}
	};

	// variable creation
	public static final String EXT = "3gpp";
	/**
	 * Only recordSupport assigns this recorder, which it creates for a one-off test recording and
	 * then releases.
	 */
	public static MediaRecorder recorder;
	/**
	 * Record ids in the order they appear in the list; a list position indexes this list to get
	 * the id that keys the four SparseArrays below.
	 */
	public static ArrayList<Integer> recordsArr = new ArrayList<Integer>();
	public static SparseArray<String> recordsName = new SparseArray<String>();
	public static SparseArray<String> recordsPhone = new SparseArray<String>();
	public static SparseArray<String> recordsTime = new SparseArray<String>();
	public static SparseArray<Integer> recordsType = new SparseArray<Integer>();

	/**
	 * Search filters passed to GetLastRecords; the query listener sets both to the same text, and
	 * collapsing the search view resets both to empty.
	 */
	private static String searchName = "";
	private static String searchPhone = "";

	public static NotificationManager mNotificationManager = null;

	public static boolean ContactExists = false;
	public static boolean updateListview = false;
	/**
	 * While true, typing in the search view does not reload the list; it is set in onCreateView
	 * and onResume and cleared by the 300 ms runnable in prepareListView or by a successful scroll
	 * post in updateListView.
	 */
	public static boolean loading = true;
	public static boolean scrollDown = true;
	/**
	 * When true, updateListView skips posting its scroll restore, so the search handlers' own
	 * delayed jump to the top is not overridden.
	 */
	public static boolean scrollBlockOnce = false;
	public static boolean firstID = true;

	Context context;
	DataBaseAdapter db;

	// listview variables
	ListView listView;
	ItemAdapter adapter;
	/**
	 * Paging key: the id of the last row read so far, which updateListView passes to
	 * GetLastRecords so that each call continues after it.
	 */
	public static Integer lastRecordId = 0;
	public static Integer MsgLasInsId = 0;
	
	
	/**
	 * First visible position seen by the scroll listener; setScroll restores it after a full
	 * reload, and search resets it to 0.
	 */
	private static Integer scrollPrev = 0;
	/**
	 * Position of the row chosen for deletion, kept so the confirm dialog's listener can read it
	 * later.
	 */
	private static Integer delPosition = 0;
	private InterstitialAd fullScreenAd;
	private AdRequest fullScreenRequest;
	SharedPreferences prefs;
	
	
	public AdView adView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.activity_main, container, false);
		// set layout
	
		adView = (AdView) v.findViewById(R.id.adView);
		// An ad request with no extra targeting is loaded into the banner on every view creation.
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		
        adView.setVisibility(View.VISIBLE);
        adView.setEnabled(true);
		
		adView.loadAd(adRequestBuilder.build());

		// get context
		context = getActivity().getApplicationContext();
        // Uses the application context rather than the activity, so the adapter does not hold a
        // reference to a destroyed activity.
        if (db == null) db=new DataBaseAdapter(getActivity().getApplicationContext());

        /** Add listener for listview updates */
        filter.addAction("Async");

	/** block listview resfresh */
	loading = true;

		
		
		// A missing "switch" key marks the first run, because that key is only written once the
		// legal notice is accepted.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		
	/** First time */
	if (!prefs.contains("switch")) {





            /** Store expiration time */

            db=new DataBaseAdapter(context);
            // Until the user accepts the notice, every creation of the view takes this branch
            // again and overwrites setting 1 with a fresh timestamp: the current epoch seconds
            // plus a fixed offset.
            db.open();
            db.saveSetting(1,String.valueOf(System.currentTimeMillis()/1000 + 31622400));
            db.close();





        // The notice dialog writes "switch" only on agree, so this branch stops running after the
        // user accepts.
        firstTime();

	} else {
					
				/** Show tips once */
				if(!prefs.contains("tips")){

					// The tips dialog is built from three padded TextViews stacked in a vertical
					// LinearLayout, the same layout the legal notice uses.
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity().getWindow().getContext());
					alert.setTitle(R.string.tip0);

					TextView inputg = new TextView(getActivity());
					inputg.setText(getResources().getString(R.string.tip1));
					inputg.setTextSize(16);
					inputg.setPadding(30, 10, 10, 10);

					TextView inputh = new TextView(getActivity());
					inputh.setText(getResources().getString(R.string.tip2));
					inputh.setTextSize(16);
					inputh.setPadding(30, 10, 10, 10);

					TextView inputf = new TextView(getActivity());
					inputf.setText(getResources().getString(R.string.tip3));
					inputf.setTextSize(16);
					inputf.setPadding(30, 10, 10, 10);
									
							              
					LinearLayout layout = new LinearLayout(getActivity());
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.addView(inputg);
					layout.addView(inputh);
					layout.addView(inputf);
									
					alert.setView(layout);
									
					// initiate confirm button and event listener
					alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {                        
							
							// Make changes
							SharedPreferences.Editor editor = prefs.edit();
							// This write is repeated when the user presses OK, but the write after
							// show() already marks the tips as seen.
							editor.putBoolean("tips", true);
							editor.commit(); 
								
						}
					});
							
					alert.show();

					// Committed as soon as the dialog is shown, so the tips appear only once even
					// if the dialog is dismissed without OK.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("tips", true);
					editor.commit(); 
				}
				
				
			
	
	}

	


	// get listview object
	listView = (ListView) v.findViewById(R.id.listView);

	// The switch shows the stored "switch" preference, which defaults to on when the key is
	// missing.
	Switch mySwitch = (Switch) v.findViewById(R.id.switch2);
	mySwitch.setChecked(true);
	if (prefs.getBoolean("switch", true)) {
		mySwitch.setChecked(true);
	}
	else{
		mySwitch.setChecked(false);
	}

	// A click calls onToggleClicked, which stores the new checked state under the "switch"
	// preference.
	mySwitch.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onToggleClicked(v);
		}
	});
	
	return v;

	}

	@Override
	public void onResume() {

		super.onResume();

        // Each resume re-registers the refresh receiver, cancels all notifications if a manager
        // was set, and rebuilds the list from the first record.
        adView.resume();

		/** Listen for list refresh broadcasts */
        getActivity().registerReceiver(receiver, filter);

		/** block listview resfresh */
		loading = true;

		/** remove system notification */
		if (mNotificationManager != null) mNotificationManager.cancelAll();

		// retrieve last records from the database
		prepareListView();

	}

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // that exception is caught and logged so pausing continues.
        try {
            adView.pause();
            getActivity().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adView.destroy();
    }

	/**
	 * Shows the legal notice that gates first use. Agree stores the default preferences and runs
	 * the recording test, Close finishes the activity, and cancelling (back or outside tap)
	 * reopens the same notice, so the dialog can only end with one of the two buttons.
	 */
	@SuppressLint("NewApi")
	public void firstTime() {
		// initiate new alert box
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity().getWindow().getContext());
		alert.setTitle(R.string.legalnotice);
		
		TextView inputg = new TextView(getActivity());
		inputg.setText(getResources().getString(R.string.agreetxt0));
		inputg.setTextSize(18);
		inputg.setPadding(10, 10, 0, 10);
		
		TextView inputh = new TextView(getActivity());
        inputh.setMovementMethod(LinkMovementMethod.getInstance());
        inputh.setTextSize(14);
        inputh.setLinksClickable(true);
        inputh.setClickable(true);
        inputh.setPadding(30, 10, 10, 10);

		// initialize string type
		SpannableString ss;
		int ls, le;

		// initialize content
		ss = new SpannableString(getResources().getString(R.string.agreetxt1));
        // The span covers the agreetxt3-length characters just before the final character. For
        // example, agreetxt1 of length 50 and agreetxt3 of length 10 give ls 39 and le 49, so
        // indexes 39 to 48 become bold and link to the set12 string.
        ls = getResources().getString(R.string.agreetxt1).length()-1 - getResources().getString(R.string.agreetxt3).length();
        le = getResources().getString(R.string.agreetxt1).length()-1;

        ss.setSpan(new StyleSpan(Typeface.BOLD), ls, le, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new URLSpan(getResources().getString(R.string.set12)), ls, le, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        inputh.setText(ss);
        inputh.setMovementMethod(LinkMovementMethod.getInstance());
	
		TextView inputf = new TextView(getActivity());
		inputf.setText(getResources().getString(R.string.agreetxt2));
		inputf.setTextSize(14);
		inputf.setPadding(30, 10, 10, 10);
				
		
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(inputg);
		layout.addView(inputh);
		layout.addView(inputf);
		
		alert.setView(layout);
		
		// initiate save button and event listener
		alert.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {                        
				
				// Make changes
				SharedPreferences.Editor editor = prefs.edit();
				// These values are stored in seconds: "expiration" is now plus a fixed offset, and
				// "timeCheck" is cast to int seconds.
				editor.putBoolean("pref1", true);
				editor.putString("pref2", "2592000");
				editor.putLong("expiration", System.currentTimeMillis()/1000 + 31622400);
				// Time of CallService's next hourly purge check, in int seconds.
				editor.putInt("timeCheck", (int) (System.currentTimeMillis()/1000) + 3600);
				editor.putBoolean("switch", true);
				editor.commit(); 

				// test default audio recording parameters
				recordSupport();

			}
		});         
		
		// initiate exit button and event listener
		alert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {                        
					

				// Declining the notice closes the host activity; no preferences are written, so
				// the notice appears again on the next launch.
				getActivity().finish();
					
			}
		});         

		// Calls firstTime again, which builds and shows a new dialog.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				// show the notice again until the user decides
				firstTime();
				

			}

			
		});


		alert.show();	
		}

	// prepare the listview
	private void prepareListView() {

		// This path always starts from record 0, so it clears every collection before filling
		// them. This clearing keeps a reload from duplicating rows when the receiver, onResume or
		// delete calls it.
		db.open();
		Cursor c = db.GetLastRecords(0, searchName, searchPhone);
		recordsArr.clear();
		recordsName.clear();
		recordsPhone.clear();
		recordsType.clear();
		recordsTime.clear();
		firstID = true;

        while (c.moveToNext()) {

			int id = c.getInt(c.getColumnIndexOrThrow("_id"));
			String phone = c.getString(c.getColumnIndexOrThrow("phone"));

			recordsArr.add(id);
			recordsPhone.put(id, phone);

			String name = c.getString(c.getColumnIndexOrThrow("name"));
			// An empty name column falls back to the phone number, so every row has a display
			// label.
			recordsName.put(id, name.length() == 0 ? phone : name);
			recordsType.put(id, c.getInt(c.getColumnIndexOrThrow("data1")));

			
			// The "time" column is read as int epoch seconds and widened to milliseconds for Date.
			// For example, 1000 seconds becomes 1,000,000 ms.
			long dv = Long.valueOf(c.getInt(c.getColumnIndexOrThrow("time"))) * 1000L;
		    Date df = new Date(dv);
		    
		    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
		    DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
		    
			// The text is the medium date, two spaces, then the time in the device's locale and
			// 12/24-hour setting.
			recordsTime.put(id, dateFormat.format(df) + "  " + timeFormat.format(df));

			// After the loop this holds the id of the last row read, which is where updateListView
			// continues.
			lastRecordId = id;
		}
		
		c.close();
		db.close();

		// initiate adapter for the listview
		adapter = new ItemAdapter(context, R.layout.call_row, recordsArr);

		// Assign array adapter to listview
		listView.setAdapter(adapter);

		// Add event listener for listview
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The click position indexes recordsArr, so it matches the adapter's order.
				playRecord(position);
			}
		});
		
		// Loading more only happens while updateListview is true, which stops onScroll events
		// caused by setAdapter or by setSelection in setScroll from starting a page load.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
		
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
	
			if(updateListview){
					
					/** Load more items when the end of the list is near */
					if(visibleItemCount + firstVisibleItem + 2 > totalItemCount){
                        // Fires when fewer than two rows remain past the visible window. For
                        // example, first 10, visible 8 and total 19 gives 20 > 19, so the next
                        // page is loaded.
                        updateListView(false);
					}
					
					scrollPrev = firstVisibleItem;
					
					
					 // scrollDown is true only when the last row is in view. For example, 10 + 8 =
					 // 18 is not >= 19, so it stays false.
					 if(visibleItemCount+ (firstVisibleItem) >= totalItemCount ){
						 scrollDown = true;
					 }
					 else scrollDown = false;
					 
				} 
			
			}
		});
		

		// After 300 ms, paging and search reloads are re-enabled; this is later than setScroll's
		// 50 ms restore, so the restored position settles first.
		listView.postDelayed(new Runnable() {
			
			
			@Override
			public void run() {
				updateListview = true;
				loading = false;				
			}
			
		},300);
		
		
		// Called after the listeners are set so the list returns to the previously seen position
		// once the new adapter has laid out.
		setScroll();
		// enable the long click context menu
		registerForContextMenu(listView);
		
	}

	/**
	 * Stops paging immediately, then 50 ms later scrolls back to scrollPrev and allows paging
	 * again.
	 */
	private void setScroll(){
		
		updateListview = false;
		listView.postDelayed(new Runnable() {
			
			
			@Override
			public void run() {
				listView.setSelectionFromTop(scrollPrev, 0);
				updateListview = true;
			}
			
		},50);
	}
	
	
	/**
	 * Appends the rows after lastRecordId to the shared collections, or rebuilds them when clear
	 * is true and the caller has reset lastRecordId to 0. The adapter is not notified here, so
	 * callers that clear must call notifyDataSetChanged.
	 */
	private void updateListView(Boolean clear){
		
		if(clear) {
            recordsArr.clear();
            recordsName.clear();
			recordsPhone.clear();
			recordsType.clear();
			recordsTime.clear();
		}
		int firstVisiblePosition = 0;
	    View firstChild = null;
        int scrollToIndex = 0, topOffset = 0;

		db.open();
        // lastRecordId holds the id of the last row read so far. Passing 0, as prepareListView does
        // and as search and collapse force, queries from the start.
        Cursor c = db.GetLastRecords(lastRecordId, searchName, searchPhone);
		// Stays false on an empty page, so loading is left as it was and no scroll is posted.
		Boolean rowsRead = false;

		while (c.moveToNext()) {

			int id = c.getInt(c.getColumnIndexOrThrow("_id"));
			String phone = c.getString(c.getColumnIndexOrThrow("phone"));

			recordsArr.add(id);
			recordsPhone.put(id, phone);
			String name = c.getString(c.getColumnIndexOrThrow("name"));
			recordsName.put(id, name.length() == 0 ? phone : name);
			recordsType.put(id, c.getInt(c.getColumnIndexOrThrow("data1")));

			long dv = Long.valueOf(c.getInt(c.getColumnIndexOrThrow("time"))) * 1000L;
			Date df = new Date(dv);

			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
			DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());

			recordsTime.put(id, dateFormat.format(df) + "  " + timeFormat.format(df));

			rowsRead = true;
			
			lastRecordId = id;
	        
	        // Only the values from the final iteration are used; they record the first visible row
	        // and its pixel offset before the adapter grows.
	        firstVisiblePosition = listView.getFirstVisiblePosition();
            scrollToIndex = firstVisiblePosition;
            topOffset = 0;

            firstChild = listView.getChildAt(0);

            if (firstChild != null) {
                topOffset = firstChild.getTop();
            }
			
		}
		
		c.close();

		if (rowsRead) {
			
		// Rows are appended at the end, so the first visible row and its pixel offset are kept.
		final int finalTopOffset = topOffset;
		final int finalScrollToIndex = scrollToIndex;
		
		
			// The search handlers set scrollBlockOnce so this restore does not fight their own
			// jump to the top.
			if (!scrollBlockOnce){

				listView.post(new Runnable() {

                    @Override
                    public void run() {
                        // IllegalStateException from setSelectionFromTop is ignored, and in that
                        // case loading stays as it was.
                        try {
                            listView.setSelectionFromTop(finalScrollToIndex, finalTopOffset);
                            loading = false;
                        } catch (IllegalStateException e) {
                        }
						
					}
				});
			}
		
		} 
		
		db.close();
				
	}

	/**
	 * Opens the recording in an outside app that handles audio/3gpp. Any exception, including
	 * ActivityNotFoundException when no app can play it, is silently dropped.
	 */
	private void playRecordExternal(Integer position) {

		// The path is external storage, "/", C.folder, then the phone with '+' removed, "_", the
		// id and ".3gpp". For example, phone "+123" and id 7 end in "123_7.3gpp".
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + C.folder + recordsPhone.get(recordsArr.get(position)).replaceAll("\\+", "") + "_" + String.valueOf(recordsArr.get(position)) + "."
				+ EXT;
		try {

			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			File file = new File(path);
			myIntent.setDataAndType(Uri.fromFile(file), "audio/" + EXT);
			startActivity(myIntent);

		} catch (Exception ex) {

		}
	}

	/**
	 * Saves the selected record's position, path, name, phone and time to shared preferences, then
	 * starts AudioPlayer with the path as an intent extra.
	 */
	private void playRecord(Integer position) {

		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + C.folder + recordsPhone.get(recordsArr.get(position)).replaceAll("\\+", "") + "_" + String.valueOf(recordsArr.get(position)) + "." + EXT;
		String name = recordsName.get(recordsArr.get(position));
		String phone = recordsPhone.get(recordsArr.get(position));
		String time = recordsTime.get(recordsArr.get(position));
		
		// commit() writes synchronously, so the values are on disk before AudioPlayer starts.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("position", position);
		editor.putString("path", path);
		editor.putString("name", name);
		editor.putString("phone", phone);
		editor.putString("time", time);
		editor.commit();
				
		Intent i = new Intent(context, AudioPlayer.class);
		i.putExtra("path", path);
		startActivity(i);
	}

	// test recording method
	private void recordSupport() {

		// Records briefly from the voice-call source into a test file to check whether the device
		// allows call recording; if prepare or start fails, the uninstall warning is shown.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				try {

					File CheckDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + C.folder);
					// mkdir creates only the last path level, so the parent directories must
					// already exist.
					if (!CheckDirectory.exists()) {
						CheckDirectory.mkdir();
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// set media recorder parameters
				recorder = new MediaRecorder();
				// The source, format, encoder and output file must be set in this order before
				// prepare(), or MediaRecorder throws IllegalStateException.
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

				recorder.setOutputFile(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/" + C.folder + "test." + EXT);


				// Each stage logs under its own tag and number. A failed prepare or start shows
				// handleFail; stop is still attempted.
				try {

					// Catches are ordered from most specific to Throwable's Error branch; each
					// logs a distinct number before showing the same warning.
					recorder.prepare();
					recorder.start();

				} catch (IllegalStateException e) {
					Log.e("Start error", "1");
					e.printStackTrace();
					handleFail();
				} catch (IOException e) {
					Log.e("Start error", "2");
					e.printStackTrace();
					handleFail();
				} catch (Exception e) {
					Log.e("Start error", "3");
					e.printStackTrace();
					handleFail();
				} catch (Error e) {
					Log.e("Start error", "4");
					e.printStackTrace();
					handleFail();
				}

				// stop recording
				try {

					// stop is attempted even after a failed start, so its exceptions are logged
					// and ignored. There is no IOException catch because stop declares none, and
					// Java rejects catching a checked exception that cannot be thrown.
					recorder.stop();

				} catch (IllegalStateException e) {
					Log.e("Stop error", "1");
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("Stop error", "3");
					e.printStackTrace();
				} catch (Error e) {
					Log.e("Stop error", "4");
					e.printStackTrace();
				}
				// release runs whether or not start and stop succeeded, freeing the recorder's
				// native resources.
				recorder.release();
			}
		});
	}

	// Message displayed before uninstalling
	private void handleFail() {

		// Uninstall starts the system uninstall screen for this app's package; Close only
		// dismisses the dialog.
		new AlertDialog.Builder(getActivity()).setTitle(R.string.warning).setMessage(R.string.unsupported).setIcon(R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Uri packageURI = Uri.parse("package:com.raldatro.callrecorder");
						Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
						startActivity(uninstallIntent);
					}
				}).setNegativeButton(R.string.close, null).show();
	}

	public String getContactDisplayNameByNumber(String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		// If no cursor comes back or no contact matches the number, the method returns this empty
		// string.
		String name = "";

		Cursor contactLookup = getActivity().getContentResolver().query(uri, new String[] { BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		try {
			// Only the first matching contact's display name is used; the cursor is closed in
			// finally even if reading fails.
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}

		return name;
	}

	// context menu for list items
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(R.string.cmTitle);

		// The list position is stored as the group id so that onContextItemSelected can find the
		// record; item ids 0 to 3 choose the action.
		menu.add(info.position, 0, 0, R.string.cmPlay);
		menu.add(info.position, 1, 1, R.string.cmContact);
		menu.add(info.position, 2, 2, R.string.cmShare);
		menu.add(info.position, 3, 3, R.string.cmDelete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Every branch reads the record through recordsArr at the group id, so positions refer to
		// the list as it was when the menu opened.
		if (item.getItemId() == 0) {
			playRecordExternal(item.getGroupId());

		} else if (item.getItemId() == 1) {
			// The lookup uses the phone with '+' removed, the same form used in file names.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(recordsPhone.get(recordsArr.get(item.getGroupId())).replaceAll("\\+", "")));

			Cursor contactLookup = getActivity().getContentResolver().query(uri, new String[] { BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			try {
				if (contactLookup != null && contactLookup.getCount() > 0) {
					contactLookup.moveToNext();
					// The first match's _ID opens that contact through an ACTION_VIEW on the
					// Contacts content URI.
					String contactId = contactLookup.getString(contactLookup.getColumnIndex(BaseColumns._ID));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri ur = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
					intent.setData(ur);
					startActivity(intent);
				} else {
					// No cursor or no rows: no contact has this number.
					Toast.makeText(getActivity().getApplicationContext(), R.string.cmContactNon, Toast.LENGTH_SHORT).show();
				}
			} finally {
				if (contactLookup != null)
					contactLookup.close();

			}
		} else if (item.getItemId() == 2) {

			// share action
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + C.folder + recordsPhone.get(recordsArr.get(item.getGroupId())).replaceAll("\\+", "") + "_" + String.valueOf(recordsArr.get(item.getGroupId())) + "." + EXT;
			File file = new File(path);

			Uri uri = Uri.fromFile(file);

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setType("audio/" + EXT);
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));

		} else if (item.getItemId() == 3) {
			// The record id is looked up through recordsArr.
			delPosition = item.getGroupId();

			// Deletion waits for confirmation; yes passes the record id and its file name (phone
			// without '+', "_", id, ".3gpp") to deleteCall.
			new AlertDialog.Builder(getActivity()).setTitle(R.string.warning).setMessage(R.string.removeRec).setIcon(R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							db.open();
							db.deleteCall(recordsArr.get(delPosition), recordsPhone.get(recordsArr.get(delPosition)).replaceAll("\\+", "") + "_" + recordsArr.get(delPosition) + "." + EXT);
							db.close();

							recordsArr.remove(delPosition);
							// prepareListView clears and reloads every collection from the
							// database.
							prepareListView();

						}
					}).setNegativeButton(android.R.string.no, null).show();

		}

		return true;

	}


	/**
	 * Stores the switch's current checked state under "switch", and commits synchronously.
	 */
	public void onToggleClicked(View view) {

	    // Is the toggle on?
	    boolean on = ((Switch) view).isChecked();
	    
	    
	    if (on) {
	    	
			// Make changes
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("switch", true);
			editor.commit(); 
	        
	        
	    } else {
	    	
			// Make changes
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("switch", false);
			editor.commit();
	
	    }
	}


		public void openHelp(View v){


        }



        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.main, menu);

			// The SearchView action view and the expand/collapse listener need API 14 or above; on
			// older devices the menu has no live search wiring.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
				SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

				MenuItem menuItem = menu.findItem(R.id.search);
				menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {

						// Collapsing clears both filters and the paging state, so the full list is
						// reloaded from the first record.
						searchName = "";
						searchPhone = "";
						scrollPrev = 0;
						lastRecordId = 0;

						// This blocks updateListView's own scroll post; the runnable below
						// unblocks it after 300 ms and jumps to the top.
						scrollBlockOnce = true;
						updateListView(true);
						adapter.notifyDataSetChanged();
						scrollDown = false;

						listView.postDelayed(new Runnable() {

							@Override
							public void run() {
								scrollBlockOnce = false;
								listView.setSelectionFromTop(0, 0);
							}

						}, 300);

						return true; // Return true to collapse action view
					}
				});

				SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextChange(String newText) {

						// The same text is passed as both the name and the phone filter, and
						// paging restarts from 0.
						searchName = newText;
						searchPhone = newText;
						lastRecordId = 0;
						scrollPrev = 0;
						scrollDown = false;

						// Reloads are skipped while loading is true, for example during the 300 ms
						// after prepareListView.
						if (!loading) {
							setScroll();
							// setScroll turns off paging first, so onScroll events from the
							// rebuild cannot append a page onto the filtered list.
							scrollBlockOnce = true;
							updateListView(true);
							adapter.notifyDataSetChanged();

							listView.postDelayed(new Runnable() {

								@Override
								public void run() {
									scrollBlockOnce = false;
									listView.setSelectionFromTop(0, 0);
								}

							}, 300);
						}

						return true;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						return true;
					}
				};

				searchView.setOnQueryTextListener(queryTextListener);
			}
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // handled is true for the three known items; only the default branch uses the
            // superclass result.
            boolean handled = true;

            switch (item.getItemId()) {

                case R.id.settings:

                    startActivity(new Intent(getActivity(), Settings.class));

                    break;
                case R.id.help:
                    // A new interstitial is built and requested each time, and the listener shows
                    // it as soon as it loads, so it can appear over the help page opened below.
                    fullScreenAd = new InterstitialAd(getActivity());
                    fullScreenAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    fullScreenRequest = new AdRequest.Builder().build();
                    fullScreenAd.loadAd(fullScreenRequest);
                    fullScreenAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() { fullScreenAd.show(); }
                    });

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://help.example/apps/en/help_call_recorder")));
                    break;
				case R.id.search:
					fullScreenAd = new InterstitialAd(getActivity());
					fullScreenAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					fullScreenRequest = new AdRequest.Builder().build();
					fullScreenAd.loadAd(fullScreenRequest);
					fullScreenAd.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() { fullScreenAd.show(); }
					});
					break;
				default:
                    // Any other item finishes the host activity before deferring to the
                    // superclass.
                    getActivity().finish();
                    handled = super.onOptionsItemSelected(item);
                    break;
            }

            return handled;
        }
}

/*
 * Records a phone call's audio into a temporary file, then, when the call ends, saves it under a
 * per-call name and logs the call in the database. A start intent begins recording at once and
 * registers a receiver for "CallState" broadcasts, whose "record" extra of 1 or 2 starts or stops
 * recording. Each start and stop runs on its own new thread, and they share the static flag,
 * number, direction and context plus the recorder held in FragmentMain, so a stop only acts after
 * a start has set the flag. On stop the service waits, reads the newest call-log row, renames the
 * temp file and stops itself.
 */
package com.raldatro.callrecorder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.widget.Toast;

import com.raldatro.callrecorder.db.DataBaseAdapter;
import com.welvera.callvoicerecorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CallService extends Service {
    public CallService() {
    	super();
    }	
       
    DataBaseAdapter db;
	/**
	 * Shared by the worker threads and every service instance; it is set after a start attempt and
	 * cleared by stop or failure, so a start while it is true sets up no new recorder.
	 */
	private static Boolean recording = false;
	private static Context ci;
	Context context;
	private static String phoneNumber;
	private static int isIncoming;
	private static Integer callID;
	int videoLength;
	ArrayList<String> trimVideos;
	String filePath;
	
    NotificationCompat.Builder builder;
        
	FileOutputStream outputStream;
	
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
        
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// Kept in a field because retrieveCallSummary queries the call log through this field, not
    	// through ci.
    	if(context==null)
    	context = getApplicationContext();
    	
    	// Reset so that the start below always builds a new recorder, even if an earlier run left
    	// the flag set.
    	recording = false;
    	// The extras "number" and "type" must be present; "type" becomes the call direction stored
    	// with the database row.
    	startRecord(intent.getExtras().getString("number"), intent.getExtras().getInt("type"), context);
        
        filter.addAction("CallState");        
        // only senders holding the app's own signature permission reach the receiver
        registerReceiver(receiver, filter, "com.welvera.callvoicerecorder.permission.CALL_STATE", null);
        
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() { 
    	// Pairs with the registerReceiver call in onStartCommand.
    	unregisterReceiver(receiver);
    }

    IntentFilter filter = new IntentFilter();
    private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
     public void onReceive(Context context, Intent intent) {
		
    	Bundle bundle = intent.getExtras();
    	
    	
		// A "record" value of 1 starts and 2 stops; any other value only runs the purge check
		// below.
		if(bundle.getInt("record")==1) {
		    		
			startRecord(intent.getExtras().getString("number"), intent.getExtras().getInt("type"), context);
		
		} else if(bundle.getInt("record")==2) {
			
			stopRecord(intent.getExtras().getString("number"), intent.getExtras().getInt("type"), context);						
		}
		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// 1 hourly check
		Integer timeCheck = prefs.getInt("timeCheck", 0);
		// timeCheck holds the next due time in epoch seconds; its default of 0 makes the first
		// broadcast always run the purge.
		if(timeCheck < (int) (System.currentTimeMillis()/1000)) {
			
			// Retention period in seconds, stored as a string; the default of 2592000 is 30 days.
			// For example, at 1700000000 seconds the cutoff becomes 1697408000.
			String pref2 = prefs.getString("pref2", "2592000");
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("timeCheck",  (int) (System.currentTimeMillis()/1000)+(3600));
			// Committed synchronously before the purge, so the next broadcast within the hour
			// finds the new due time and skips the purge.
			editor.commit();
			
			// purge calls older than the configured retention time (seconds)
			DataBaseAdapter db = new DataBaseAdapter(context);
			db.open();
			db.cleanUp(((int) (System.currentTimeMillis()/1000))-Integer.valueOf(pref2));
			db.close();
					
		}
	}
    };
    
	/**
	 * Stores the number, direction and context in the statics that stopRecord and saveRecording
	 * read later, then runs the recorder setup on a fresh thread.
	 */
	private void startRecord(String phone, int direction,  Context c) {
		    		    
			ci = c;
			phoneNumber = phone;
			isIncoming = direction;
			
			Runnable runn = new Runnable()    
			{	
			    public void run()    
			    {	    	
	    	        
		    	    // Gives this worker thread a Looper, which the Toast in handleFail needs.
		    	    Looper.prepare();	    	  
			    	
			    	if(recording==false)
		    	    {
		    		
			    		
		    			// Kept in FragmentMain's static field so that postNotification and
		    			// saveRecording can cancel earlier notifications.
		    			FragmentMain.mNotificationManager = (NotificationManager) ci.getSystemService(Context.NOTIFICATION_SERVICE);
				
		    			File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+C.folder);
	    		        if(!directory.exists())
	    		        	directory.mkdir();
	    		        
	    		        // saveRecording rebuilds this same path and renames the file; any leftover
	    		        // from an earlier call is deleted so the new recording starts empty.
	    		        String tempFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+C.folder +
		    		        			  "temp."+ FragmentMain.EXT;
	    		        
	    		        File tempFile = new File(tempFilePath);
		    			
	    	        	if(tempFile.exists())
	    	        		tempFile.delete();	    	        			    		        			    		        			    	    		
	    			    
	    		        // The "+" is removed so the number can be used in the file name, and
	    		        // insertCall adds exactly one back.
	    		        phoneNumber = phoneNumber.replaceAll("\\+", "");
	    		        
	    	        	int audiosource = MediaRecorder.AudioSource.VOICE_CALL;
    	        	
	    	        if(audiosource>=0) {
		    	        FragmentMain.recorder = new MediaRecorder();	        
		    	        
		    	        FragmentMain.recorder.setAudioSource(audiosource);		
		    	        
		    		        	FragmentMain.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		    		        		    		    	          
		    	        FragmentMain.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		    	        
		    	        // The recorder writes through the descriptor of a stream kept in the
		    	        // outputStream field, so that stopRecord and handleFail can close it.
		    	        try {
		    	        	outputStream =  new FileOutputStream(tempFilePath);
		    	        	FragmentMain.recorder.setOutputFile(outputStream.getFD());
		    	        } catch (IllegalStateException e) { e.printStackTrace(); handleFail(); }
		    	        	catch (IOException e) { e.printStackTrace(); handleFail(); }
		    	        
		    			// Any throwable from prepare or start, including an Error, goes to
		    			// handleFail, which shows a message and stops the service.
		    			try {			    	
				            
		    				FragmentMain.recorder.prepare();			    				
				            
		    				FragmentMain.recorder.start();			            
				            
		    			} catch (IllegalStateException e) { e.printStackTrace();  handleFail(); }
		    			  catch (IOException e) { e.printStackTrace();  handleFail(); }
		    			  catch (Exception e) { e.printStackTrace();  handleFail(); }
		    			  catch (Error e) { e.printStackTrace();  handleFail(); }
	    	        
		    			recording = true;
	    	        }
				    
					// Posted only when pref1 is on; step 1 selects the recording-started text.
					if(PreferenceManager.getDefaultSharedPreferences(ci).getBoolean(	"pref1", false)) {
						
						postNotification(
									ci.getResources().getString(R.string.nott2), 
									ci.getResources().getString(R.string.noth),
									ci, 
									1
								);
					}
		    	    }
	    	}
    	};
	        
    	Thread mythread = new Thread(runn);
    	mythread.start();	    			    		
	}

	/**
	 * Shows a message, closes the stream, releases the recorder and clears the shared state, then
	 * stops the service.
	 */
	private void handleFail() {
		
		Toast.makeText(ci, ci.getResources().getString(R.string.handlefail), Toast.LENGTH_LONG).show();
		try {
			if (outputStream != null) outputStream.close();
		} catch (IOException e) { e.printStackTrace(); }
		if (FragmentMain.recorder != null) FragmentMain.recorder.release();
    	FragmentMain.recorder = null;
    	recording = false;
		stopSelf();
	}

	/**
	 * Like startRecord, runs on a new thread, because the stop path below sleeps and then queries
	 * content providers.
	 */
	private void stopRecord(String phone, int direction,  Context c) {	
				
		ci = c;
		
		Runnable runn = new Runnable()    
		{	
		    public void run()    
		    {	    	
    	        
	    	    Looper.prepare();	    	  
		    	
	    		// Acts only while a recording is in progress and a recorder exists; otherwise
	    		// nothing is saved and the service keeps running.
	    		if(recording==true && FragmentMain.recorder!=null)
	    		{							   
		    		
		    		try {
		    			// The recorder is released even when stop throws.
		    			FragmentMain.recorder.stop();
		    		} catch (RuntimeException e) {
		    			// stop throws when the recorder captured no data yet
		    			e.printStackTrace();
		    		}
		    		FragmentMain.recorder.release();
		    		try {
		    			outputStream.close();
		    		} catch (IOException e) {
						e.printStackTrace();
					}
	    		
		    		// Cleared before saving so a repeated stop broadcast finds no recorder and
		    		// does nothing.
		    		recording = false;
		    		FragmentMain.recorder = null;
			        
			        // give the call log time to receive the finished call
			        try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
			        saveRecording();
			    	
	    		}
		   }
		};
		
		Thread mythread = new Thread(runn);
		mythread.start();
		
				    	
	}
	
	/**
	 * Takes the number and duration from the newest call-log row. A duration of "35" inserts a row
	 * with 35 and renames the temp file to "<number>_<id>.EXT". A duration of "0" only cancels
	 * notifications.
	 */
	private void saveRecording() {
		
		SparseArray<String> arrResult = retrieveCallSummary();
		// The call-log number replaces the one passed in at start, so the saved number comes from
		// the log.
		phoneNumber = arrResult.get(0);
		
		String contactName = getContactDisplayNameByNumber(phoneNumber);
		
		// skip calls with zero duration
		if(!arrResult.get(1).equals("0")) {
		 			
			if(PreferenceManager.getDefaultSharedPreferences(ci).getBoolean("pref1", false)) {
				
				postNotification(
							ci.getResources().getString(R.string.nott), 
							ci.getResources().getString(R.string.noth),
							ci, 
							2
						);
			}
			
			db = new DataBaseAdapter(ci);
		    db.open();
		    // The timestamp is in epoch seconds, the same unit as the cutoff passed to cleanUp.
		    callID = db.insertCall("+"+phoneNumber, contactName, isIncoming, Integer.valueOf(arrResult.get(1)), System.currentTimeMillis()/1000);
		    
		    String tempFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+C.folder +
			        			  "temp."+ FragmentMain.EXT;
		
		    // With number 123 and call id 7 the name is "123_7." plus EXT, so each database row
		    // has its own file.
		    String filePath =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+C.folder +        			    
				   phoneNumber + "_" + String.valueOf(callID) +"."+FragmentMain.EXT;
		    
		    File tempFile = new File(tempFilePath);
		    File recordFile = new File(filePath);
		    tempFile.renameTo(recordFile);
		    
		    db.close();
			
			// The "Async" broadcast with refresh=1 tells listeners to reload their list of calls.
			Intent refresh = new Intent("Async");						
			refresh.putExtra("refresh",  1);						
			ci.sendBroadcast(refresh);

		} else {
		
			// For a zero-length call the temp file stays in place; the next start deletes it.
			if(FragmentMain.mNotificationManager!=null)
				FragmentMain.mNotificationManager.cancelAll();
			
		}

		stopSelf();
		          
	}
	
	/**
	 * Returns key 0 as the number without "+" and key 1 as the duration in seconds as a string;
	 * both stay "" when the call log has no rows.
	 */
	private SparseArray<String> retrieveCallSummary(){
		  // getting the URI
		  Uri contacts = CallLog.Calls.CONTENT_URI;
		  // creating a cursor over the call log, oldest first, so the last row is the call just ended
		  Cursor managedCursor = context.getContentResolver().query(contacts, null, null, null, CallLog.Calls.DATE + " ASC");
		  // getting the column index for the required field
		  int numberColumn = managedCursor.getColumnIndex( CallLog.Calls.NUMBER );
		  int durationColumn = managedCursor.getColumnIndex( CallLog.Calls.DURATION );
		  
		  SparseArray<String> arrResult = new SparseArray<String>();
		  arrResult.put(0, "");
		  arrResult.put(1, "");

		  if(managedCursor.moveToLast()!=false){
			  String phNumber = managedCursor.getString(numberColumn);
			  String callDuration = managedCursor.getString(durationColumn);
			  arrResult.put(0, phNumber.replaceAll("\\+", ""));
			  arrResult.put(1, callDuration);
		  }

		  managedCursor.close();
		  return arrResult;                
		  
	}
	
    /**
     * The text depends only on step: 1 for the recording-started text and 2 for the saved text.
     * Existing notifications are cancelled first, and id 0 makes each one replace the last.
     */
    private void postNotification(String msg, String from, Context c, int step) {
    	
    	String _msg = "";    	
    	switch(step) {
    	case 1: _msg = ci.getResources().getString(R.string.nott2); break;
    	case 2: _msg = ci.getResources().getString(R.string.nott); break;
    	}
    	    	
        if(FragmentMain.mNotificationManager!=null)
        	FragmentMain.mNotificationManager.cancelAll();
    	
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c);   	
    	mBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(_msg)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(_msg))
                .setContentText(_msg);                	
    	    	
    	mBuilder.setTicker(_msg);
    	    	
        Intent mainIntent = new Intent(c, MainActivity.class);  
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);	
        // Tapping the notification opens MainActivity on top of a cleared task.
        PendingIntent contentIntent = PendingIntent.getActivity(c, 0, mainIntent, 0);       
        mBuilder.setContentIntent(contentIntent);        
        
        FragmentMain.mNotificationManager.notify(0, mBuilder.build()); 

    }	
	
	/**
	 * Returns the display name of the first contact that matches the number, or "" when there is
	 * no match or the query returns no cursor.
	 */
	public String getContactDisplayNameByNumber(String number) {

		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
		String name = "";

		Cursor contactLookup = getContentResolver().query(uri, new String[] {ContactsContract.PhoneLookup._ID,ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

		try {
		    if (contactLookup != null && contactLookup.getCount() > 0) {
		        contactLookup.moveToNext();
		        name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		    }
		} finally {
		    if (contactLookup != null) {
		        contactLookup.close();
		    }
		}

		return name;
	}
	
}

/*
 * Shows a news list screen. On creation it requests a full-screen ad that displays once loaded,
 * loads a banner, and, if a connection is detected, fetches an RSS feed on a background task. The
 * task's result is split into parallel title, image and description arrays for the row adapter,
 * while the full item list goes to the click listener. A progress dialog held in a field is opened
 * before the fetch and dismissed when results arrive.
 */
package reader;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.welvera.callvoicerecorder.R;
import com.reader.data.RssItem;
import com.reader.listeners.ListListener;
import com.reader.util.RssReader;

import java.util.List;

public class FragmentReader extends Fragment {

	ConnectionDetector _cd;
	Boolean _isInternetPresent = false;
	ListView list;
	private ProgressDialog dialog;
	private InterstitialAd fullScreenAd;
	private AdRequest fullScreenRequest;
	private AdView adView;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.mainlist, container, false);
		
	
		fullScreenAd = new InterstitialAd(getActivity());
		fullScreenAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		fullScreenRequest = new AdRequest.Builder().build();
		fullScreenAd.loadAd(fullScreenRequest);
		// The ad is shown from onAdLoaded, so it appears whenever loading completes rather than at
		// a fixed point in the screen's setup.
		fullScreenAd.setAdListener(new AdListener() {
			public void onAdLoaded() {
				fullScreenAd.show();
			}
		});

		adView = (AdView) v.findViewById(R.id.adViewbb);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setVisibility(View.VISIBLE);
		adView.setEnabled(true);
		adView.loadAd(adRequest);

		_cd = new ConnectionDetector(getActivity());
		// Check internet
		_isInternetPresent = _cd.isConnectingToInternet();
		// Without a connection no task starts, so the list stays empty and only the header text
		// and the toast report the state.
		if (_isInternetPresent) {
			GetRSSDataTask task = new GetRSSDataTask();
			task.execute(
					"http://feeds.example/feed2/feed2.xml");
			Log.d("ITCRssReader", Thread.currentThread().getName());
			((TextView) v.findViewById(R.id.txtheader))
					.setText("Application Related");
		} else {
			Toast.makeText(getActivity(),
					"No network connection available.", Toast.LENGTH_LONG)
					.show();
			((TextView) v.findViewById(R.id.txtheader)).setText("No Internet");
		}

		return v;
	}

	private class GetRSSDataTask extends
			AsyncTask<String, Void, List<RssItem>> {
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("please wait...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected List<RssItem> doInBackground(String... urls) {
			Log.d("ITCRssReader", Thread.currentThread().getName());
			// Stays null when the reader throws, which onPostExecute treats as a failed load and
			// leaves the list unset.
			List<RssItem> rssItems = null;

			try {
				RssReader rssReader = new RssReader(urls[0]);
				rssItems = rssReader.getItems();
			} catch (Exception e) {
				// String.valueOf turns a null exception message into the text "null", so the log
				// call always receives a non-null string.
				Log.e("ITCRssReader", String.valueOf(e.getMessage()));
			}
			return rssItems;
		}

		@Override
		protected void onPostExecute(List<RssItem> result) {
			// The screen was closed or rotated while loading: the fragment and its dialog are gone.
			if (getActivity() == null) {
				return;
			}
			if (dialog != null) {
				dialog.dismiss();
			}

			// Loading the feed failed
			if (result == null) {
				return;
			}

			String[] ListTitle = new String[result.size()];
			String[] ListLink = new String[result.size()];
			String[] ListImage = new String[result.size()];
			String[] ListDecs = new String[result.size()];

			for (int i = 0; i < result.size(); i++) {
				ListTitle[i] = result.get(i).getTitle();
				ListLink[i] = result.get(i).getLink();
				ListImage[i] = result.get(i).getImage();
				ListDecs[i] = result.get(i).getDescription();
			}

			// The adapter gets the titles, images and descriptions, while the listener gets the
			// full RssItem list, so row positions match item positions.
			CustomList adapter = new CustomList(getActivity(), ListTitle,
					ListImage, ListDecs);
			// The ListView is looked up in the activity's view tree, not in this fragment's
			// inflated view.
			list = (ListView) getActivity().findViewById(R.id.listMainView);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new ListListener(result, getActivity()));

		}
	}

}

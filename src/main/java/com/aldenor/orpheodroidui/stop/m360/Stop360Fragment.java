/*
 * Shows a stop's 360 content in a WebView. It first downloads the stop's assets. When an asset
 * used as "360" or "krpano" finishes, its first source is looked up in persistence, and the folder
 * extracted from its zip is loaded as index.html, or as 360.html when index.html is absent. The
 * chosen folder is kept in contentDir so that the WebViewClient can refuse file: requests outside
 * it. The WebView is destroyed and nulled by clear() or onDestroy(), and later callbacks check for
 * null before touching it.
 */
package com.aldenor.orpheodroidui.stop.m360;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Stop360Fragment extends StopFragment {

	private WebView webview;
	private RelativeLayout containerView;
	private ProgressBar mProgressBar;
	/**
	 * Root folder of the page being shown. displayHTML sets it on the UI thread, and
	 * shouldInterceptRequest, which WebView calls off the UI thread, reads it; volatile makes a
	 * new value visible there. It stays null until the first page is chosen.
	 */
	private volatile File contentDir;
	protected Logger LOG = LoggerFactory.getLogger(Stop360Fragment.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
		View root = inflater.inflate(R.layout.stop_360, container, false);
		webview = root.findViewById(R.id.stop_360_webview);
		mProgressBar = root.findViewById(R.id.stop_360_progressbar);
		containerView = root.findViewById(R.id.stop_360_layout);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The progress bar is only hidden here, so it stays visible until a page has
				// finished loading.
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				// Only file: URLs are filtered. A file outside contentDir, or any file while
				// contentDir is still null, gets an empty text/plain body instead of its content;
				// other schemes fall through to default handling.
				if (uri != null && "file".equalsIgnoreCase(uri.getScheme()) && !isInsideContentDir(uri.getPath())) {
					return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
				}
				return super.shouldInterceptRequest(view, request);
			}
		});
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setAllowFileAccessFromFileURLs(true);
		webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
		webview.getSettings().setUseWideViewPort(false);
		webview.getSettings().setLoadWithOverviewMode(false);
		webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.setBackgroundColor(android.graphics.Color.BLACK);

		// Without a stop that has asset refs and a tour that has assets, nothing is downloaded, no
		// page is loaded and the progress bar stays up.
		if (mStop != null && mStop.getAssetRefList() != null && mTour!= null && mTour.getAssetList() != null) {
			DownloadManager.getInstance()
					.downloadStopAssets(getContext(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
						@Override
						public void onStartDownload() {
							LOG.debug("Download started");
						}

						@Override
						public void onDownloadedAsset(DownloadAsset downloadAsset) {
							// Every finished asset with one of these usages starts its own load,
							// so when a stop has several of them, the page loaded last is the one
							// that stays.
							if(downloadAsset.getAssetRef().getUsage().equals("360") || downloadAsset.getAssetRef().getUsage().equals("krpano")) {
								LOG.debug("360 is ready");
								// The download callback may arrive off the UI thread, and WebView
								// must be driven from the UI thread; once the stop is left there is
								// no activity, and clear() may already have destroyed the WebView.
								Activity activity = getActivity();
								if (activity != null) activity.runOnUiThread(() -> {
									if (webview != null) launchPOI(downloadAsset.getAsset());
								});
							}
						}
					});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (webview != null)
			webview.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webview != null)
			webview.onResume();

		/** Firebase Analytics **/
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
		mFirebaseAnalytics.setCurrentScreen(getActivity(), getResources().getString(R.string.analytics_screen_poi_360), getResources().getString(R.string.analytics_screen_poi_360));
	}

	@Override
	public void onStart() {
		super.onStart();
		containerView.setKeepScreenOn(true);
	}


	@Override
	public void onStop() {
		super.onStop();
		containerView.setKeepScreenOn(false);
	}
	@Override
	public void pause() {
		// Do nothing
	}

	@Override
	public void resume() {
		// Do nothing
	}

	@Override
	public void refresh() {
		// Do nothing
	}

	@Override
	public int preferredScreenOrientation() {
		// Lets the content follow whichever orientation the user's rotation settings allow.
		return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
	}

	@Override
	public void onDestroy() {
		// Because destroyWebView returns early on null, calling it here after clear() has already
		// run does nothing.
		destroyWebView();
		super.onDestroy();
	}

	@Override
	public void clear() {
		destroyWebView();
	}

	private void launchPOI(Asset asset) {
		// Only the first source of the asset is used. The lookup is asynchronous, and displayHTML
		// runs from the persistence callback.
		if(asset.getSourceList()!=null && asset.getSourceList().get(0)!=null)
			dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
				@Override
				public void onSuccessLoadSource(SourceDB sourceDB) {
					Log.d(getClass().getSimpleName(), "asset.getFilePath() "+sourceDB.getFilePath());
					displayHTML(sourceDB);
				}
			});
	}

	private void displayHTML(SourceDB source) {
		String url;
		String path = source.getFilePath().replace("assets", "zips");
		path = "file://" + path.replace(".zip", "") + "/";
		url = path + "index.html";
		// The existence check needs a plain file path, without the URL scheme
		if(!new File(url.substring("file://".length())).exists())
			url = path + "360.html";

		// contentDir holds the folder, not the page, so any file the page pulls from that folder
		// or its subfolders passes the interceptor.
		contentDir = new File(path.substring("file://".length()));

		String locale = "";
		// Example: a tour language of fr loads .../index.html?lang=fr. With no language, the URL
		// gets no query.
		if(mTour!=null && mTour.getLang()!=null)
			locale = "?lang=" + mTour.getLang();
		webview.loadUrl(url + locale);
		LOG.debug("displayHTML from file at " + url + locale);
	}

	private boolean isInsideContentDir(String filePath) {
		File dir = contentDir;
		if (dir == null || filePath == null)
			return false;
		try {
			String base = dir.getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// Canonical paths resolve ".." and links before comparing. With base /x/zips/t1,
			// /x/zips/t1/../t2/a.js becomes /x/zips/t2/a.js and is refused. The appended separator
			// stops /x/zips/t10/a.js from matching the prefix /x/zips/t1.
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void destroyWebView() {
		// Nulling the field after destroy makes onPause, onResume and the pending download
		// callback skip the WebView, and lets a second call return here.
		if (webview == null) {
			return;
		}
		webview.onPause();
		webview.destroy();
		webview = null;
	}
}

/*
 * Shows one web page in an embedded WebView, sends links with special schemes to other apps,
 * offers a retry dialog when the page fails to load, and connects page geolocation requests to
 * Android runtime permissions. onCreate sets up the WebView, attaches WebPageClient and
 * WebPageChromeClient, and chooses what to load first. WebPageClient keeps the shared state
 * currentUrl, pageLoading and lastUrl up to date, and the refresh menu item reads that state. The
 * resumed flag lies between onResume and onPause and gates the retry dialog. A geolocation request
 * that needs permission is held in pendingGeoCallback and pendingGeoOrigin until the rationale
 * dialog or onRequestPermissionsResult answers it.
 */
package com.mivorio.dev455392.app1073054;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage971143 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult allows access only if every entry comes back granted.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static ParentChecker parentChecker = new ParentChecker();
	int appNameRes = -1;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * The last page that started loading, other than about:blank; it stays null until the first
	 * onPageStarted and drives error matching, the Retry button and the refresh item.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause, so the retry dialog is never built while the
	 * activity is in the background.
	 */
	private boolean resumed;
	private int savedId = -1;
	/**
	 * While true, handleUrlOpening hands every link not matched by an earlier scheme branch to
	 * another app, sms and smsto included; the sms-specific branch runs only while it is false.
	 */
	private boolean externalSchemesEnabled = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can start the
	 * refresh animation if the menu is created in the middle of a load.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, geolocation is not switched on in the WebView settings and each page request
	 * for location is refused at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for four WebView zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a page's location request while the user is asked; onRequestPermissionsResult answers
	 * it and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;


	final class WebPageClient extends WebViewClient {
		/**
		 * The last URL that link routing handled; it starts empty, and the about:blank branch
		 * parses it again to carry on.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Collapsing the refresh item ends the loading animation that onPageStarted began.
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();

			// After an error the view shows about:blank, and clearing the history here means the
			// Back handling in onKeyDown cannot step onto that blank page or anything before it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps currentUrl on the failed page, so Retry and refresh
			// reload that page and not the blank one.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback; it and the newer overload both go to handleLoadError, so the
			// handling is the same on every API level.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest webRequest, WebResourceError error) {
			// This overload can report failed subresources too, and handleLoadError reacts only
			// when the failing URL equals currentUrl.
			final String failingUrl = webRequest.getUrl().toString();
			handleLoadError(view, failingUrl);
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the WebView the app dealt with the renderer crash; webView is
			// set to null, so later code that uses it first checks for null.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webRequest) {
			// Both shouldOverrideUrlLoading overloads share handleUrlOpening; true cancels the
			// WebView load and false lets it go on.
			return handleUrlOpening(view, webRequest.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String uriString) {
			// A null or empty URL is recorded and cancelled, never loaded.
			if (uriString == null || uriString.equals("")) {
				lastUrl = uriString;
				return true;
			}
			return handleUrlOpening(view, Uri.parse(uriString));
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			// Example: if currentUrl is a page's address and that page fails, the view switches to
			// about:blank and, when resumed, Retry loads that same address again. A failed image
			// whose URL differs from currentUrl is ignored.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				// Display retry dialog
				if (resumed && !isFinishing()) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Custompage971143.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialogBuilder.create().show();
				}
			}
		}

		/**
		 * The branches are tried in order and the first match wins. The custom-scheme check, tel,
		 * mailto, geo, market and vnd.youtube links open in other apps, and the catch-all branch
		 * runs only when externalSchemesEnabled is true. The last three branches run only when it
		 * is false.
		 */
		private boolean handleUrlOpening(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String uriString = uri.toString();

			if (UriSchemeUtils.isCustomScheme(uri)) {
				if (!IntentLauncher.openUri(Custompage971143.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The dial intent gets a URI built from the number alone, not the whole tel link.
				launchIntentWithToast(Intent.ACTION_DIAL, UriBuilder.build(UriSchemeUtils.getNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(UriBuilder.build(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalSchemesEnabled) {
				// Declared outside the try so the catch block can tell whether normalization
				// succeeded and choose which address the toast shows.
				Uri normalizedUri = null;
				String url = null;
				try {
					// A blocked URI is not sent to another app; returning false lets the WebView
					// load it itself.
					if (UriSchemeUtils.isBlocked(uri)) {
						lastUrl = uriString;
						return false;
					}

					normalizedUri = UriBuilder.normalize(uri);
					url = normalizedUri.toString();
					try {
						IntentLauncher.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException atr) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				} catch (Exception ex) {
					if (UriSchemeUtils.isBlocked(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeUtils.sanitize(UriSchemeUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (normalizedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeUtils.getDisplayUrl(normalizedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Example: if lastUrl is "tel:123", its scheme matches, so the link goes back
				// through this method and opens the dialer. If lastUrl is "", the parsed URI has
				// no scheme, so the view loads lastUrl directly.
				uri = Uri.parse(lastUrl);
				boolean matched = false;
				if (uri != null) {
					String intentScheme = uri.getScheme();
					matched = ("mivorio".equals(intentScheme) || "tel".equals(intentScheme) || "mailto".equals(intentScheme) || "geo".equals(intentScheme)
							|| "market".equals(intentScheme) || "vnd.youtube".equals(intentScheme) || "sms".equals(intentScheme) || "smsto".equals(intentScheme));
				}

				if (matched) {
					handleUrlOpening(view, uri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Every other URL loads inside the WebView and is remembered as lastUrl.
				lastUrl = uriString;
				return false;
			}
		}

		private boolean launchIntentWithToast(String action, Uri uri, int noAppText) {
			// lastUrl is recorded before the launch, so it is set even when no app can handle the
			// intent.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				// Passing 0 as noAppText suppresses the toast on failure.
				if (noAppText != 0) {
					Toast.makeText(getApplicationContext(), noAppText, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean launchExternalIntent(Uri uri, String protocol) {
			// Like launchIntentWithToast, but IntentLauncher builds the intent from the URI and
			// protocol, and a failure always shows the generic no-app message.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.buildIntent(uri, protocol);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}


	final class WebPageChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the page's estimate; for example, an estimate of 5 MB grants
			// 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Check whether we have the required android permissions.
				if (ContextCompat.checkSelfPermission(Custompage971143.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Custompage971143.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// We have the permissions so allow access.
					callback.invoke(origin, true, false);
				} else {
					// We don't have permission so we need to get it from the user now.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
	
					// Android reports true here once the user has refused a permission before
					// without choosing not to be asked again; the app then explains the request
					// before asking.
					final boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage971143.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage971143.this, Manifest.permission.ACCESS_COARSE_LOCATION);
	
					if (shouldShowRationale) {
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// The answer comes back through onRequestPermissionsResult
										// with request code 1.
										ActivityCompat.requestPermissions(Custompage971143.this, locationPermissions, 1);
										break;
	
									case DialogInterface.BUTTON_NEGATIVE:
										// Refusing in the dialog denies the stored request without
										// asking Android.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button counts as a refusal.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Custompage971143.this)
							.setMessage(getString(R.string.location_permission_request))
							.setPositiveButton(android.R.string.ok, dialogClickListener)
							.setNegativeButton(android.R.string.cancel, dialogClickListener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					} else {
						ActivityCompat.requestPermissions(Custompage971143.this, locationPermissions, 1);
					}
				}
			} else {
				// Denied without remembering (the last argument is false), so the page can ask
				// again later.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Finds a public WebView method with no arguments by name through reflection and calls it. If
	 * the method cannot be found or called, or the view is null, it quietly does nothing.
	 */
	private void invokeWebViewMethod(final String methodName) {
		if (webView != null) {
			try {
				Method legacyMethod = WebView.class.getMethod(methodName);
				legacyMethod.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}

	protected final void startRefreshAnimation() {
		// Expanding the item's action view shows the loading indicator; before the menu exists
		// this does nothing, and onCreateOptionsMenu makes up for it.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage971143_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 means the app name's id has not been read yet.
		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		setToolbarTitle(R.string.Custompage971143_activity_title);

		// Ensure that a CookieSyncManager is created
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebPageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name under the app's data folder.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookies can only be set on API 21 and above.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons are hidden, while pinch zoom still follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is first offered to an app registered for its MIME type; if there is none,
		// the URL goes to IntentLauncher instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException atr) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("com.mivorio.dev455392.app1073054.NAVIGATION_PAGE");
        }
		if (navPage != null && !navPage.equals("")) {
			final String assetUrl = "file:///android_asset/Custompage971143" + navPage;
			webView.loadUrl(assetUrl);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage971143_webview_content));
			}
		}
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// onPageStarted may have run before the menu existed, so a load already in progress starts
		// its animation here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The same ad area filled in onCreate is loaded again.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The page's WebView goes with it, unless a renderer crash has already destroyed it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			// Back steps through the WebView's history first and closes the activity only when
			// there is no history left.
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh: {
				if (webView != null) {
					if (currentUrl != null) {
						// After an error the view holds about:blank, so reload() would only reload
						// the blank page; loading currentUrl fetches the page that failed.
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused and cookie syncing stops; clearing resumed stops later load errors
		// from opening a dialog.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Without a stored request, the result goes on to the superclass.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean allow = false;
					// An empty result array (an interrupted request) means denial; otherwise every
					// entry must be granted, so [GRANTED, DENIED] gives false.
					if (grantResults.length > 0) {
						allow = true;
						for (int r : grantResults) {
							if (r != PackageManager.PERMISSION_GRANTED) {
								allow = false;
								break;
							}
						}
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
					// Clearing the stored request means a later result cannot answer the same
					// callback a second time.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		// Restarts the WebView and cookie syncing that onPause stopped, and allows the retry
		// dialog again.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Paired with restoreState in onCreate, which is used only when no navigation extra is
			// given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}

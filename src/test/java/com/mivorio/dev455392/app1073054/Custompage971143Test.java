/*
 * Tests the page that shows a web view with a content page and an ad layout. Robolectric's WebView
 * loads nothing, so each test calls the WebViewClient the page registered as the WebView would. It
 * then checks what the page loaded, started, toasted or showed in a dialog. Links are routed by
 * scheme: the dialer, mail, outside browsers and the app's own pages are started as activities,
 * while asset pages stay in the view.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Custompage971143Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs the page through create, start and resume, so its web view and client exist.
     */
    private Custompage971143 start(Intent intent) {
        ActivityController<Custompage971143> c = Robolectric.buildActivity(Custompage971143.class, intent);
        return c.setup().get();
    }

    private Custompage971143 start() {
        return start(new Intent(app, Custompage971143.class));
    }

    private WebViewClient client(Custompage971143 page) {
        // Calls to this client stand in for the callbacks a real WebView would make.
        return shadowOf(page.webView).getWebViewClient();
    }

    @Test
    public void loadsItsContentPageAndBanner() {
        Custompage971143 page = start();
        // With no navigation extra, the page loads the URL held in its content string resource.
        assertEquals(app.getString(R.string.Custompage971143_webview_content), shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("Web Page", page.getTitle().toString());
        assertTrue(((LinearLayout) page.findViewById(R.id.contentAdLayout)).getChildCount() > 0);
    }

    @Test
    public void loadsTheAssetPageOfTheNavigationExtra() {
        Intent intent = new Intent(app, Custompage971143.class).putExtra("com.mivorio.dev455392.app1073054.NAVIGATION_PAGE", "/about.html");
        // The extra's path is added to the page's asset folder.
        assertEquals("file:///android_asset/Custompage971143/about.html", shadowOf(start(intent).webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheCurrentPage() {
        Custompage971143 page = start();
        // onPageStarted records about.html as the current page; the later load of about:blank
        // changes only the WebView's last load.
        client(page).onPageStarted(page.webView, "file:///android_asset/Custompage971143/about.html", null);
        page.webView.loadUrl("about:blank");
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        // Refresh reloads the recorded page, not the WebView's last load.
        assertEquals("file:///android_asset/Custompage971143/about.html", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageHistory() {
        Custompage971143 page = start();
        shadowOf(page.webView).setCanGoBack(true);
        // With history present, Back calls goBack once and the page is not finished.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.isFinishing());

        // After a renderer crash there is no page left to go back in: Back is the system's
        client(page).onRenderProcessGone(page.webView, null);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void routesLinksByScheme() {
        Custompage971143 page = start();
        WebView view = page.webView;
        assertTrue(client(page).shouldOverrideUrlLoading(view, "tel:+1 555-0100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's number has its spaces removed.
        assertEquals("tel:+15550100", dial.getDataString());

        assertTrue(client(page).shouldOverrideUrlLoading(view, "mailto:info@example.com"));
        assertEquals(Uri.parse("mailto:info@example.com"), shadowOf(page).getNextStartedActivity().getData());

        assertTrue(client(page).shouldOverrideUrlLoading(view, "https://example.com/a"));
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/a", outside.getDataString());

        // The app's own scheme opens this activity again, passing the path as the navigation
        // extra.
        assertTrue(client(page).shouldOverrideUrlLoading(view, "mivorio://Custompage971143/about.html"));
        Intent own = shadowOf(page).getNextStartedActivity();
        assertEquals(Custompage971143.class.getName(), own.getComponent().getClassName());
        assertEquals("/about.html", own.getStringExtra("com.mivorio.dev455392.app1073054.NAVIGATION_PAGE"));

        // The WebView shows its own asset pages
        assertFalse(client(page).shouldOverrideUrlLoading(view, "file:///android_asset/Custompage971143/about.html"));
        // A false return leaves the load to the WebView, and no activity is started.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void toastsWhenNoAppAnswersALink() {
        Custompage971143 page = start();
        // With checkActivities on, startActivity throws when no activity resolves the intent, so
        // each scheme's failure toast shows.
        shadowOf(app).checkActivities(true);
        client(page).shouldOverrideUrlLoading(page.webView, "tel:5550100");
        assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        client(page).shouldOverrideUrlLoading(page.webView, "geo:0,0?q=x");
        assertEquals(app.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        client(page).shouldOverrideUrlLoading(page.webView, "https://example.com/");
        assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        client(page).shouldOverrideUrlLoading(page.webView, "mivorio://NoSuchPage/x.html");
        // An own-scheme link whose page does not exist gets the generic failure toast with the
        // full link.
        assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://NoSuchPage/x.html"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedMainPageOffersRetry() {
        Custompage971143 page = start();
        String url = "https://example.com/page";
        client(page).onPageStarted(page.webView, url, null);
        // The error is for the URL that started, so it counts as the main page: the view is
        // blanked and a retry dialog shown.
        client(page).onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the retry button posted, which reloads the failed URL.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void aFailedSubRequestIsIgnored() {
        Custompage971143 page = start();
        client(page).onPageStarted(page.webView, "https://example.com/page", null);
        Dialog before = ShadowDialog.getLatestDialog();
        // The failing URL is not the page that started, so no new dialog appears; assertSame
        // compares the latest dialog before and after.
        client(page).onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/img.png");
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}

/*
 * Robolectric tests of the three web page activities. The first test walks a cycle through them by
 * action bar navigation, building each started activity from its intent. For each page it checks
 * the asset URL, refresh, progress bar, title and the back key within the WebView. The second
 * drives one page's WebViewClient with an outside link, a listed site and a local asset link, and
 * checks which of them open another app. Progress and title changes are fed straight into the
 * shadow's WebChromeClient, and idling the main looper lets posted work run before each check.
 */
package com.QuariBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The three web page screens: the page shown, refresh, back within it, and where links open. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * The order matters: index n % 3 gives the page that the loop expects to open next.
     */
    private static final Class<?>[] PAGES = {Custompage214438.class, Custompage214440.class, Custompage214442.class};

    @Test public void eachPageOpensFromNavigationLoadsRefreshesAndGoesBack() throws Exception {
        // 214438 opens 214440 through the navigation, 214440 opens 214442, 214442 opens 214438
        SherlockActivity page = Robolectric.buildActivity(Custompage214438.class).setup().get();
        for (int n = 1; n <= PAGES.length; n++) {
            // n = 1 gives 214440, n = 2 gives 214442, and n = 3 wraps back to 214438, so the cycle
            // ends where it began.
            Class<? extends SherlockActivity> next = PAGES[n % PAGES.length].asSubclass(SherlockActivity.class);
            // the pages are the last three of the 14 entries
            page.getSupportActionBar().setSelectedNavigationItem(11 + n % PAGES.length);
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity also removes the intent from the shadow's queue.
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(next.getName(), started.getComponent().getClassName());
            // The next page is built with the started intent, so it starts just as the navigation
            // launched it.
            page = Robolectric.buildActivity(next, started).setup().get();
            ShadowLooper.idleMainLooper();
            String name = next.getSimpleName();

            WebView webView = (WebView) page.findViewById(R.id.webView1);
            ShadowWebView shadow = shadowOf(webView);
            // The asset folder matches the class's simple name, for example
            // Custompage214440/index.html.
            assertEquals("file:///android_asset/" + name + "/index.html", shadow.getLastLoadedUrl());
            InputStream content = page.getAssets().open(name + "/index.html");
            // read() gives -1 at end of file, so a positive value means the page is not empty and
            // its first byte is not zero.
            assertTrue(content.read() > 0);
            content.close();

            shadowOf(page).clickMenuItem(R.id.refresh);
            assertEquals(1, shadow.getReloadInvocations());
            // Before any progress report, the window holds no visible ProgressBar.
            assertFalse(progressShown(page.getWindow().getDecorView()));
            // Partial progress must show a bar and set the loading title.
            shadow.getWebChromeClient().onProgressChanged(webView, 40);
            ShadowLooper.idleMainLooper();
            assertTrue(progressShown(page.getWindow().getDecorView()));
            assertEquals(page.getString(R.string.loading), page.getTitle().toString());
            // The title arrives before progress reaches 100, and the test expects that title to
            // stay once loading ends and the bar is hidden.
            shadow.getWebChromeClient().onReceivedTitle(webView, name);
            shadow.getWebChromeClient().onProgressChanged(webView, 70);
            shadow.getWebChromeClient().onProgressChanged(webView, 100);
            ShadowLooper.idleMainLooper();
            assertFalse(progressShown(page.getWindow().getDecorView()));
            assertEquals(name, page.getTitle().toString());	// the page's title once it has loaded

            // Pretends the WebView has history, so the back key should step back within it rather
            // than close the screen.
            shadow.setCanGoBack(true);
            assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, shadow.getGoBackInvocations());
            assertFalse(page.isFinishing());
        }
    }

    /**
     * A depth-first search of the view tree; isShown also needs every ancestor to be visible, so a
     * bar inside a hidden parent does not count.
     */
    private static boolean progressShown(View view) {
        if (view instanceof ProgressBar && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (progressShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test public void outsideLinksGoToAnotherAppWhitelistedAndLocalOnesStay() {
        Custompage214440 page = Robolectric.buildActivity(Custompage214440.class).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // An outside address is taken over and handed to another app as an ACTION_VIEW intent with
        // the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/", view.getDataString());

        // A listed site returns false, so the WebView loads it itself and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://twitter.com/"));
        assertNull(shadowOf(page).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Custompage214440/index.html#top"));	// loaded here, once
        // The client loads the asset URL itself, fragment included, and starts nothing.
        assertEquals("file:///android_asset/Custompage214440/index.html#top", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}

/*
 * Checks MainActivity's role as host. It starts the Capacitor bridge with the "Beldevio" plugin
 * and routes the back button either to the page or to moving the task back. It shows over the lock
 * screen only while CallService has a call, and it survives lost WebView renderers by recreating
 * itself until losses come too often.
 */
package com.beldevio.phone;

import android.content.Intent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.beldevio.phone.host.Page;
import com.beldevio.phone.host.Phone;
import com.getcapacitor.WebViewListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void startsTheBridgeWithThePluginAndHandsItTheBackButton() throws Exception {
        MainActivity activity = Phone.start(Phone.launcher()).get();
        assertNotNull(activity.getBridge().getPlugin("Beldevio"));
        Page page = new Page(activity);

        // Nobody listens: the task goes back, and the activity lives on.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        // Once the page listens for backButton, a back press becomes exactly one event instead of
        // moving the task.
        String listener = page.listen("backButton");
        activity.getOnBackPressedDispatcher().onBackPressed();
        Phone.settle();
        assertEquals(1, page.under(listener).size());
    }

    @Test
    public void showsOverTheLockScreenOnlyWhileACallShows() {
        // SHOW_CALL alone is not enough: with no call in CallService the activity stays off the
        // lock screen.
        MainActivity idle = Phone.start(new Intent("com.beldevio.phone.action.SHOW_CALL")
                .setClass(Phone.app(), MainActivity.class)).get();
        assertFalse(shadowOf(idle).getShowWhenLocked());

        // After an ongoing call is registered, the same intent shows over the lock screen and
        // turns the screen on.
        CallService.update(Phone.app(), CallService.Spec.ongoing("call-1", "Desk", false, 0L));
        MainActivity calling = Phone.start(new Intent("com.beldevio.phone.action.SHOW_CALL")
                .setClass(Phone.app(), MainActivity.class)).get();
        assertTrue(shadowOf(calling).getShowWhenLocked());
        assertTrue(shadowOf(calling).getTurnScreenOn());
    }

    private static WebViewListener recoveryOf(MainActivity activity) throws Exception {
        // Reads the Bridge's private webViewListeners field by reflection. The test relies on the
        // activity's recovery listener being the last one added.
        java.lang.reflect.Field field = com.getcapacitor.Bridge.class.getDeclaredField("webViewListeners");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<WebViewListener> listeners = (List<WebViewListener>) field.get(activity.getBridge());
        return listeners.get(listeners.size() - 1);
    }

    @Test
    public void recreatesOnALostRendererAndClosesOnTheFourthLossInTenMinutes() throws Exception {
        MainActivity first = Phone.start(Phone.launcher()).get();
        WebViewListener recovery = recoveryOf(first);
        WebView webView = first.getBridge().getWebView();
        // A true return means the loss was handled. The activity is then destroyed without
        // finishing, which is a recreation rather than an exit.
        assertTrue(recovery.onRenderProcessGone(webView, (RenderProcessGoneDetail) null));
        Phone.settle();
        assertTrue(first.isDestroyed());
        assertFalse(first.isFinishing());

        // Three restarts at 0, 2 and 4 minutes; the loss at 6 minutes closes the task.
        for (int loss = 1; loss < 3; loss++) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
            recovery.onRenderProcessGone(webView, null);
        }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // The fourth loss comes from a freshly started activity at 6 minutes, so the loss count
        // must outlive recreation. That fourth loss finishes the activity.
        MainActivity last = Phone.start(Phone.launcher()).get();
        recoveryOf(last).onRenderProcessGone(last.getBridge().getWebView(), null);
        Phone.settle();
        assertTrue(last.isFinishing());
    }
}

/*
 * Checks LinkOpener.openLink under Robolectric against a single activity. A web link must return
 * true and start a VIEW intent with no toast. A mailto link must return false, start nothing and
 * show the failure toast.
 */
package im.crisp.client.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkOpenerTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void webLinkOpensInABrowser() {
        assertTrue(LinkOpener.openLink(activity, "HTTPS://example.com/page"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/page"), started.getData());
        // The browser application id extra must be the host app's own package name.
        assertEquals(activity.getPackageName(),
                started.getStringExtra("com.android.browser.application_id"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void otherSchemeShowsTheFailureToast() {
        assertFalse(LinkOpener.openLink(activity, "mailto:someone@example.com"));
        // Nothing may be started for the rejected scheme; the toast alone reports the failure.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No application can open this link", ShadowToast.getTextOfLatestToast());
    }
}

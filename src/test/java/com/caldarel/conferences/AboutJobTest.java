/*
 * Drives AboutActivity_ through the Host helpers. It starts the screen with the event extra and
 * reads its label. It then clicks each legal entry and takes the intent that the click started
 * from Host.nextStarted().
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AboutActivity shows the app's version; the drawer's terms of use and privacy policy open the browser. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {

    @Test
    public void aboutShowsTheVersionAndTheLegalPagesOpenInTheBrowser() {
        // The default back end is used, and no login is made before the screen starts.
        Backend.start();
        // as the drawer opens it: with the current event
        AboutActivity about = Host.start(AboutActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", ProfileJobTest.event()));
        // The whole label string is compared, so a change to its format or to the build's version
        // breaks this assertion.
        assertEquals("version: 1.0 (1)", ((TextView) about.findViewById(R.id.versionLabel)).getText().toString());

        // nextStarted() is read right after each click, so each intent is matched to the entry
        // that started it.
        about.findViewById(R.id.termsOfUse).performClick();
        Intent terms = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://conferences.example/termsOfUse", terms.getDataString());
        about.findViewById(R.id.privacyPolicy).performClick();
        Intent privacy = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://conferences.example/privacyPolicy", privacy.getDataString());
    }
}

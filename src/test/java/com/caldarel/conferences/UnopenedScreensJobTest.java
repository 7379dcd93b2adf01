/*
 * Opens three activities directly (NavigationActivity, MemoryTestActivity and
 * QRCodeReaderActivity) and checks what each does. Navigation's about entry passes the event on to
 * AboutActivity, the memory screen clears the program singleton on the menu key, and the QR reader
 * shows its layout without finishing.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.caldarel.access.RestJsonCall;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens nothing opens (NavigationActivity, MemoryTestActivity, QRCodeReaderActivity) open and do what their code does. */
@RunWith(RobolectricTestRunner.class)
public class UnopenedScreensJobTest {

    @Test
    public void navigationIsADrawerScreen() {
        Backend.start();
        // The event comes from ProfileJobTest's helper; the about screen must receive the same id,
        // 321.
        NavigationActivity n = Host.start(NavigationActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", ProfileJobTest.event()));
        assertNotNull(n.title);
        n.findViewById(R.id.about).performClick();
        Intent next = Host.nextStarted();
        assertEquals(AboutActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(321, ((com.caldarel.access.services.WSMap._Data) next.getSerializableExtra("BUNDLE_ITEM_DETAILS")).id);
    }

    @Test
    public void memoryTestClearsTheProgramOnTheMenuKey() {
        Backend.start();
        final boolean[] loaded = {false};
        // The program is loaded first, so that the null check below shows the key actually cleared
        // it.
        ProgramScheduleSingleton.getInstance(RuntimeEnvironment.getApplication(), 321, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                loaded[0] = true;
            }
        });
        assertTrue(Host.settleUntil(15000, () -> loaded[0]));
        MemoryTestActivity m = Host.start(MemoryTestActivity.class, null);
        // A return value of true means the activity handled the menu key.
        assertTrue(m.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertNull(ProgramScheduleSingleton.getInstance());
        assertEquals("ProgramSingleton cleared & Garbage collector called", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrCodeReaderShowsItsLayout() {
        QRCodeReaderActivity q = Host.start(QRCodeReaderActivity.class, null);
        // A single child under the content view means the screen's layout was set.
        assertEquals(1, ((ViewGroup) q.findViewById(android.R.id.content)).getChildCount());
        assertFalse(q.isFinishing());
    }
}

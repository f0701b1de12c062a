/*
 * One Robolectric test that follows the audio from the main screen's mic button to MicFloat. It
 * takes the service intent the click started and runs the service by hand with it. It then finds
 * the floating button by its TYPE_PHONE window type and drives it with touches, checking the
 * datagrams sent to the broadcast address and the bytes played. Destroying the service must remove
 * the button, and destroying the activity must end every audio thread.
 */
package com.lormerex.craigs.lormerex;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.DatagramSocket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MicFloatTest
{
    @Test
    public void micButtonHandsTheAudioToTheFloatingButton() throws Exception
    {
        ActivityController<MainActivity> controller = Intercom.start();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.button).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(MicFloat.class.getName(), started.getComponent().getClassName());
        // The same click must also send the user to the home screen.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Robolectric does not run started services on its own, so the captured intent is used
        // here; its ip and broadcastAddress extras feed onStartCommand.
        ServiceController<MicFloat> service = Robolectric.buildService(MicFloat.class, started).create().startCommand(0, 1);
        WindowManager windowManager = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        View button = floating(windows.getViews());
        assertTrue(button instanceof ImageButton);

        DatagramSocket tap = Intercom.tap();
        Intercom.touch(button, MotionEvent.ACTION_DOWN);
        // About 27 chunks fit in a second at 37 ms each; more than 5 must arrive.
        assertTrue(Intercom.received(tap, 1000) > 5);
        Intercom.touch(button, MotionEvent.ACTION_UP);
        Intercom.received(tap, 200);
        assertEquals(0, Intercom.received(tap, 500));
        Intercom.touch(button, MotionEvent.ACTION_DOWN);
        Intercom.touch(button, MotionEvent.ACTION_CANCEL);
        Intercom.received(tap, 200);
        // A cancelled touch must stop sending just as a release does.
        assertEquals(0, Intercom.received(tap, 500));
        tap.close();
        // With no touch held, datagrams from another loopback address play, but one from OWN,
        // which equals the service's ip, plays nothing.
        assertTrue(Intercom.playsFrom("127.0.0.2"));
        Intercom.played.set(0);
        Intercom.send(Intercom.OWN);
        Thread.sleep(300);
        assertEquals(0, Intercom.played.get());

        service.destroy();
        assertNull(floating(windows.getViews()));
        controller.destroy();
        assertTrue(Intercom.audioEnded());
    }

    /** The window over other apps among those shown, or null. */
    private static View floating(List<View> views)
    {
        for (View view : views)
        {
            // Matched by window type, since the service adds its button with TYPE_PHONE.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) return view;
        }
        return null;
    }
}

/*
 * Robolectric tests of the main screen's audio, driven through the helpers in Intercom: a fed
 * microphone, a tap socket on the broadcast address, and counts of played bytes and live audio
 * threads. Each test starts MainActivity with Intercom.start and keeps the controller in a field,
 * so the @After method can destroy it and require every audio thread to end.
 */
package com.lormerex.craigs.lormerex;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.DatagramSocket;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
    ActivityController<MainActivity> controller;

    @After
    public void end() throws Exception
    {
        controller.destroy();
        // Fails if any audio loop is still alive 5 s after destroy, so threads from one test
        // cannot leak into the next.
        assertTrue(Intercom.audioEnded());
    }

    private static int imageOf(ImageButton button)
    {
        // Icons are compared by the resource id Robolectric's shadow records for the drawable.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void holdingTalkSendsTheMicrophoneAndFlashes() throws Exception
    {
        controller = Intercom.start();
        MainActivity activity = controller.get();
        ImageButton talk = (ImageButton) activity.findViewById(R.id.imageButton);
        // Opened before the press so that the first datagrams sent to the broadcast address are
        // caught.
        DatagramSocket tap = Intercom.tap();
        Intercom.touch(talk, MotionEvent.ACTION_DOWN);
        assertEquals(R.mipmap.wticona, imageOf(talk));
        final Set<Integer> backgrounds = new HashSet<>();
        // While talking, the layout background is polled and must alternate between exactly two
        // drawables, one of them bk2, within a second.
        Intercom.within(1000, () ->
        {
            backgrounds.add(shadowOf(activity.findViewById(R.id.LinLayVert).getBackground()).getCreatedFromResId());
            return backgrounds.size() == 2;
        });
        assertEquals(2, backgrounds.size());
        assertTrue(backgrounds.contains(R.drawable.bk2));
        // At one 600-byte chunk per 37 ms, 500 ms yields about 13 datagrams; requiring more than 5
        // leaves room for a slow start.
        assertTrue(Intercom.received(tap, 500) > 5);
        Intercom.touch(talk, MotionEvent.ACTION_UP);
        assertEquals(R.mipmap.wticonb, imageOf(talk));
        // Drains datagrams still buffered from before the release, so the next count sees only
        // what follows it.
        Intercom.received(tap, 200);
        assertEquals(0, Intercom.received(tap, 500));
        tap.close();
        // A touch that the system cancels ends the talk too
        Intercom.touch(talk, MotionEvent.ACTION_DOWN);
        Intercom.touch(talk, MotionEvent.ACTION_CANCEL);
        assertEquals(R.mipmap.wticonb, imageOf(talk));
        // A final press and release leaves the talk state off before teardown.
        Intercom.touch(talk, MotionEvent.ACTION_DOWN);
        Intercom.touch(talk, MotionEvent.ACTION_UP);
    }

    @Test
    public void playsOthersAndSkipsItsOwn() throws Exception
    {
        controller = Intercom.start();
        assertTrue(Intercom.playsFrom("127.0.0.2"));
        // Reset after playsFrom, so only bytes played for the own-address datagram would count;
        // 300 ms gives the receiver time to handle it.
        Intercom.played.set(0);
        Intercom.send(Intercom.OWN);
        Thread.sleep(300);
        assertEquals(0, Intercom.played.get());
    }

    @Test
    public void hotspotUpRefreshesTheAddress() throws Exception
    {
        controller = Intercom.start();
        EditText address = (EditText) controller.get().findViewById(R.id.editText);
        Intercom.setWifiAddress("127.0.0.6");
        Intent changed = new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // putExtra replaces the value on the same intent: state 11 must leave the field at OWN,
        // and only state 13 must lead to the new address.
        controller.get().sendBroadcast(changed.putExtra("wifi_state", 11));
        ShadowLooper.idleMainLooper();
        assertEquals(Intercom.OWN, address.getText().toString());
        controller.get().sendBroadcast(changed.putExtra("wifi_state", 13));
        assertTrue(Intercom.within(1000, () -> address.getText().toString().equals("127.0.0.6")));
    }

    @Test
    public void backAndDestroyEndTheAudio() throws Exception
    {
        // Closes what earlier tests left to the collector
        System.gc();
        Thread.sleep(500);
        // Socket count before start; after back it must return to this number, so every socket the
        // audio opened is closed rather than left to the collector.
        int sockets = Intercom.sockets();
        controller = Intercom.start();
        controller.get().onBackPressed();
        assertTrue(Intercom.audioEnded());
        assertEquals(sockets, Intercom.sockets());
        controller.destroy();
        controller = Intercom.start();
        // Exactly two threads after the restart, one sender and one receiver, so none from the
        // first launch remain.
        assertEquals(2, Intercom.audioThreads());
    }
}

/*
 * Robolectric tests of the main screen's controls: the dialog offered on a Wi-Fi fault, the
 * controls switch, sharing, restart, the hotspot buttons, network change broadcasts and the
 * options menu. start() keeps the controller and activity in fields, and @After destroys the
 * controller and requires the audio threads to end. A test that destroys the screen early
 * therefore starts a fresh one before it finishes.
 */
package com.lormerex.craigs.lormerex;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
    ActivityController<MainActivity> controller;
    MainActivity activity;

    private void start() throws Exception
    {
        controller = Intercom.start();
        activity = controller.get();
    }

    @After
    public void end() throws Exception
    {
        controller.destroy();
        assertTrue(Intercom.audioEnded());
    }

    private String address()
    {
        return ((EditText) activity.findViewById(R.id.editText)).getText().toString();
    }

    @Test
    public void wifiFaultOffersARestart() throws Exception
    {
        start();
        // With the shadow Wi-Fi on, a start shows the offer; the last block turns Wi-Fi off and
        // then expects no dialog.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(offer.isShowing());
        assertTrue(ShadowLog.getLogsForTag("states").isEmpty());
        controller.destroy();

        start();
        // Accepting must log "wifi off" and then "wifi on" under the states tag, and leave Wi-Fi
        // enabled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("wifi off", ShadowLog.getLogsForTag("states").get(0).msg);
        assertEquals("wifi on", ShadowLog.getLogsForTag("states").get(1).msg);
        assertTrue(Intercom.wifi().isWifiEnabled());
        controller.destroy();

        // Clears the recorded dialogs, so the null check below sees only the third start.
        ShadowAlertDialog.reset();
        Intercom.wifi().setWifiEnabled(false);
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void controlsSwitchShowsAndHidesTheButtons() throws Exception
    {
        start();
        int[] buttons = {R.id.button, R.id.button2, R.id.button3, R.id.button4};
        Button tether = (Button) activity.findViewById(R.id.button3);
        // The label is cleared first, so the assertion proves that switching the controls on sets
        // it.
        tether.setText("");
        // The first click shows all four buttons; the second sets them INVISIBLE, which hides them
        // but keeps their space in the layout.
        activity.findViewById(R.id.switch1).performClick();
        for (int id : buttons) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals("Enable Wifi AP", tether.getText().toString());
        activity.findViewById(R.id.switch1).performClick();
        for (int id : buttons) assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void shareSendsTheStoreLink() throws Exception
    {
        start();
        activity.findViewById(R.id.imageButton2).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only the path and package suffix are checked, leaving the store host free.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/store/apps/details?id=com.lormerex.craigs.lormerex"));
    }

    @Test
    public void restartStopsTheFloatingMicAndListensAgain() throws Exception
    {
        start();
        activity.findViewById(R.id.button).performClick();
        // Intent of the started floating mic, kept to compare with the service stopped later.
        Intent micFloat = shadowOf(activity).getNextStartedService();
        long began = System.currentTimeMillis();
        activity.findViewById(R.id.button2).performClick();
        // The restart click must return within a second; the stop is checked only after 2.1 s, so
        // it may come later.
        assertTrue(System.currentTimeMillis() - began < 1000);
        Thread.sleep(2100);
        assertEquals(micFloat, shadowOf(activity).getNextStoppedService());
        // Listening again means datagrams from another address are played.
        assertTrue(Intercom.playsFrom("127.0.0.2"));
    }

    @Test
    public void hotspotToggleTurnsWifiOffAndRefreshesLater() throws Exception
    {
        start();
        Button tether = (Button) activity.findViewById(R.id.button3);
        tether.performClick();
        // Wi-Fi must be off and the label flipped at once, while the field still shows OWN.
        assertFalse(Intercom.wifi().isWifiEnabled());
        assertEquals("Disable Wifi AP", tether.getText().toString());
        assertEquals(Intercom.OWN, address());
        // With Wi-Fi off a device reports no address; Robolectric keeps the old one
        Intercom.setWifiAddress("0.0.0.0");
        // Sleeps past 5 s, then polls up to 3 s more for the delayed refresh to read the new
        // address.
        Thread.sleep(5000);
        assertTrue(Intercom.within(3000, () -> address().equals("0.0.0.0")));
    }

    @Test
    public void leavingBeforeTheHotspotRefreshEndsTheAudio() throws Exception
    {
        start();
        activity.findViewById(R.id.button3).performClick();
        controller.destroy();
        // Destroyed during the hotspot refresh delay; after 6.5 s the delayed work must not leave
        // audio threads running.
        Thread.sleep(6500);
        ShadowLooper.idleMainLooper();
        assertTrue(Intercom.audioEnded());
        // Started again so that @After has a live screen to destroy.
        start();
    }

    @Test
    public void hotspotSettingsOpensTethering() throws Exception
    {
        start();
        activity.findViewById(R.id.button4).performClick();
        // Expects an explicit component naming the system settings' tethering screen.
        assertEquals("com.android.settings/com.android.settings.TetherSettings",
                shadowOf(activity).getNextStartedActivity().getComponent().flattenToString());
    }

    @Test
    public void reconnectRefreshesTheAddress() throws Exception
    {
        start();
        Intercom.setWifiAddress("127.0.0.7");
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // putExtra replaces the network info on the same intent: a Wi-Fi disconnect must leave the
        // field at OWN, and the connect that follows must show the new address.
        activity.sendBroadcast(change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)));
        ShadowLooper.idleMainLooper();
        assertEquals(Intercom.OWN, address());
        activity.sendBroadcast(change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        ShadowLooper.idleMainLooper();
        assertEquals("127.0.0.7", address());
        // The receiver that ran before has ended: one receiver and one sender
        assertTrue(Intercom.within(2000, () -> Intercom.audioThreads() == 2));
    }

    @Test
    public void optionsMenuHandlesSettings() throws Exception
    {
        start();
        // Lets the toolbar build its menu before the item is looked up.
        ShadowLooper.idleMainLooper();
        Toolbar actionBar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(actionBar.getMenu().findItem(R.id.action_settings) != null);
        // clickMenuItem returns whether the activity reports the item as handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
    }
}

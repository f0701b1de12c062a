/*
 * Robolectric checks of the main screen's first start and of MainActivity.simulateKey. The first
 * test expects the Wi-Fi address in the field, system volume 4, and one sender plus one receiver
 * thread that all end after destroy. The second calls simulateKey with no screen started and
 * expects no audio threads and no Except logs.
 */
package com.lormerex.craigs.lormerex;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void startShowsAddressAndSetsVolume() throws Exception
    {
        ActivityController<MainActivity> controller = Intercom.start();
        MainActivity activity = controller.get();
        assertEquals(Intercom.OWN, ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertEquals(2, Intercom.audioThreads());
        controller.destroy();
        assertTrue(Intercom.audioEnded());
    }

    @Test
    public void simulateKeyInjectsFromAWorkerThread() throws Exception
    {
        MainActivity.simulateKey(KeyEvent.KEYCODE_BACK);
        // Polls for up to 2 s, giving the worker thread time to inject the key and finish.
        assertTrue(Intercom.within(2000, () -> Intercom.audioThreads() == 0));
        assertTrue(ShadowLog.getLogsForTag("Except").isEmpty());
    }
}

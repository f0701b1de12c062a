package com.lormerex.craigs.lormerex;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: this device's Wi-Fi address, the app's start and end, the microphone, what is
 * played, and datagrams on loopback port 5000.
 */
final class Intercom
{
    static final String OWN = "127.0.0.5";
    static final byte FED = 7;
    /** Bytes written to any AudioTrack since start(). */
    static final AtomicInteger played = new AtomicInteger();

    static WifiManager wifi()
    {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static void setWifiAddress(String address) throws Exception
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /** Starts the main screen as the launcher would, with Wi-Fi at OWN. */
    static ActivityController<MainActivity> start() throws Exception
    {
        setWifiAddress(OWN);
        // A paced microphone, as a real one gives 600 bytes every 37.5 ms
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking)
            {
                try { Thread.sleep(37); } catch (InterruptedException e) { return 0; }
                Arrays.fill(data, offset, offset + size, FED);
                return size;
            }
        });
        played.set(0);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends one datagram to port 5000 from the given loopback address. */
    static void send(String from) throws Exception
    {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0));
        socket.send(new DatagramPacket(new byte[600], 600, InetAddress.getByName("127.0.0.1"), 5000));
        socket.close();
    }

    static void touch(View view, int action)
    {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Runs the main looper until the condition holds; false when it does not within the time. */
    static boolean within(long millis, BooleanSupplier condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(50))
        {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper();
        }
        return true;
    }

    /** Sends from the given address until something is played; false when nothing is within 3 s. */
    static boolean playsFrom(String from) throws Exception
    {
        played.set(0);
        for (int i = 0; i < 30 && played.get() == 0; i++)
        {
            send(from);
            Thread.sleep(100);
        }
        return played.get() > 0;
    }

    /** A socket on 127.0.0.255:5000, the broadcast address of OWN, which takes what the app sends first. */
    static DatagramSocket tap() throws Exception
    {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.255", 5000));
        return socket;
    }

    /** Datagrams of the fed audio that the tap receives within the time. */
    static int received(DatagramSocket tap, int millis) throws Exception
    {
        int count = 0;
        tap.setSoTimeout(millis);
        DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
        try
        {
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; )
            {
                tap.receive(packet);
                if (packet.getLength() == 600 && packet.getData()[0] == FED) count++;
            }
        }
        catch (SocketTimeoutException e)
        {
        }
        return count;
    }

    /** Live threads that run the app's audio loops. */
    static int audioThreads()
    {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
        {
            for (StackTraceElement frame : stack)
            {
                if (frame.getClassName().startsWith("com.lormerex.craigs.lormerex.") && frame.getMethodName().equals("run"))
                {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** Whether every audio thread ends within 5 s. */
    static boolean audioEnded() throws Exception
    {
        return within(5000, () -> audioThreads() == 0);
    }

    /** Sockets that this process holds open. */
    static int sockets()
    {
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            try { if (Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:")) count++; }
            catch (IOException e) { }
        }
        return count;
    }
}

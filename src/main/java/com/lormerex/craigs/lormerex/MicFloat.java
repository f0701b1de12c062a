/*
 * Runs a push-to-talk intercom as a service, with a floating button drawn over other apps.
 * onStartCommand reads this device's IP and broadcast address from the intent, adds the button,
 * then starts one sender thread and one receiver thread that share the volatile running and
 * talking flags. While the button is held, talking is set: the sender reads microphone chunks and
 * broadcasts them as UDP datagrams, and the receiver drops what arrives. Otherwise the receiver
 * plays datagrams from other addresses. onDestroy clears running, removes the button and closes
 * the receiving socket so both loops end.
 */
package com.lormerex.craigs.lormerex;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The floating mic: a push-to-talk button over other apps that takes over from the main screen's
 * audio. Held, it sends the microphone to the broadcast address; otherwise it plays what other
 * devices send to the same port.
 */
public class MicFloat extends Service
{
    /**
     * One port serves as both the broadcast destination and the local receive port, so every
     * device talks and listens on the same number.
     */
    private int port = 5000;
    /**
     * Bytes per datagram and per receive buffer: 8000 samples/s of 16-bit mono is 16000 bytes/s,
     * so 600 bytes hold 300 samples, or 37.5 ms of sound.
     */
    private int BufferSize = 600;
    /**
     * Sender and receiver must agree on rate, channels and encoding, since the datagrams carry raw
     * PCM with no header.
     */
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    // Written on the main thread, read by the audio threads
    private volatile boolean running = true;
    private volatile boolean talking = false;

    WindowManager windowManager;
    ImageButton floatButton;
    /**
     * Null when onStartCommand has not run; onDestroy checks for that before closing.
     */
    DatagramSocket socketrecv;
    String broadcastAddress;
    /**
     * This device's own address as text, compared with each datagram's source so that its own
     * broadcasts coming back on the port are not played.
     */
    String ip;

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A repeated start while the button exists is ignored, so no second button or second pair
        // of audio threads is created; the extras of later intents are not read.
        if(floatButton == null)
        {
            ip = intent.getStringExtra("ip");
            broadcastAddress = intent.getStringExtra("broadcastAddress");
            showButton();
            startStreaming();
            startReceiving();
        }
        // If the process is killed the service is not recreated, so the button and audio stay gone
        // until a new start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // When idle, the sender notices running within about 20 ms; when talking, it notices after
        // its current read of about 37.5 ms.
        running = false; talking = false;
        // Needs showButton to have run, i.e. onStartCommand before destroy, since windowManager is
        // set there.
        windowManager.removeView(floatButton);
        // Closing the socket ends the receiver's wait
        if(socketrecv != null) socketrecv.close();
        super.onDestroy();
    }

    private void showButton()
    {
        floatButton = new ImageButton(this);
        floatButton.setImageResource(R.mipmap.wticonb);
        floatButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // ACTION_CANCEL is handled like ACTION_UP, so a gesture the system takes away does
                // not leave the microphone sending.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    talking = true; floatButton.setImageResource(R.mipmap.wticona);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    talking = false; floatButton.setImageResource(R.mipmap.wticonb);
                }
                // Returning true claims the whole gesture; without it the button would not receive
                // the later UP or CANCEL.
                return true;
            }
        });
        // TYPE_PHONE puts the window above other apps, and FLAG_NOT_FOCUSABLE leaves key input to
        // whatever is underneath; WRAP_CONTENT sizes the window to the icon.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatButton, params);
    }

    private void startStreaming()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The recorder's internal buffer is the platform minimum; each read below blocks
                // until 600 bytes are captured, which paces the loop at about one packet per 37.5
                // ms.
                int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                AudioRecord audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufSize);
                byte[] buffer = new byte[BufferSize];
                try
                {
                    DatagramSocket socket = new DatagramSocket();
                    // An unresolvable address throws UnknownHostException, an IOException; the
                    // outer catch logs it, and the recorder is still released below.
                    InetAddress destination = InetAddress.getByName(broadcastAddress);
                    // Recording starts once and continues for the service's whole life; while idle
                    // the loop just does not read.
                    audioRecorder.startRecording();
                    while(running)
                    {
                        // Not talking: the flag is polled every 20 ms without touching the socket.
                        if(!talking) { Thread.sleep(20); continue; }
                        int bytes_read = audioRecorder.read(buffer, 0, buffer.length);
                        if(bytes_read > 0)
                        {
                            // A failed send is only logged, so one network error does not end the
                            // sender.
                            try { socket.send(new DatagramPacket(buffer, bytes_read, destination, port)); }
                            catch (IOException e) { Log.e("MicFloat", e.toString()); }
                        }
                    }
                    // Reached only once running is false; an exception skips these two lines, but
                    // the release after the catch still runs.
                    socket.close();
                    audioRecorder.stop();
                }
                catch (IOException | InterruptedException e) { Log.e("MicFloat", e.toString()); }
                audioRecorder.release();
            }
        }).start();
    }

    private void startReceiving()
    {
        try
        {
            // Bound here, before the thread starts, so that onDestroy can always close it
            socketrecv = new DatagramSocket(null);
            // Must be set before bind, so port 5000 can be bound while another socket with the
            // same option holds it, or while it is still lingering.
            socketrecv.setReuseAddress(true);
            socketrecv.bind(new InetSocketAddress(port));
        }
        catch (IOException e) { Log.e("MicFloat", e.toString()); return; }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, minBufSize, AudioTrack.MODE_STREAM);
                byte[] buffer = new byte[BufferSize];
                track.play();
                try
                {
                    while(running)
                    {
                        // A fresh packet each time restores the full 600-byte length; receive
                        // shrinks a packet's length to the last datagram, so a reused one would
                        // truncate later, longer datagrams.
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        // Blocks until a datagram arrives; anything longer than 600 bytes is cut
                        // to 600.
                        socketrecv.receive(packet);
                        // Skip what this device sends itself, and everything while talking
                        if(!talking && !packet.getAddress().getHostAddress().equals(ip))
                        {
                            // Writes only the bytes received; in stream mode write blocks when the
                            // track is full, which paces playback.
                            track.write(buffer, 0, packet.getLength());
                        }
                    }
                }
                catch (IOException e) { Log.d("MicFloat", "receiver closed"); }
                // Reached when close from onDestroy makes receive throw, or when running is false
                // and one more datagram wakes the loop.
                socketrecv.close();
                track.stop();
                track.release();
            }
        }).start();
    }
}

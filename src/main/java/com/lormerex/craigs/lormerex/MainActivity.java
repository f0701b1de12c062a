/*
 * Runs a push-to-talk voice link over UDP on the local Wi-Fi network or on the device's own
 * hotspot. GetNewIP works out this device's IPv4 address and a matching .255 broadcast address.
 * MakeConnection and the restart button then flag any running audio threads to stop, clear the
 * flag, and start one receiver (startReceiving) and one sender (startStreaming). Both threads
 * share the volatile flags stop, status_send and status_recv: holding the talk button makes the
 * sender broadcast microphone audio to port 5000 while the receiver pauses. Connectivity and
 * hotspot broadcasts re-run the address and connection steps.
 */
package com.lormerex.craigs.lormerex;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
{
    public PowerManager.WakeLock mWakeLock;
    BroadcastReceiver connectivityReceiver;
    ImageButton shareButton;
    /**
     * Tracks which of the two backgrounds FlashTask last set; it starts true to match bk1, which
     * onCreate sets.
     */
    boolean backgroundToggle=true;
    LinearLayout layout;
    ImageButton talkButton;
    Button micButton;
    Button restartButton;
    Button tetherButton;
    Button tetherSettingsButton;
    Intent micServiceIntent;
    Switch controlsSwitch;
    IntentFilter hotspotFilter;
    public Handler mHandler = new Handler();
    Timer delayTimer = new Timer();
    /**
     * Created with the activity on the main thread, so work posted to it by GetDelayedIP runs on
     * the UI thread.
     */
    final Handler handler = new Handler();
    /**
     * When true, both audio loops leave and release their socket and audio object. It is set back
     * to false only after a pause, so that new threads started afterwards keep running.
     */
    volatile Boolean stop = false;
    boolean tethering = false;
    /**
     * Remembers that Wi-Fi was switched off to make room for the hotspot, so disabling the hotspot
     * can turn Wi-Fi back on.
     */
    boolean WifiWasOn = false;
    /**
     * Bytes per UDP packet on both sides. At 8000 Hz mono 16-bit (16000 bytes/s), 600 bytes holds
     * 300 samples, or 37.5 ms of audio.
     */
    int BufferSize = 600;
    /**
     * Both the destination port of sent packets and the local port the receiver binds.
     */
    private int port=5000;


    private int sampleRate = 8000 ;
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Sender records and sends only while this is true; the talk button sets it and clears
     * status_recv at the same moment.
     */
    private volatile boolean status_send = true;
    /**
     * Receiver reads and plays packets only while this is true, so the device does not play audio
     * while its user is talking.
     */
    private volatile boolean status_recv = true;
    Timer timer;
    FlashTask flashTask;
    TimerTask scanTask;
    String broadcastAddress;
    /**
     * This device's own IPv4 address; the receiver compares each packet's source with it to drop
     * its own broadcasts.
     */
    String ip;
    private Button SinButton;
    private EditText target;
    private Button startButton, stopButton, recvButton,recvstopButton;
    public byte[] buffer;

    /**
     * Time of the last talk press; ACTION_UP turns it into lastDuration in milliseconds.
     */
    long lastDown;
    long lastDuration;

    // Refresh the addresses once the hotspot reports that it is enabled
    private final BroadcastReceiver hotspotReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())
                    && 3 == intent.getIntExtra("wifi_state", 0) % 10)
            {
                GetNewIP();
            }
        }
    };

    @Override
    public void onResume()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // target is assigned in onCreate, which runs before the first onResume, so the keyboard
        // can be hidden for that field here.
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        super.onResume();
    }

    private void setWifiTetheringEnabled(boolean enable) {
        // Looks up setWifiApEnabled by name through reflection and calls it with a null first
        // argument and the wanted state. Any exception is swallowed and the loop stops at the
        // first match, so if the call fails or the method is absent, nothing changes and nothing
        // is reported.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
        for (Method method: wmMethods) {
            if (method.getName().equals("setWifiApEnabled")) {
                try {
                    method.invoke(wifiManager, null, enable);
                } catch (Exception ex) {
                }
                break;
            }
        }
    }

    /**
     * Returns the first non-loopback 4-byte (IPv4) address on any interface whose name contains
     * "wlan". It returns null when there is none or when listing interfaces throws, and GetNewIP
     * treats that null as "no usable Wi-Fi address".
     */
    public String getWifiApIpAddress()
    {
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                if(intf.getName().contains("wlan"))
                {
                    for (Enumeration<InetAddress>enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress())
                        {
                            if (inetAddress.getAddress().length == 4) return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        }
        catch
                (SocketException ex)
        {
        }

        return null;
    }

    /**
     * Fills ip and broadcastAddress, preferring the connected Wi-Fi address and falling back to
     * the hotspot's wlan address, then shows ip in the target field.
     */
    private void GetNewIP()
    {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        broadcastAddress = ip.substring(0, ip.lastIndexOf(".")); broadcastAddress += ".255";
        String apAddress = getWifiApIpAddress();
        GetApkStr();
        boolean wifiEnabled = CheckWifi();

        // Wi-Fi reported on while no wlan interface has an IPv4 address is treated as a fault, and
        // the user is offered a Wi-Fi restart.
        if((wifiEnabled)&&(apAddress==null))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Possible Wifi Fault Detected..");
            builder.setMessage("Click Yes To Restart WIFI" )
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            // Runs on the UI thread, so the 700 ms gap between switching Wi-Fi off
                            // and on blocks the screen for that long.
                            toggleWiFi(false);
                            try {
                                Thread.sleep(700);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            toggleWiFi(true);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            dialog.cancel();
                        }
                    })
            ;

            final AlertDialog alert = builder.create();
            alert.show();
        }

        if(broadcastAddress.equals("0.0.0.255"))
        {
            broadcastAddress = apAddress;
            if(broadcastAddress != null) {
                ip = broadcastAddress;
                broadcastAddress=broadcastAddress.substring(0, broadcastAddress.lastIndexOf(".")); broadcastAddress += ".255";
            }
            else broadcastAddress = "0.0.0.0";
        }


        target.setText(ip);
    }


    @Override
    public void onBackPressed()
    {
        // status_send is cleared as well as stop, because the sender's inner loop checks only
        // status_send and would otherwise keep recording.
        stop = true; status_recv=false; status_send=false;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Both receivers are registered in onCreate, so each unregister here has a matching
        // registration.
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(hotspotReceiver);
        delayTimer.cancel(); if(timer!=null) timer.cancel();
        stop = true; status_recv=false; status_send=false;
        // The 100 ms pause lets the receiver, whose receive times out every 100 ms, see stop
        // before the mic service is stopped.
        try { Thread.sleep(100); } catch (InterruptedException e) {e.printStackTrace(); }
        if(micServiceIntent!=null) { stopService(micServiceIntent); micServiceIntent=null; }
        super.onDestroy();
    }

    /**
     * Sends a key press and release from a new thread, because Instrumentation's synchronous key
     * methods may not run on the main thread; failures are only logged.
     */
    public static void simulateKey(final int KeyCode)
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyCode);
                }
                catch (Exception e)
                {
                    Log.e("Except", e.toString());
                }
            }
        }.start();
    }

    private String GetApkStr()
    {
        return this.getClass().getPackage().getName();
    }

    public boolean CheckWifi()
    {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }
    /**
     * Only calls setWifiEnabled when the current state differs from the one asked for, so repeated
     * calls with the same value do nothing.
     */
    public void toggleWiFi(boolean status)
    {
        if(status==true) { Log.d("states","wifi on"); } else { Log.d("states","wifi off"); }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnabled = wifiManager.isWifiEnabled();
        if (status == true && !wifiEnabled) { wifiManager.setWifiEnabled(true); }
        else if (status == false && wifiManager.isWifiEnabled()) { wifiManager.setWifiEnabled(false); }
    }

    /**
     * Synchronized on the activity, the same lock the restart button's thread takes, so a restart
     * and a connection never tear down and start threads at the same time.
     */
    private synchronized void MakeConnection()
    {
        boolean wifiEnabled = CheckWifi();
        // When Wi-Fi is off, the hotspot state decides whether the device is serving as the access
        // point.
        if(wifiEnabled==true) { tethering = false; WifiWasOn = true; } else { tethering = ApManager.isApOn(getBaseContext());
        }

        GetNewIP();

        try
        {
            Thread.sleep(100);
            // Old loops exit on stop, status_recv is set so the new receiver listens at once, and
            // status_send stays false until the talk button is held. The 200 ms wait lets the old
            // receiver pass a 100 ms receive timeout and see stop before it is cleared.
            stop = true; status_recv=true; status_send=false;
            Thread.sleep(200);
            stop = false; // stop=false will open up a new SOCKET
            Thread.sleep(100);
            startReceiving();
            Thread.sleep(100);
            startStreaming();
            Thread.sleep(100);
        }
        catch (InterruptedException e) { e.printStackTrace(); }

    }

    /**
     * Registers the connectivity receiver only once, guarded by the null check. Every broadcast
     * whose network state is CONNECTED re-runs MakeConnection on the main thread.
     */
    private void checkInternetConnection()
    {
        if (connectivityReceiver == null)
        {
            connectivityReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    Bundle extras = intent.getExtras();
                    NetworkInfo info = extras.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if(info.getState() == NetworkInfo.State.CONNECTED) { MakeConnection(); }
                }
            };
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, intentFilter);
        }
    }

    /**
     * Waits 6 s for a freshly enabled hotspot to get its address, then runs MakeConnection on the
     * main thread through handler. Afterwards the field shows broadcastAddress instead of ip.
     */
    public void GetDelayedIP()
    {
        scanTask = new TimerTask()
        {
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        MakeConnection();
                        MainActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                target.setText(broadcastAddress);
                            }
                        });
                    }
                });
            }
        };
        delayTimer.schedule(scanTask, 6000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        target = findViewById(R.id.editText);
        talkButton = findViewById(R.id.imageButton);
        micButton = findViewById(R.id.button);
        restartButton = findViewById(R.id.button2);
        tetherButton = findViewById(R.id.button3);
        tetherSettingsButton = findViewById(R.id.button4);
        controlsSwitch = findViewById(R.id.switch1);
        controlsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked==false)
                {
                    micButton.setVisibility(View.INVISIBLE);
                    restartButton.setVisibility(View.INVISIBLE);
                    tetherButton.setVisibility(View.INVISIBLE);
                    tetherSettingsButton.setVisibility(View.INVISIBLE);
                }
                else
                {

                    micButton.setVisibility(View.VISIBLE);
                    restartButton.setVisibility(View.VISIBLE);
                    tetherButton.setVisibility(View.VISIBLE);
                    tetherSettingsButton.setVisibility(View.VISIBLE);

                    // Refreshes the tether button's label from the real hotspot state each time
                    // the controls are shown.
                    tethering = ApManager.isApOn(getBaseContext());

                    if (tethering == false)
                    {
                        tetherButton.setText("Enable Wifi AP");
                    }
                    else
                    {
                        tetherButton.setText("Disable Wifi AP");
                    }

                }

            }
        });

        shareButton = findViewById(R.id.imageButton2);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Sam's Walky Talky!\n\nA Fun tool to allow you to chat with your voice over wifi on the same network!!\n\n https://play.google.com/store/apps/details?id=" + GetApkStr());
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
        });

        layout = findViewById(R.id.LinLayVert);
        //Creating FlashTask and Timer objects
        timer = new Timer(); flashTask = new FlashTask();
        //Get max available VOL
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);

        // On Lollipop and later the system stream is set to 4, otherwise to 6, with no flags, so
        // no volume panel appears.
        int maxVol=audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {	// Android Lollipop or later
            maxVol = 4;
            audio.setStreamVolume(AudioManager.STREAM_SYSTEM, maxVol, 0);
        }
        else { audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 6, 0); }


        micButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stops the activity's own threads before MicFloat takes over. While
                // micServiceIntent is non-null, the talk button ignores touches.
                stop = true; status_recv=false; status_send=false;
                micServiceIntent = new Intent(getBaseContext(),MicFloat.class);
                micServiceIntent.putExtra("ip", ip).putExtra("broadcastAddress", broadcastAddress);

                startService(micServiceIntent);

                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);

            }
        });

        tetherSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the system tethering settings screen directly by its component name, in a
                // new task.
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });



        restartButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Runs on the UI thread before the background thread starts, so the new sender
                // resolves the refreshed broadcast address.
                GetNewIP();

                // Off the main thread: stops any floating mic service and waits 1.6 s, then flags
                // the old threads to stop and waits 0.5 s before new ones bind the port. The second
                // stopService finds the intent already null. A second press, or MakeConnection,
                // waits for this one to finish.
                new Thread() { public void run() { synchronized (MainActivity.this) {
                try { if(micServiceIntent!=null) stopService(micServiceIntent); micServiceIntent=null; Thread.sleep(1600); }
                catch (InterruptedException e) { e.printStackTrace(); }
                stop = true; status_recv=true; status_send=false;

                try { if(micServiceIntent!=null) stopService(micServiceIntent); micServiceIntent=null; Thread.sleep(500); }
                catch (InterruptedException e) { e.printStackTrace(); }
                stop = false; // stop=false will open up a new SOCKET

                startReceiving();
                startStreaming();
                } } }.start();
            }
        });

        checkInternetConnection();
        hotspotFilter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        registerReceiver(hotspotReceiver, hotspotFilter);


        // Opens the first receiver and sender as soon as the screen is built and the receivers are
        // registered.
        MakeConnection();

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);

        talkButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Holding the button sends and mutes playback; releasing it, or a touch that the
                // system cancels, reverses it. The background flashes every 250 ms while held.
                if((event.getAction() == MotionEvent.ACTION_DOWN)&&(micServiceIntent==null))
                {
                    // A cancelled Timer cannot schedule again, and a TimerTask can run only once,
                    // so both are recreated for each press after the first.
                    if(timer==null) { timer = new Timer();  flashTask = new FlashTask(); }
                    lastDown=System.currentTimeMillis(); status_send=true; status_recv=false;
                    talkButton.setImageResource(R.mipmap.wticona);

                    timer.schedule(flashTask, 250, 250);
                }
                else if((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)&&(micServiceIntent==null))
                {
                    // lastDuration is the length of the press in milliseconds, for example 1200
                    // for a press held 1.2 s.
                    lastDuration=System.currentTimeMillis()-lastDown;
                    status_send=false; status_recv=true;

                    talkButton.setImageResource(R.mipmap.wticonb);

                    timer.cancel(); timer=null; // because of schedule
                }
                // Consuming every event ensures ACTION_UP and ACTION_CANCEL reach this listener
                // after ACTION_DOWN.
                return true;
            }
        });



        layout.setBackgroundResource(R.drawable.bk1);
        tetherButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If Wi-Fi is on, it is switched off and remembered, and the device is taken as
                // not tethering; otherwise the real hotspot state is read.
                boolean wifiEnabled = CheckWifi();
                if(wifiEnabled==true)
                {
                    tethering = false;
                    WifiWasOn=true;
                    toggleWiFi(false);
                }
                else
                {
                    tethering = ApManager.isApOn(getBaseContext());
                }

                if(tethering == false)
                {
                    // After enabling, GetDelayedIP reconnects 6 s later, once the hotspot
                    // interface has an address.
                    setWifiTetheringEnabled(true);
                    tethering = true; tetherButton.setText("Disable Wifi AP"); GetDelayedIP();
                }
                else
                {
                    setWifiTetheringEnabled(false);
                    tetherButton.setText("Enable Wifi AP");
                    tethering = false;
                    // Wi-Fi is restored only if this button turned it off, and the flag is cleared
                    // so it is restored once.
                    if(WifiWasOn==true)
                    {
                        WifiWasOn = false;
                        toggleWiFi(true);
                    }
                }
            }
        });
    }



    /**
     * Starts a new sender thread on each call. Each thread has its own socket, recorder and buffer
     * and runs until stop is set while status_send is false.
     */
    public void startStreaming()
    {
        Thread streamThread = new Thread(new Runnable()
        {
            public void mysleep(Integer time)
            {
                try { Thread.sleep(time); } catch (InterruptedException e) { e.printStackTrace(); }
            }


            @Override public void run()
            {
                try
                {
                    int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,audioFormat);
                    // The socket is left unbound, so it sends from any free local port; only the
                    // destination port is fixed.
                    DatagramSocket socket = new DatagramSocket(); mysleep(100);
                    socket.setReuseAddress(true); mysleep(100);
                    byte[] buffer = new byte[BufferSize];
                    // Resolved once per thread start, so a later change to broadcastAddress only
                    // takes effect after MakeConnection or the restart button starts a new sender.
                    InetAddress destination = InetAddress.getByName(broadcastAddress);
                    // The recorder's internal buffer uses the platform minimum for 8000 Hz mono
                    // 16-bit, while each read takes up to 600 bytes.
                    AudioRecord audioRecorder = new AudioRecord (MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,audioFormat, minBufSize );
                    int bytes_read = 0; audioRecorder.startRecording();
                    while(!stop)
                    {
                        // Reads block until the recorder has data, and each read is sent as a
                        // single packet of exactly bytes_read bytes. The inner loop checks only
                        // status_send, so stop takes effect after the talk button is released.
                        while(status_send==true)
                        {
                            bytes_read = audioRecorder.read(buffer, 0, buffer.length);
                            if(bytes_read > 0)
                            {
                                DatagramPacket packet = new DatagramPacket(buffer, bytes_read, destination, port);
                                try { socket.send(packet); } catch (IOException e) { Log.e("VS", "IOException"); }
                            }
                        }

                    }
                    // Closes the socket and then stops and releases the recorder, freeing the
                    // microphone for the next sender or for MicFloat.
                    socket.disconnect(); socket.close(); mysleep(100);
                    audioRecorder.stop(); mysleep(100);
                    audioRecorder.release(); mysleep(100);
                }
                catch (UnknownHostException e) { Log.e("VS", "UnknownHostException"); }
                catch (IOException e) { Log.e("VS", "IOException"); }

            }
        });


        streamThread.start();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Fills the action bar from menu_main; returning true shows it.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // The settings item is consumed without doing anything.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Does nothing with a newly delivered intent and does not call super, so the running threads
     * and addresses stay as they are.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {

    }



    /**
     * Starts a new receiver thread on each call; it binds the shared port and plays every packet
     * not sent by this device.
     */
    public void startReceiving()
    {
        Thread recThread = new Thread(new Runnable()
        {
            public void mysleep(Integer time)
            {
                try { Thread.sleep(time); } catch (InterruptedException e) { e.printStackTrace(); }
            }

            @Override
            public void run()
            {
                try
                {

                    // Created unbound so that address reuse can be set before bind. Reuse lets a
                    // new receiver bind the port while an earlier socket on it may still be
                    // closing.
                    DatagramSocket socketrecv = new DatagramSocket(null); mysleep(100);
                    socketrecv.setReuseAddress(true);  mysleep(100);
                    socketrecv.bind(new InetSocketAddress(port));  mysleep(100);
                    // receive gives up every 100 ms, so that stop is seen while nothing arrives
                    socketrecv.setSoTimeout(100);
                    byte[] buffer = new byte[BufferSize];
                    DatagramPacket packet;
                    // The player uses the same rate and format as the sender, so received bytes
                    // can be written straight to it without conversion.
                    int minBufSize = AudioRecord.getMinBufferSize(sampleRate,channelConfig,audioFormat);
                    AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate,channelConfig,audioFormat,minBufSize,AudioTrack.MODE_STREAM);
                    mysleep(100);
                    track.play(); mysleep(100);
                    // While status_recv is false, during talking, the outer loop keeps checking
                    // stop without reading packets.
                    while(!stop)
                    {
                        while(status_recv==true && !stop)
                        {

                            try
                            {
                                packet = new DatagramPacket(buffer , buffer.length );
                                socketrecv.receive(packet);
                                InetAddress sourceIP = packet.getAddress(); String sourceText = sourceIP.toString();
                                String ownText = "/" + ip;
                                // Skip packets sent by this device itself
                                if( !(sourceText.equals(ownText)))
                                {
                                    // Only the received length is played, so a short packet does
                                    // not replay stale bytes left in the buffer.
                                    buffer = packet.getData(); track.write(buffer, 0, packet.getLength());
                                }
                            }
                            catch (SocketTimeoutException e) { }
                            catch (IOException e) {Log.e("VR", "IOException"); }
                        }
                    }

                    // Disconnects and closes the socket before stopping the track, freeing the
                    // port before the audio resources.
                    socketrecv.disconnect(); mysleep(200);
                    socketrecv.close(); mysleep(200);
                    track.stop(); mysleep(200);
                    track.release(); mysleep(200);
                }
                catch (SocketException e) { Log.e("VR", "SocketException"); }
            }
        });
        recThread.start();
    }

    /**
     * Scheduled every 250 ms while the talk button is held; each run hops to the UI thread and
     * swaps the layout background between bk1 and bk2.
     */
    class FlashTask extends TimerTask
    {
        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The 10 ms sleep runs on the UI thread before each swap.
                    try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
                    backgroundToggle=!backgroundToggle;
                    if(backgroundToggle==true) layout.setBackgroundResource(R.drawable.bk1);
                    if(backgroundToggle==false) layout.setBackgroundResource(R.drawable.bk2);

                }
            });
        }
    }

}

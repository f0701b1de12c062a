package com.lormerex.craigs.lormerex;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class ApManager
{
    /**
     * Whether the Wi-Fi hotspot is on, asked of WifiManager's hidden isWifiApEnabled through
     * reflection. False when it cannot be asked.
     */
    public static boolean isApOn(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try
        {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        }
        catch (Exception ex)
        {
            return false;
        }
    }
}

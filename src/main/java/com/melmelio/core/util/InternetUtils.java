package com.melmelio.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melmelio.smart.control.BuildConfig;
import com.melmelio.smart.control.common.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Internet class.
 */

public final class InternetUtils {

    public static final String TAG = "InternetUtils";

    private static BroadcastReceiver sSuggestionReceiver;

    private static ConnectivityManager.NetworkCallback sWifiNetworkCallback;

    /**
     * AWOX access point SSID.
     */
    public final static String AWOX_ACCESS_POINT_SSID = "APConfig";

    /**
     * AWOX access point SSID. (alternate version)
     */
    public final static String AWOX_ACCESS_POINT_SSID_OLD = "Awoxconfig";

    /**
     * SSID end part for 5ghz wifi networks.
     */
    public final static String SSID_END_PART_FOR_5_GHZ_NETWORK = "5ghz";

    /**
     * SSID end part for 5ghz wifi networks. (alternate version)
     */
    public final static String SSID_END_PART_FOR_5_GHZ_NETWORK_ALT = "5g";

    /**
     * SSID values reported when the current SSID cannot be read.
     */
    public final static String UNKOWN_SSID = "unknown ssid";
    /**
     * isUnknownSSID matches both spellings exactly.
     */
    public final static String UNKOWN_SSID_BRACKET = "<unknown ssid>";

    /**
     * Interface listener for checking internet access.
     */
    public interface InternetAccessListener {
        void hasInternet(Boolean has_internet);
    }

    /**
     * Check if Internet is available.
     * @param applicationContext context of the application.
     * @return true if Internet is available, otherwise false.
     */
    public static boolean isInternetAvailable(Context applicationContext) {
        // Only the connected state of Wi-Fi or mobile is checked, not real reachability. A Wi-Fi
        // link to an access point without internet still returns true. Mobile info is null on
        // devices without a mobile network type, hence its check.
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo.isConnected())
            return true;

        NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobileNetworkInfo != null && mobileNetworkInfo.isConnected();
    }

    /**
     * Check if Wi-Fi is available.
     * @param applicationContext context of the application.
     * @return true if Wi-Fi is available, otherwise false.
     */
    public static boolean isWifiAvailable(Context applicationContext) {
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Connecting counts as available, so WifiBroadcastListener stays silent while Wi-Fi is
        // still associating.
        return wifiNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Get the SSID bytes of the current connected Wifi access point.
     *
     * Note: This method should be called only when needed,
     *       because it is obtained using reflection and so it is less safe.
     *
     * @param wifiInfo the wifi info which contains the SSID bytes.
     */
    public static byte[] getOriginalSsidBytes(WifiInfo wifiInfo) {
        // Calls the hidden getWifiSsid and getOctets by reflection to get the raw SSID bytes,
        // unlike the quoted string of getSSID(). Returns null if either method is missing, throws,
        // or getWifiSsid returns null.
        try {
            Method method = wifiInfo.getClass().getMethod("getWifiSsid");
            method.setAccessible(true);
            Object wifiSsid = method.invoke(wifiInfo);

            method = wifiSsid.getClass().getMethod("getOctets");
            method.setAccessible(true);
            return (byte[]) method.invoke(wifiSsid);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method will connect the operating system to a given Access Point.
     * Connection to the given wifi must have been known before.
     *
     * @param AP_SSID access point SSID to connect to
     * @param AP_PASSWORD password of the access point
     * @param wifiManager Wi-Fi manager used to connect
     */
    public static void connectOperatingSystemToWifiAccessPoint(String AP_SSID, String AP_PASSWORD, WifiManager wifiManager) {

        // Works only for networks already saved on the device. Saved SSIDs are stored in quotes,
        // hence the wrapped comparison. Only the first match is used; with no match nothing
        // changes. enableNetwork with true disables the other saved networks before reconnect
        // runs. A SecurityException is only logged.
        try {
            List<WifiConfiguration> mWifiConfigurations = wifiManager.getConfiguredNetworks();
            if (mWifiConfigurations == null) {
                return;
            }
            for (WifiConfiguration wifiConfig : mWifiConfigurations) {
                if (wifiConfig.SSID != null && wifiConfig.SSID.equals("\"" + AP_SSID + "\"")) {
                    Log.i(TAG, "connectOperatingSystemToWifiAccessPoint() connecting to " + wifiConfig.SSID);
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(wifiConfig.networkId, true);
                    wifiManager.reconnect();
                    break;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * This method will stick the connection to a given Access Point.
     *
     * @param AP_SSID access point SSID to connect to
     * @param AP_PASSWORD password of the access point
     * @param wifiManager needed to call wifiManager.getConnectionInfo().getSSID()
     * @param connectivityManager connectivity manager used to request and bind the network
     */
    public static void stickToWifiAccessPoint(final String AP_SSID, String AP_PASSWORD, final WifiManager wifiManager, final ConnectivityManager connectivityManager) {

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // getSSID() returns the name in quotes, hence the quoted comparison below.
                String SSID = wifiManager.getConnectionInfo().getSSID();
                Log.w(TAG, "connectOSToWifiAccessPoint().requestNetwork().onAvailable() ssid = " + SSID + " network : " + network);
                super.onAvailable(network);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectivityManager.bindProcessToNetwork(network);
                    connectivityManager.bindProcessToNetwork(null);
                    // The process is left bound and the callback removed only when the SSID
                    // matches; otherwise the callback stays registered for later onAvailable
                    // calls. Below API 23 nothing is bound.
                    if (SSID.equals("\"" + AP_SSID + "\"")) {
                        Log.w(TAG, "connectOSToWifiAccessPoint().requestNetwork().onAvailable() AP_SSID = " + AP_SSID);
                        connectivityManager.bindProcessToNetwork(network);
                        connectivityManager.unregisterNetworkCallback(this);
                    }
                }
            }
        });
    }

    /**
     * This method will connect operating system to a Wifi Access Point.
     *
     * @param AP_SSID access point SSID to connect to
     * @param AP_PASSWORD password of the access point
     * @param context context of the application
     */
    public static void connectOSToWifiOnAndroid10Plus(String AP_SSID, String AP_PASSWORD, Context context) {

        // The post-connection broadcast is only sent for suggestions that set app interaction
        // required, so that flag is needed for the receiver below to fire.
        WifiNetworkSuggestion suggestion =
                new WifiNetworkSuggestion.Builder()
                        .setSsid(AP_SSID)
                        .setWpa2Passphrase(AP_PASSWORD)
                        .setIsAppInteractionRequired(true)
                        .build();
        final PasspointConfiguration pc = new PasspointConfiguration();
        final List<WifiNetworkSuggestion> list = new ArrayList<WifiNetworkSuggestion>() {{
            add(suggestion);
        }};
        WifiManager wifimgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final int status =  wifimgr.addNetworkSuggestions(list);

        // A failed status is only logged; the receiver is still registered.
        if(status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            Log.e(TAG, "connectOSToWifiOnAndroid10Plus() status = " + status);
        }

        IntentFilter intentFilter = new IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);

        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.getAction().equals(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {
                    Log.i(getClass().getName(), "connectOSToWifiOnAndroid10Plus() intent.getAction() = " + intent.getAction());
                    return;
                } else {
                    Log.w(getClass().getName(), "connectOSToWifiOnAndroid10Plus() CONNECTED TO AP_SSID ! :)");
                }
            }
        };
        Context appContext = context.getApplicationContext();
        if (sSuggestionReceiver != null) {
            appContext.unregisterReceiver(sSuggestionReceiver);
        }
        sSuggestionReceiver = broadcastReceiver;
        appContext.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * This method will connect operating system to a Wifi Access Point.
     *
     * @param AP_SSID access point SSID to connect to
     * @param AP_PASSWORD password of the access point, may be null
     * @param connectivityManager connectivity manager used to request and bind the network
     */
    public static void connectOSToWifi(String AP_SSID, String AP_PASSWORD, final ConnectivityManager connectivityManager) {
        // A null password requests an open network. The process is bound when the network appears;
        // losing or losing it is only logged, so the binding stays until
        // resetStickyWifiPreference.
        Log.w(TAG, "connectOSToWifi() ANDROID Q API : connecting OS to Wifi " + AP_SSID + " ...");

        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        builder.setSsid(AP_SSID);
        if (AP_PASSWORD != null) {
            builder.setWpa2Passphrase(AP_PASSWORD);
        }

        WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();

        final NetworkRequest.Builder request_builder = new NetworkRequest.Builder();
        request_builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Requests include the internet capability by default; removing it lets an access point
        // without internet satisfy the request.
        request_builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        request_builder.setNetworkSpecifier(wifiNetworkSpecifier);

        if (sWifiNetworkCallback != null) {
            connectivityManager.unregisterNetworkCallback(sWifiNetworkCallback);
            sWifiNetworkCallback = null;
        }
        final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                Log.w(TAG, "connectOSToWifi().requestNetwork().onAvailable() network : " + network);
                super.onAvailable(network);
                connectivityManager.bindProcessToNetwork(network);
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                Log.e(TAG, "onLosing");
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.e(TAG, "losing active connection");
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.e(TAG, "onUnavailable");
            }
        };
        connectivityManager.requestNetwork(request_builder.build(), networkCallback);
        sWifiNetworkCallback = networkCallback;
    }

    /**
     * This method will stick process Wi-Fi connection.
     * @param context context of the application
     */
    public static void stickToWifiConnexion(Context context) {
        // Only from API 21. Binds the process to the first Wi-Fi network that appears, even one
        // without internet.
        if (Build.VERSION.SDK_INT >= 21) {
            Log.w(TAG, "stickToWifiConnexion() ...");

            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService((Context.CONNECTIVITY_SERVICE));
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            try {
                manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // bindProcessToNetwork exists from API 23; older versions use the static
                        // setProcessDefaultNetwork.
                        if (Build.VERSION.SDK_INT >= 23) {
                            manager.bindProcessToNetwork(network);
                        } else {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                        // Unregistered after the first bind, so later network changes do not
                        // rebind.
                        manager.unregisterNetworkCallback(this);
                    }
                });
            } catch (java.lang.SecurityException e) {
                // requestNetwork throws SecurityException without the needed network permission;
                // it is logged and nothing is bound.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * This method will disable sticky Wi-Fi connection.
     *
     * @param context context of the application
     */
    public static void resetStickyWifiPreference(Context context) {

        Log.w(TAG, "resetStickyWifiPreference()");

        // Binding to null restores default routing. Below API 21 nothing is done.
        if (Build.VERSION.SDK_INT >= 23) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.bindProcessToNetwork(null);
            if (sWifiNetworkCallback != null) {
                connectivityManager.unregisterNetworkCallback(sWifiNetworkCallback);
                sWifiNetworkCallback = null;
            }
        } else if (Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    /**
     * This method will get the network SSID from the WifiConfiguration removing the quote surrounding.
     * @param SSID SSID to remove leading & ending quotes from
     * @return SSID without quotes
     */
    public static String removeQuote(String SSID) {
        // The length check keeps a lone quote from counting as both ends. "\"Home\"" gives "Home",
        // "\"\"" gives the empty string, and null is returned unchanged.
        if (SSID != null && SSID.length() >= 2 && SSID.startsWith("\"") && SSID.endsWith("\"")){
            return SSID.substring(1, SSID.length() - 1);
        }
        return SSID;
    }

    /**
     * This method will get the network InetAddress from integer.
     * @param hostAddress host address to convert
     * @return InetAddress converted from integer
     */
    public static InetAddress intToInetAddress(int hostAddress) {
        // The low byte becomes the first octet: 0x0101A8C0 gives 192.168.1.1.
        byte[] addressBytes = { (byte)(0xff & hostAddress),
                (byte)(0xff & (hostAddress >> 8)),
                (byte)(0xff & (hostAddress >> 16)),
                (byte)(0xff & (hostAddress >> 24)) };

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress only fails on a wrong length, and the array always holds 4 bytes.
            throw new AssertionError();
        }
    }

    /**
     * This method will get the string IP from integer.
     * @param i integer to convert to IP
     * @return IP string converted from integer
     */
    public static String intToIp(int i) {
        return ((i >> 24 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ((i >> 8 ) & 0xFF) +
                "." +  (i & 0xFF);
    }

    /**
     * This method will get the current IP address.
     *
     * @param context context of the application
     * @return the IP address
     */
    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        int ipAddress = dhcp.ipAddress;
        // substring(1) drops the leading "/" that toString() adds to an address that has no host
        // name.
        return InternetUtils.intToInetAddress(ipAddress).toString().substring(1);
    }

    /**
     * Checks if SSID is the AWOX device access point by verifying if it starts with APConfig/Awoxconfig
     * @param SSID SSID to check
     * @return true if the SSID starts with APConfig or Awoxconfig, otherwise false
     */
    public static boolean isAwoxDeviceAccessPoint(String SSID) {

        if (SSID == null) {
            Log.e(TAG, "isAwoxDeviceAccessPoint() SSID parameter is null");
            return false;
        }

        // Prefix match, case-sensitive: "APConfig_12" is true, "apconfig" is false.
        if (SSID.startsWith(InternetUtils.AWOX_ACCESS_POINT_SSID)
                || SSID.startsWith(InternetUtils.AWOX_ACCESS_POINT_SSID_OLD)
                ) {
            return true;
        }

        return false;
    }

    /**
     * Checks if a Wifi network is 5Ghz band by looking for specific string inside its SSID
     * @param SSID SSID to check
     * @return true if the SSID ends with 5ghz or 5g, otherwise false
     */
    public static boolean is5GhzWifiNetwork(String SSID) {

        if (SSID == null) {
            Log.e(TAG, "is5GhzWifiNetwork() SSID parameter is null");
            return false;
        }

        // Lower-cased first, so "MyNet-5G" and "MyNet_5GHz" are true. This is a guess from the
        // name alone, not the real band.
        SSID = SSID.toLowerCase();

        if (SSID.endsWith(InternetUtils.SSID_END_PART_FOR_5_GHZ_NETWORK)
                || SSID.endsWith(InternetUtils.SSID_END_PART_FOR_5_GHZ_NETWORK_ALT)) {
            return true;
        }

        return false;
    }

    /**
     * URL to check web access.
     */
    public final static String CHECK_INTERNET_ACCESS_URL = BuildConfig.CHECK_INTERNET_ACCESS_URL;

    /**
     * Check if the device can access the Internet.
     * @param context context of the application
     * @param listener interface callback when request is complete
     */
    public static void isInternetAccessWorking(Context context, final InternetAccessListener listener) {

        // Any error, including an HTTP error status, reports false. Volley delivers both callbacks
        // on the main thread. Each call creates a new request queue.
        StringRequest request = new StringRequest(Request.Method.GET, InternetUtils.CHECK_INTERNET_ACCESS_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.hasInternet(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.hasInternet(false);
            }
        });

        final RequestQueue rQueue = Volley.newRequestQueue(context);
        rQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> finishedRequest) {
                rQueue.stop();
            }
        });
        rQueue.add(request);
    }

    /**
     * Checks if Wifi with Internet is connected.
     * @param context needed to find the service CONNECTIVITY_SERVICE
     * @return true it wifi is connected and has Internet, otherwise false
     */
    public static boolean isWifiConnectedToInternet(Context context) {

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any connected active network passes this check, Wi-Fi or not; the ping result decides.
        // waitFor blocks until ping exits, so this must run off the main thread.
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec("ping -c 1 " + BuildConfig.PING_HOST);
                boolean  fWifiConnected = (process.waitFor() == 0);
                if (fWifiConnected) {
                    return fWifiConnected;
                }
            } catch (Exception e) {
                // treated as no connectivity
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }

        return false;
    }

    /**
     * Exact, case-sensitive match; null gives false.
     */
    public static boolean isUnknownSSID(String SSID) {
        return (UNKOWN_SSID.equals(SSID) || UNKOWN_SSID_BRACKET.equals(SSID));
    }
}

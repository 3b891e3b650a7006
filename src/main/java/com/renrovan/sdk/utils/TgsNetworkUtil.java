/*
 * Reports whether a VPN transport is present by asking ConnectivityManager for network
 * capabilities, first on the active network and then on every known network. It returns false for
 * a null context, a missing service, no networks or any exception, so false means no VPN was
 * detected, not that one is proven absent.
 */
package com.renrovan.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.renrovan.sdk.debug.Debug;

public class TgsNetworkUtil {

    private static final String TAG = "NetworkUtil";

    /**
     * A SecurityException, such as one raised without network-state permission, is caught and
     * reported as false, so this method does not throw.
     */
    public static boolean isVPNConnected(Context context) {
        if(context == null){
            Debug.D(TAG,"Context is null");
            return false;
        }

        try{
            ConnectivityManager connectivityManager = 
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null){
                Debug.D(TAG,"ConnectivityManager is null");
                return false;
            }

            // Check the active network
            Network activeNetwork = connectivityManager.getActiveNetwork();
            // A miss here is not final; the loop below also checks networks other than the active
            // one.
            if(activeNetwork != null){
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if(capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                    Debug.D(TAG,"VPN is connected on active network");
                    return true;
                }
            }

            // Check all networks if no VPN found on active
            Network[] networks = connectivityManager.getAllNetworks();
            // An empty list ends the check with false, since the active network was already
            // inspected above.
            if(networks == null || networks.length == 0){
                Debug.D(TAG,"No networks available");
                return false;
            }

            // Iterate through all networks to find VPN
            for(Network network : networks){
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if(capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                    Debug.D(TAG,"VPN is connected on network: "+network);
                    return true;
                }
            }
            
            Debug.D(TAG,"No VPN connection found");
            return false;
            
        } catch (SecurityException e) {
            Debug.D(TAG,"Security exception while checking VPN status: "+e.getMessage());
            return false;
        } catch (Exception e) {
            Debug.D(TAG,"Unexpected error while checking VPN status: "+e.getMessage());
            return false;
        }
    }
}

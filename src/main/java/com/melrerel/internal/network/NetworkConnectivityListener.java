/*
 * Turns the system's connectivity broadcasts into Boolean events on the event bus, and gives
 * NetworkManager a direct check of the current state.
 */
package com.melrerel.internal.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melrerel.internal.eventbus.EventBus;

/**
 * Publishes on each connectivity change whether the active network is connected.
 */
public class NetworkConnectivityListener extends BroadcastReceiver {

    private final EventBus eventBus;

    public NetworkConnectivityListener(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Published as a boxed Boolean, so a subscriber must pass Boolean.class; while no one
        // listens on the key, the value waits in the bus for the first subscriber.
        eventBus.publish("NetworkConnectivityListener.event.key", isConnected(context));
    }

    static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is none, so it counts as disconnected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}

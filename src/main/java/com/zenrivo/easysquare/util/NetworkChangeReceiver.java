package com.zenrivo.easysquare.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the connectivity broadcasts and posts a NetworkChangeEvent on the EventBus, on which
 * the QueueControllers work their serial queues again.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new NetworkChangeEvent(ConnectivityUtil.isConnectedToNetwork(context)));
    }

    public static class NetworkChangeEvent {
        public final boolean hasNetwork;

        public NetworkChangeEvent(boolean hasNetwork) {
            this.hasNetwork = hasNetwork;
        }
    }
}

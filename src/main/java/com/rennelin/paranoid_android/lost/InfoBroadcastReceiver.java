package com.rennelin.paranoid_android.lost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each broadcast it gets (boot, alarm change, power, screen on and off) to InfoService,
 * which acts on the broadcast's action.
 */
public class InfoBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action is kept; the broadcast's extras and data are not passed on to
        // InfoService.
        Intent service = new Intent(intent.getAction(), null, context, InfoService.class);
        context.startService(service);
    }
}

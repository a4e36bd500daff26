package dravarex.gayde.communication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push broadcast (com.google.android.c2dm.intent.RECEIVE) and hands its extras to
 * GcmMessageService, keeping the device awake until the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The push itself (action and extras), addressed to the service.
        Intent service = new Intent(intent);
        // The copy keeps the action and extras; the component makes it explicit, so only
        // GcmMessageService receives it.
        service.setComponent(new ComponentName(context, GcmMessageService.class));
        startWakefulService(context, service);
    }
}

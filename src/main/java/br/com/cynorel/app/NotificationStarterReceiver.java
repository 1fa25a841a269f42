/*
 * Schedules NotificationVisitService to run about every eight hours through an inexact repeating
 * alarm, whenever this receiver gets a broadcast.
 */
package br.com.cynorel.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationStarterReceiver extends BroadcastReceiver {
   
   @Override
   public void onReceive(Context context, Intent intent) {
      AlarmManager service = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      Intent i = new Intent(context, NotificationVisitService.class);
      PendingIntent pending = PendingIntent.getService(context, 0, i, 0);
      // The RTC trigger of 15000 ms is 15 seconds after the epoch and already past, so the first
      // run comes at once.
      service.setInexactRepeating(AlarmManager.RTC, 15000L, AlarmManager.INTERVAL_HOUR * 8, pending);
   }
   
}

/*
 * Whenever this receiver gets a broadcast, it reschedules the inexact repeating alarm that fires
 * AlarmReceiver, unless the "setalarm" preference is false.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        turnonalarm(context)
    }

    fun turnonalarm(context: Context) {
        val sp = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
        val alarmEnabled = sp.getBoolean("setalarm", true)
        if (alarmEnabled) {
            // Both values come from "pref"; the repeat interval defaults to 24*60*60*1000 =
            // 86,400,000 ms, one day.
            val datemillis = sp.getLong("remindertime", 55_800_000)
            val repeattime = sp.getLong("repeattime", 24 * 60 * 60 * 1000)

            val alarmIntent = Intent(context, AlarmReceiver::class.java)
            // An equal PendingIntent (same receiver, request code 0) makes AlarmManager replace
            // any earlier alarm rather than add another.
            val pendingIntent: PendingIntent =
                PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val manager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            manager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                datemillis,
                repeattime,
                pendingIntent
            )


        }
    }

    companion object {
        private val TAG = BootReceiver::class.java.simpleName
    }
}

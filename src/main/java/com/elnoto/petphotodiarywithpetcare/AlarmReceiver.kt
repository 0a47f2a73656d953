/*
 * Posts a reminder notification whenever the repeating alarm broadcast arrives, except on the very
 * first broadcast, which only flips a saved flag. onReceive registers the channel, picks one of
 * five reminder strings at random and builds a notification whose tap reopens SplashActivity with
 * a "notification" extra. createNotificationChannel must run before posting so that the
 * "life_diary" channel exists on API 26+.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Random

class AlarmReceiver: BroadcastReceiver() {

    companion object {
        private val DEBUG_TAG = AlarmReceiver::class.java.simpleName
    }

    override fun onReceive(context: Context, intent: Intent) {

        // The "notification" preference starts at 0, so the first broadcast after install only
        // sets it to 1 and posts nothing; every later broadcast reaches the else branch.
        val sp = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
        if (sp.getInt("notification", 0)==0) {
            val spe = context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            spe.putInt("notification", 1)
            // commit writes synchronously, so the flag is stored before onReceive returns.
            spe.commit()
        } else {

            createNotificationChannel(context)

            //create random reminder message
            val msgs: MutableList<String> = ArrayList()
            msgs.add(context.resources.getString(R.string.notification_msg1))
            msgs.add(context.resources.getString(R.string.notification_msg2))
            msgs.add(context.resources.getString(R.string.notification_msg3))
            msgs.add(context.resources.getString(R.string.notification_msg4))
            msgs.add(context.resources.getString(R.string.notification_msg5))
            val min = 0
            // min 0 and max 4 give nextInt(5) + 0, an index from 0 to 4 that covers every added
            // message.
            val max = msgs.size - 1
            val random = Random()
            val msgidx = random.nextInt(max - min + 1) + min

            //create the notification

            val intent = Intent(context, SplashActivity::class.java) //the launcher routes through the lock
            // The two flags start the launcher as a fresh task, replacing any activities already
            // open in it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra("notification", "reminder")
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes
            // its extras, and FLAG_IMMUTABLE stops the receiving side from filling in or altering
            // the intent.
            val contentIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // The channel id must match the one registered in createNotificationChannel, or API
            // 26+ devices will not show the notification.
            val builder = NotificationCompat.Builder(context, "life_diary")
            // Both branches set the same small icon; only Lollipop and later also get the accent
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_library_books_black_24dp)
                builder.color = ContextCompat.getColor(context, R.color.colorPrimary1)
            } else {
                builder.setSmallIcon(R.drawable.ic_library_books_black_24dp)
            }
            val icon = BitmapFactory.decodeResource(
                context.resources,
                R.mipmap.ic_launcher
            )
            builder
                .setLargeIcon(icon)
                .setContentTitle(context.resources.getString(R.string.reminder))
                .setStyle(NotificationCompat.BigTextStyle().bigText(msgs[msgidx]))
                .setContentIntent(contentIntent)
                .priority = NotificationCompat.PRIORITY_DEFAULT
            // Dismiss the notification when the user taps it
            builder.setAutoCancel(true)

            val notificationManager =
                NotificationManagerCompat.from(context)
            // A fixed id of 0 means each new reminder replaces the one still showing instead of
            // stacking.
            notificationManager.notify(0 /* ID of notification */, builder.build())
        }
    }

    private fun createNotificationChannel(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val name = "Life diary"
            val description = "Life diary reminder"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Registering the same id again on every broadcast keeps the existing channel rather
            // than creating a duplicate.
            val channel = NotificationChannel("life_diary", name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

}

/*
 * Drives SettingsActivity and the app's launch path under Robolectric, then checks three things:
 * what each Settings row writes to the "pref" preferences, which alarms the shadow AlarmManager
 * holds, and which activity, dialog or toast comes next. Each test first seeds state with
 * onboarded() or direct preference edits. It then builds an activity with settings() or AppHost
 * and reads results back through the prefs, alarms, next() and toast() accessors. row() clicks a
 * row and returns the latest dialog, so widgets inside a dialog are looked up on its result.
 * Delayed work is flushed with advance() or AppHost.idle() before asserting.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** Settings: reminder, appearance, purchase, launch prompts and the other Settings rows. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Computed getters, so every access reads AppHost.app again instead of holding one instance
     * across tests.
     */
    private val app get() = AppHost.app
    private val prefs get() = app.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * Shadow of the real AlarmManager service, so scheduledAlarms lists what the app scheduled
     * without any alarm actually firing.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * One day in milliseconds; the repeat intervals below are multiples of it.
     */
    private val DAY = AlarmManager.INTERVAL_DAY

    /**
     * Seeds pet 1000 named Rex, selects it through babyMilli and sets introtutorial to 1; commit()
     * writes synchronously, so an activity built right after sees the values.
     */
    private fun onboarded() {
        DatabaseHandler(app).addBabyInfo(1000L, "Rex", 0L)
        prefs.edit().putLong("babyMilli", 1000L).putInt("introtutorial", 1).commit()
    }

    /**
     * Onboards first, then setup() runs create, start and resume, so rows can be clicked as soon
     * as this returns.
     */
    private fun settings(): SettingsActivity {
        onboarded()
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /** Taps a Settings row and returns the dialog it shows. */
    private fun row(s: SettingsActivity, id: Int): Dialog {
        s.findViewById<LinearLayout>(id).performClick()
        // If the row shows no dialog, this is whatever dialog was last shown before the click.
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Takes the next intent the app started, so consecutive calls walk the started activities in
     * order.
     */
    private fun next() = shadowOf(app).nextStartedActivity
    /**
     * Runs main-looper tasks posted up to ms ahead, so delayed saves and rescheduling land before
     * the asserts.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun reminderSwitchCancelsAndSchedulesTheAlarm() {
        // The reminder dialog opens with the switch on. Clicking it off clears setalarm and
        // cancels the alarm; clicking it on writes setalarm back and schedules one alarm.
        val sw = row(settings(), R.id.reminderlin).findViewById<Switch>(R.id.alarmswitch)
        assertTrue(sw.isChecked)
        sw.performClick()
        assertFalse(prefs.getBoolean("setalarm", true))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        sw.performClick()
        assertTrue(prefs.getBoolean("setalarm", false))
        // single() also fails if re-enabling left a second alarm behind.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // Same trigger value the launcher test expects for the default reminder, so turning the
        // switch back on reuses the unchanged reminder time.
        assertEquals(55_800_000L, alarm.triggerAtTime)
        assertEquals(DAY, alarm.interval)
        // The PendingIntent must target AlarmReceiver, the receiver the launcher test shows
        // posting the reminder notification.
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
    }

    @Test
    fun reminderRepeatPositionsMapToIntervals() {
        val spinner = row(settings(), R.id.reminderlin).findViewById<Spinner>(R.id.spinner)
        // Flushes work queued while the dialog opened, before any selection is made.
        AppHost.idle()
        // Positions 0, 1 and 2 map to 1, 7 and 31 days. Position 0 comes last so the selection
        // really changes (from 2); setting an unchanged position would not fire the listener.
        for ((position, interval) in listOf(1 to 7 * DAY, 2 to 31 * DAY, 0 to DAY)) {
            spinner.setSelection(position)
            // 600 ms covers the delayed handling; after it, both repeattime and the one
            // rescheduled alarm carry the interval.
            advance(600)
            assertEquals(interval, prefs.getLong("repeattime", 0))
            assertEquals(interval, alarms.scheduledAlarms.single().interval)
        }
    }

    @Test
    fun reminderTimePickerSavesTimeAndReschedules() {
        val d = row(settings(), R.id.reminderlin)
        d.findViewById<TextView>(R.id.alarmtime).performClick()
        // Clicking the time text opens a TimePickerDialog, which becomes the latest dialog.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // updateTime sets 9:30, and the positive button delivers it to the app's listener.
        picker.updateTime(9, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        advance(600)
        // remindertime is a millisecond timestamp. Formatted in the default zone it must read
        // 09:30, and the same value becomes the alarm's trigger.
        val time = prefs.getLong("remindertime", 0)
        assertEquals("09:30", SimpleDateFormat("HH:mm").format(Date(time)))
        // uppercase() keeps the check independent of how the locale cases AM/PM.
        assertEquals("09:30 AM", d.findViewById<TextView>(R.id.alarmtime).text.toString().uppercase())
        assertEquals(time, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun launcherSchedulesDefaultReminderWhoseFirstBroadcastIsSilent() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A first launch with no alarm state schedules the default daily reminder.
        AppHost.launch()
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(55_800_000L, alarm.triggerAtTime)
        assertEquals(DAY, alarm.interval)
        val broadcast = shadowOf(alarm.operation).savedIntent
        // Cancels the alarm so the second launch can be checked on its own for scheduling again.
        app.getSystemService(AlarmManager::class.java).cancel(alarm.operation)
        // The first broadcast only raises the notification counter to 1 and posts nothing.
        AlarmReceiver().onReceive(app, broadcast)
        assertEquals(1, prefs.getInt("notification", 0))
        assertTrue(nm.allNotifications.isEmpty())
        // The second launch schedules nothing, so the default reminder is set up only once.
        AppHost.launch()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Delivering the saved broadcast again now posts one notification; tapping it opens
        // SplashActivity with the reminder extra.
        AlarmReceiver().onReceive(app, broadcast)
        val n = nm.allNotifications.single()
        assertEquals("life_diary", n.channelId)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component?.className)
        assertEquals("reminder", tap.getStringExtra("notification"))
    }

    @Test
    fun bootReceiverReschedulesOnlyWhenAlarmIsSet() {
        // Sets a reminder time and a weekly repeat but leaves setalarm unset, so boot must treat a
        // missing flag as on and reuse both stored values.
        prefs.edit().putLong("remindertime", 34_200_000L).putLong("repeattime", 7 * DAY).commit()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(34_200_000L, alarm.triggerAtTime)
        assertEquals(7 * DAY, alarm.interval)
        // Clears the alarm so the second boot's outcome is seen alone.
        app.getSystemService(AlarmManager::class.java).cancel(alarm.operation)
        prefs.edit().putBoolean("setalarm", false).commit()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun freeThemeIsSavedAndHomeRestarted() {
        // img2 is a free theme. Clicking it stores BlueTheme and restarts Home with
        // FLAG_ACTIVITY_CLEAR_TOP, which clears activities above it.
        row(settings(), R.id.themelin).findViewById<ImageView>(R.id.img2).performClick()
        assertEquals(R.style.BlueTheme, prefs.getInt("theme", 0))
        val home = next()
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun premiumThemesAreRefusedWhileUnpaid() {
        val s = settings()
        // While premiumuser is unset, each of these six swatches toasts the subscribe message,
        // opens PurchaseActivity and leaves theme unwritten.
        for (id in listOf(R.id.img0, R.id.img5, R.id.img6, R.id.img7, R.id.img8, R.id.img9)) {
            row(s, R.id.themelin).findViewById<ImageView>(id).performClick()
            assertEquals(app.getString(R.string.please_subscribe_for_themes), toast())
            assertEquals(PurchaseActivity::class.java.name, next().component?.className)
            assertFalse(prefs.contains("theme"))
        }
        // After premiumuser is granted, a new SettingsActivity lets img0 save DarkTheme.
        prefs.edit().putInt("premiumuser", 1).commit()
        val paid = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        row(paid, R.id.themelin).findViewById<ImageView>(R.id.img0).performClick()
        assertEquals(R.style.DarkTheme, prefs.getInt("theme", 0))
    }

    @Test
    fun fontAndFontSizeAreSaved() {
        val s = settings()
        // font3 stores the Lobster font resource, updates the showfont label and restarts Home.
        row(s, R.id.fontlin).findViewById<TextView>(R.id.font3).performClick()
        assertEquals(R.font.lobster_regular, prefs.getInt("fontname", 0))
        assertEquals("Lobster", s.findViewById<TextView>(R.id.showfont).text)
        assertEquals(HomeActivity::class.java.name, next().component?.className)
        val d = row(s, R.id.fontsizelin)
        // Setting progress fires the seek-bar listener, which saves the size and mirrors it in df.
        // Progress 22 saves 22; progress 0 saves 12 (see the last test).
        d.findViewById<SeekBar>(R.id.your_dialog_seekbar).progress = 22
        assertEquals(22, prefs.getInt("fontsize", 0))
        assertEquals("22", d.findViewById<TextView>(R.id.df).text)
    }

    @Test
    fun purchaseWithBillingUnavailableGrantsNothing() {
        onboarded()
        // Terms are already accepted, so launch skips the privacy prompt and reaches Home, where
        // offerbtn opens PurchaseActivity.
        prefs.edit().putInt("termsaccept", 1).putInt("homepopup", 5).commit()
        val home = AppHost.follow(AppHost.launch())
        home.findViewById<android.view.View>(R.id.offerbtn).performClick()
        val buy = AppHost.follow(home)
        assertEquals(PurchaseActivity::class.java, buy.javaClass)
        for (card in listOf(R.id.monthlycard, R.id.yearlycard, R.id.onetimecard)) {
            // Reset before each card so the assert reads that card's own toast.
            ShadowToast.reset()
            buy.findViewById<android.view.View>(card).performClick()
            assertEquals(app.getString(R.string.please_wait_or_reload), toast())
        }
        // Restore with no billing connection grants nothing: premiumuser stays 0 and the premium
        // row still leads to PurchaseActivity.
        buy.findViewById<TextView>(R.id.button_restore).performClick()
        AppHost.idle()
        assertEquals(0, prefs.getInt("premiumuser", 0))
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        s.findViewById<LinearLayout>(R.id.premiumlin).performClick()
        assertEquals(PurchaseActivity::class.java.name, next().component?.className)
    }

    @Test
    fun premiumUserGetsPremiumDialogWithManageSubscription() {
        prefs.edit().putInt("premiumuser", 1).commit()
        val d = row(settings(), R.id.premiumlin)
        // For a premium user, the premium row opens a dialog whose manage link fires ACTION_VIEW
        // at the store's subscriptions page.
        d.findViewById<TextView>(R.id.manage_subscription).performClick()
        val view = next()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://play.google.com/store/account/subscriptions", view.dataString)
    }

    /** Launches the app to Home and returns the title of the popup it shows, if any. */
    private fun launchPopup(): String? {
        // Resetting makes a launch that shows no popup return null rather than an earlier dialog.
        ShadowDialog.reset()
        AppHost.follow(AppHost.launch())
        return ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.textbox1)?.text?.toString()
    }

    @Test
    fun launchPromptsTermsThenPremiumThenRating() {
        onboarded()
        // Successive launches show the privacy policy until it is accepted, then the discount
        // offer, then nothing, then the rating prompt.
        assertEquals("Privacy Policy", launchPopup())
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialogb1).performClick()
        assertEquals(1, prefs.getInt("termsaccept", 0))
        assertEquals(app.getString(R.string.special_discount), launchPopup())
        assertNull(launchPopup())
        assertEquals(app.getString(R.string.love_using_app), launchPopup())
        // A premium user with homepopup 1 sees no popup.
        prefs.edit().putInt("homepopup", 1).putInt("premiumuser", 1).commit()
        assertNull(launchPopup())
    }

    @Test
    fun miscRowsShareHelpProfilesPrintAndPrivacy() {
        val s = settings()
        s.findViewById<LinearLayout>(R.id.shareapplin).performClick()
        // Share and help go through a chooser, so the real intent sits in EXTRA_INTENT.
        val share = next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=com.elnoto.petphotodiarywithpetcare"))
        s.findViewById<LinearLayout>(R.id.needhelplin).performClick()
        val mail = next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:", mail.dataString)
        assertNotNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)?.single())
        s.findViewById<LinearLayout>(R.id.babyprofilelin).performClick()
        assertEquals(BabyProfilesActivity::class.java, AppHost.follow(s).javaClass)
        s.findViewById<LinearLayout>(R.id.advancedprintlin).performClick()
        assertEquals(AdvancedPrintActivity::class.java, AppHost.follow(s).javaClass)
        // Accepting from the privacy row also writes termsaccept and dismisses the dialog.
        val terms = row(s, R.id.privacypolicylin)
        terms.findViewById<Button>(R.id.dialogb1).performClick()
        assertEquals(1, prefs.getInt("termsaccept", 0))
        assertFalse(terms.isShowing)
    }

    @Test
    fun fontSizeAtLeftmostStaysReadable() {
        val s = settings()
        val d = row(s, R.id.fontsizelin)
        // Progress 0 saves and shows 12, and the Settings preview text takes size 12 too, so the
        // leftmost position never yields size zero.
        d.findViewById<SeekBar>(R.id.your_dialog_seekbar).progress = 0
        assertEquals(12, prefs.getInt("fontsize", 0))
        assertEquals("12", d.findViewById<TextView>(R.id.df).text)
        assertEquals(12f, s.fontsizeTextview.textSize)
    }
}

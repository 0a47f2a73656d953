/*
 * Runs the passcode lock through Robolectric. Each test first writes an onboarded state into the
 * "pref" file and the pet database, then opens a screen by launching the app, building it directly
 * or going through Settings. It enters codes through the keypad helper, then checks toasts, the
 * stored pass_shared value and which screen comes next. type must let paused main-looper time pass
 * after the taps, or no result of the entered code would show yet. Both passcodeOptions and
 * optionScreen reach the same Settings dialog, which the change, remove and biometric tests depend
 * on.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The passcode lock and the launcher's routing: SplashActivity, Passcode, SetPasscode, RemovePasscode. */
@RunWith(RobolectricTestRunner::class)
class LockTest {
    /**
     * This is a getter rather than a stored value, so every use reads whatever AppHost.app holds
     * at that moment.
     */
    private val app get() = AppHost.app
    /**
     * This is the same "pref" file that the app's screens and every assertion in this class read.
     */
    private val prefs get() = app.getSharedPreferences("pref", Context.MODE_PRIVATE)

    /** The state onboarding leaves: one pet, active, intro done, terms answered. */
    private fun onboarded(passcode: String = "") {
        // Adds pet id 1000 with birth millis 0. The babyMilli value below names this same id, so
        // the screens find an active pet.
        DatabaseHandler(app).addBabyInfo(1000L, "Rex", 0L)
        // commit() writes synchronously, so the next activity already sees these values. With the
        // default empty passcode the launch reaches Home, as the first test shows; a non-empty one
        // routes through Passcode.
        prefs.edit().putLong("babyMilli", 1000L).putInt("introtutorial", 1).putInt("termsaccept", 1)
            .putInt("homepopup", 5).putString("pass_shared", passcode).commit()
    }

    /**
     * The list is indexed by digit value, so keys[3] is R.id.three and the order must stay zero to
     * nine.
     */
    private val keys = listOf(R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
        R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine)

    /** Taps the digits on the keypad, then lets the 200 ms check run. */
    private fun type(a: Activity, digits: String) {
        // it - '0' turns the Char into its digit, for example '7' - '0' = 7. Any non-digit
        // character would index outside the list.
        digits.forEach { a.findViewById<View>(keys[it - '0']).performClick() }
        // 250 ms covers the 200 ms delay with margin. Without this step no toast, saved pref or
        // started activity from the entry would be visible yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    /**
     * setup() runs the activity up to resumed and visible, so its views and click listeners exist.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * With a passcode already set, tapping passcodelin shows this options dialog. With none set,
     * the same tap opens SetPasscode instead, as settingPasscodeFromSettingsSavesItAndLocksTheApp
     * relies on.
     */
    private fun passcodeOptions(): android.app.Dialog {
        settings().findViewById<LinearLayout>(R.id.passcodelin).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /** Settings passcodelin, then a row of the passcode options dialog; the screen it opens. */
    private fun optionScreen(row: Int): Activity {
        val s = settings()
        s.findViewById<LinearLayout>(R.id.passcodelin).performClick()
        // row is a view id inside the dialog, such as R.id.change or R.id.remove.
        ShadowDialog.getLatestDialog().findViewById<TextView>(row).performClick()
        return AppHost.follow(s)
    }

    @Test
    fun launcherSendsNewInstallToIntroAndOnboardedUserToHome() {
        // With no prefs and no pet, the launch goes to IntroSignInActivity. After onboarded(), the
        // same launch reaches Home.
        assertEquals(IntroSignInActivity::class.java, AppHost.follow(AppHost.launch()).javaClass)
        onboarded()
        assertEquals(HomeActivity::class.java, AppHost.follow(AppHost.launch()).javaClass)
    }

    @Test
    fun lockedLaunchAsksPasscodeAndRightDigitsReachHome() {
        onboarded("2468")
        val lock = AppHost.follow(AppHost.launch())
        assertEquals(Passcode::class.java, lock.javaClass)
        type(lock, "2468")
        assertEquals(HomeActivity::class.java, AppHost.follow(lock).javaClass)
    }

    @Test
    fun reminderTapWithPasscodeGoesThroughLockToWriteScreen() {
        onboarded("1357")
        // Sets notification to 1 before the receiver runs. The next lines then expect exactly one
        // posted notification.
        prefs.edit().putInt("notification", 1).commit()
        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java))
        val nm = app.getSystemService(NotificationManager::class.java)
        // single() fails unless exactly one notification exists. savedIntent is the Intent held by
        // its PendingIntent, and it is started below as a tap would start it.
        val tap = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
        val lock = AppHost.follow(AppHost.start(tap))
        assertEquals(Passcode::class.java, lock.javaClass)
        type(lock, "1357")
        // After the right code, the lock passes on to the reminder's target rather than to Home.
        assertEquals(CreateMemoryActivity::class.java, AppHost.follow(lock).javaClass)
    }

    @Test
    fun settingPasscodeFromSettingsSavesItAndLocksTheApp() {
        onboarded()
        val s = settings()
        s.findViewById<LinearLayout>(R.id.passcodelin).performClick()
        val set = AppHost.follow(s)
        assertEquals(SetPasscode::class.java, set.javaClass)
        // The first entry chooses the code and the second confirms it. The code is stored only
        // when the two match.
        type(set, "1234")
        type(set, "1234")
        assertEquals("1234", prefs.getString("pass_shared", ""))
        assertEquals(Passcode::class.java, AppHost.follow(set).javaClass)
    }

    @Test
    fun changingPasscodeAsksTheOldOneFirst() {
        onboarded("1234")
        val set = optionScreen(R.id.change)
        assertEquals(SetPasscode::class.java, set.javaClass)
        // A wrong old code gives a toast and stays on the old-code step, which is why 1234 is
        // accepted next as the old code.
        type(set, "0000")
        assertEquals(app.getString(R.string.incorrect_passcode), ShadowToast.getTextOfLatestToast())
        type(set, "1234")
        type(set, "5678")
        type(set, "5678")
        assertEquals("5678", prefs.getString("pass_shared", ""))
        assertEquals(Passcode::class.java, AppHost.follow(set).javaClass)
    }

    @Test
    fun removingPasscodeNeedsRightDigitsThenLaunchGoesHome() {
        onboarded("1234")
        val remove = optionScreen(R.id.remove)
        assertEquals(RemovePasscode::class.java, remove.javaClass)
        // A wrong code leaves the stored passcode untouched.
        type(remove, "4321")
        assertEquals("1234", prefs.getString("pass_shared", ""))
        type(remove, "1234")
        // The default "x" makes this pass only when an empty string was actually stored, not when
        // the key is missing.
        assertEquals("", prefs.getString("pass_shared", "x"))
        assertEquals(HomeActivity::class.java, AppHost.follow(remove).javaClass)
    }

    @Test
    fun biometricOptionWritesBiometricStatus() {
        onboarded("1234")
        val box = passcodeOptions().findViewById<android.widget.CheckBox>(R.id.biometriccheck)
        // The box starts checked while no biometricstatus value has been stored.
        assertTrue(box.isChecked)
        box.performClick()
        // The two asserts use opposite defaults, so each one proves that the click wrote the
        // value.
        assertFalse(prefs.getBoolean("biometricstatus", true))
        box.performClick()
        assertTrue(prefs.getBoolean("biometricstatus", false))
    }

    @Test
    fun wrongMismatchedAndShortPasscodesAreRefused() {
        onboarded("1234")
        // This is stored as false before the launch. The finger tap below is then expected to give
        // the short-passcode toast.
        prefs.edit().putBoolean("biometricstatus", false).commit()
        val lock = AppHost.follow(AppHost.launch())
        type(lock, "1243")
        assertEquals(app.getString(R.string.incorrect_passcode), ShadowToast.getTextOfLatestToast())
        // null means no activity was started after the wrong code.
        assertNull(shadowOf(app).nextStartedActivity)
        type(lock, "12")
        lock.findViewById<ImageView>(R.id.finger).performClick()
        assertEquals(app.getString(R.string.short_passcode), ShadowToast.getTextOfLatestToast())

        // Clears the passcode so SetPasscode starts at choosing a new code rather than asking for
        // an old one.
        prefs.edit().putString("pass_shared", "").commit()
        val set = Robolectric.buildActivity(SetPasscode::class.java).setup().get()
        type(set, "1111")
        type(set, "2222")
        assertEquals(app.getString(R.string.passcodes_not_matching), ShadowToast.getTextOfLatestToast())
        // After a mismatch, the header returns to set_passcode and entry starts again from the
        // first step, with nothing stored.
        assertEquals(app.getString(R.string.set_passcode), set.findViewById<TextView>(R.id.txt).text)
        assertEquals("", prefs.getString("pass_shared", ""))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun forgotPasscodeSignedInSyncsThenWipesThenRestarts() {
        onboarded("1234")
        // A uid marks the user as signed in. nanoTime makes it unique, so cloud data from other
        // tests or runs cannot collide.
        prefs.edit().putString("uid", "lock-forgot-${System.nanoTime()}").commit()
        val lock = AppHost.follow(AppHost.launch())
        lock.findViewById<ImageView>(R.id.forgotpasscode).performClick()
        val d = ShadowDialog.getLatestDialog()
        val step2 = d.findViewById<Button>(R.id.step2Button)
        assertFalse(step2.isEnabled)
        d.findViewById<Button>(R.id.step1Button).performClick()
        // Step 1 finishes asynchronously. The loop idles the app and sleeps 20 ms up to 100 times,
        // about 2 s at most, until step 2 is enabled.
        for (i in 0 until 100) { AppHost.idle(); if (step2.isEnabled) break; Thread.sleep(20) }
        assertTrue(step2.isEnabled)
        step2.performClick()
        // Step 2 empties every pref, uid and passcode included, and the pet table.
        assertTrue(prefs.all.isEmpty())
        assertEquals(0, DatabaseHandler(app).countBabyTable())
        d.findViewById<Button>(R.id.step3Button).performClick()
        // After step 3 the app starts over as a new install would, at IntroSignInActivity.
        assertEquals(IntroSignInActivity::class.java, AppHost.follow(lock).javaClass)
    }

    @Test
    fun forgotPasscodeSignedOutShowsOnlyTheMessage() {
        onboarded("1234")
        // No uid is stored here, so the dialog takes the signed-out path.
        AppHost.follow(AppHost.launch()).findViewById<ImageView>(R.id.forgotpasscode).performClick()
        val d = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.forgot_passcode_not_signedin_message),
            d.findViewById<TextView>(R.id.messageTextview).text)
        // In the signed-out case the three step buttons are hidden and only the message is shown.
        assertEquals(View.GONE, d.findViewById<LinearLayout>(R.id.stepsLinearlayout).visibility)
    }
}

package com.elnoto.petphotodiarywithpetcare

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher. It has no screen of its own and routes at once: a first run to the sign-in intro,
 * a set passcode to the lock screen, anything else to home. A reminder notification arrives here
 * with "notification"="reminder", which the lock screen reads as "pass_extra". It also schedules
 * the default daily reminder on a new install.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        setTheme(prefs.getInt("theme", R.style.WhiteTheme))
        // The reminder is on by default: schedule it until its first, silent broadcast has come.
        if (prefs.getInt("notification", 0) == 0) BootReceiver().turnonalarm(this)

        val next = when {
            prefs.getInt("introtutorial", 0) != 1 -> Intent(this, IntroSignInActivity::class.java)
            prefs.getString("pass_shared", "") != "" -> Intent(this, Passcode::class.java)
                .putExtra("pass_extra", intent.getStringExtra("notification"))
            else -> Intent(this, HomeActivity::class.java)
        }
        startActivity(next)
        finish()
    }
}

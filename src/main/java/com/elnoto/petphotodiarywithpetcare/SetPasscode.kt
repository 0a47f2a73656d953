/*
 * Drives a four-digit keypad screen that either creates a passcode or changes the one stored under
 * "pass_shared" in the "pref" preferences. Digit buttons append to a text field, and a text
 * watcher acts once the field holds four characters: it waits 200 ms and then clears the field.
 * The field initial tracks the step. With no stored code, step 0 takes the entry and step 1
 * confirms it. With a stored code, step 0 checks the old code, step 1 takes the new one and step 2
 * confirms it. A confirmed match saves the code, starts SplashActivity and calls finishAffinity.
 */
package com.elnoto.petphotodiarywithpetcare

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager

class SetPasscode : AppCompatActivity() {

    lateinit var one: Button
    lateinit var two: Button
    lateinit var three: Button
    lateinit var four: Button
    lateinit var five: Button
    lateinit var six: Button
    lateinit var seven: Button
    lateinit var eight: Button
    lateinit var nine: Button
    lateinit var zero: Button
    /**
     * Current step, 0 to 2 as set in the delayed block below; mismatches move it back so entry
     * starts over.
     */
    var initial = 0
    /**
     * First entry of the new code, held until the confirming entry is compared with it.
     */
    var savedpass = ""

    lateinit var backs: ImageView
    lateinit var finger: ImageView
    lateinit var txt: TextView
    lateinit var passtxt: EditText
    lateinit var prefs: SharedPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /*color theme*/
        prefs = getSharedPreferences("pref", MODE_PRIVATE)
        // The theme is set before setContentView so the stored style applies to the inflated
        // layout; WhiteTheme is used when none is saved.
        setTheme(prefs.getInt("theme", R.style.WhiteTheme))
        setContentView(R.layout.activity_set_passcode)
        txt = findViewById(R.id.txt)
        passtxt = findViewById(R.id.passtxt)
        one = findViewById(R.id.one)
        two = findViewById(R.id.two)
        three = findViewById(R.id.three)
        four = findViewById(R.id.four)
        five = findViewById(R.id.five)
        six = findViewById(R.id.six)
        seven = findViewById(R.id.seven)
        eight = findViewById(R.id.eight)
        nine = findViewById(R.id.nine)
        zero = findViewById(R.id.zero)
        finger = findViewById(R.id.finger)

        backs = findViewById(R.id.backs)
        finger.setImageResource(R.drawable.ic_done_black_24dp)

        // Read once, and the delayed block uses this same value, so create or change mode stays
        // fixed while this screen is open.
        val passShared = prefs.getString("pass_shared", "")

        // An empty string, also the default when the key is absent, means no passcode exists yet,
        // so the screen starts in create mode.
        if (passShared == "") {
            txt.text = getString(R.string.set_passcode)
        } else {
            txt.text = getString(R.string.enter_old_passcode)
        }

        one.setOnClickListener {
            passtxt.append("1")
        }
        two.setOnClickListener {
            passtxt.append("2")
        }
        three.setOnClickListener {
            passtxt.append("3")
        }
        four.setOnClickListener {
            passtxt.append("4")
        }
        five.setOnClickListener {
            passtxt.append("5")
        }
        six.setOnClickListener {
            passtxt.append("6")
        }
        seven.setOnClickListener {
            passtxt.append("7")
        }
        eight.setOnClickListener {
            passtxt.append("8")
        }
        nine.setOnClickListener {
            passtxt.append("9")
        }
        zero.setOnClickListener {
            passtxt.append("0")
        }

        backs.setOnClickListener {
            val currentText = passtxt.text.toString()
            if (currentText.isNotEmpty()) {
                // Drops the last digit; an empty field is left as it is.
                passtxt.setText(currentText.substring(0, currentText.length - 1))
            }
            // Puts the cursor after the last remaining digit.
            passtxt.setSelection(passtxt.length())
        }

        finger.setOnClickListener {
            // Only warns on short entries; four digits are handled by the text watcher, so the
            // button does nothing at length four or more.
            if (passtxt.text.toString().length < 4) {
                Toast.makeText(
                    this, getString(R.string.short_passcode),
                    Toast.LENGTH_SHORT
                ).show()

            }
        }

        passtxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(inputString: Editable) {
                val str = inputString.toString()
                // Acts only at exactly four characters; clearing the field in the delayed block
                // fires this again with an empty string, which is ignored.
                if (str.length == 4) {

                    /* a complete 4-digit entry is handled after a short delay */
                    Handler(Looper.getMainLooper()).postDelayed({
                        // str already holds the four digits, so this clear also drops any digit
                        // typed during the 200 ms wait.
                        passtxt.setText("")
                        if (passShared == "") {
                            // Create mode: entering 1234 stores it and asks for confirmation; 1234
                            // again saves it, while 1243 shows a mismatch and returns to step 0.
                            if (initial == 0) {
                                initial = 1
                                txt.text = getString(R.string.confirm_passcode)
                                savedpass = str
                            } else {
                                if (savedpass == str) {

                                    Toast.makeText(
                                        this@SetPasscode, getString(R.string.passcode_created),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    /*saving passcode*/
                                    val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                                    editor.putString(
                                        "pass_shared",
                                        savedpass
                                    )
                                    /*saving setatus of biometric authentication*/
                                    val biometricManager =
                                        BiometricManager.from(this@SetPasscode)
                                    // Writes false only when strong biometrics are unavailable;
                                    // otherwise any existing biometricstatus value is left
                                    // unchanged.
                                    if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
                                        editor.putBoolean("biometricstatus", false)
                                    }
                                    editor.commit()

                                    startActivity(Intent(this@SetPasscode, SplashActivity::class.java))
                                    // Together with the new SplashActivity, this finishes this
                                    // screen and the activities below it in the task that share
                                    // its affinity.
                                    finishAffinity()

                                } else {
                                    Toast.makeText(
                                        this@SetPasscode, getString(R.string.passcodes_not_matching),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    initial = 0
                                    txt.text = getString(R.string.set_passcode)
                                }
                            }

                        } else {
                            // Change mode step 0: the old passcode must match before a new one is
                            // taken; a wrong entry shows a toast and stays on this step.
                            if (initial == 0) {
                                if (passShared == str) {
                                    initial = 1
                                    txt.text = getString(R.string.set_passcode)
                                } else {
                                    Toast.makeText(
                                        this@SetPasscode, getString(R.string.incorrect_passcode),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else if (initial == 1) {
                                // Step 1 takes the new passcode, and the label asks for it again.
                                initial = 2
                                savedpass = str
                                txt.text = getString(R.string.confirm_passcode)
                            } else {

                                if (savedpass == str) {

                                    Toast.makeText(
                                        this@SetPasscode, getString(R.string.passcode_changed),
                                        Toast.LENGTH_SHORT
                                    ).show()

                                    val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                                    editor.putString(
                                        "pass_shared",
                                        savedpass
                                    )
                                    // Unlike create mode, the biometric status is not written
                                    // here.
                                    editor.commit()
                                    startActivity(Intent(this@SetPasscode, SplashActivity::class.java))
                                    finishAffinity()

                                } else {
                                    Toast.makeText(
                                        this@SetPasscode, getString(R.string.passcodes_not_matching),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // A mismatch returns to step 1, so the old code is not asked
                                    // for again: old 1111 checked, new 2222, then 2223 goes back
                                    // to entering a new code.
                                    initial = 1
                                    txt.text = getString(R.string.set_passcode)
                                }
                            }

                        }
                    }, 200)

                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })


    }

    override fun onDestroy() {
        // Clears the step and the held first entry when the activity is destroyed.
        initial = 0
        savedpass = ""
        super.onDestroy()
    }
}

/*
 * Lets the user remove the stored passcode by typing the same four digits on an on-screen keypad.
 * onCreate reads the saved theme and stored passcode from the "pref" preferences, then wires each
 * digit button to append to the input field and the back image to delete the last character. A
 * TextWatcher on the field is the only place the code is checked: at exactly four characters it
 * schedules a comparison 200 ms later. A match clears the stored passcode, restarts at
 * SplashActivity and closes the task's activities; a mismatch empties the field and shows a toast.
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

class RemovePasscode : AppCompatActivity() {
    lateinit var txt:TextView
    lateinit var passtxt:EditText

    lateinit var one:Button
    lateinit var two:Button
    lateinit var three:Button
    lateinit var four:Button
    lateinit var five:Button
    lateinit var six:Button
    lateinit var seven:Button
    lateinit var eight:Button
    lateinit var nine:Button
    lateinit var zero:Button
    lateinit var prefs:SharedPreferences

    lateinit var finger:ImageView
    lateinit var backs:ImageView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("pref", MODE_PRIVATE)
        val theme = prefs.getInt("theme", R.style.WhiteTheme)
        // Read once here, so the delayed check compares against this snapshot; it is an empty
        // string when the key is absent.
        val passShared = prefs.getString("pass_shared", "")
        // Must run before setContentView so the layout is inflated with the saved theme.
        setTheme(theme)
        setContentView(R.layout.activity_set_passcode)
        txt=findViewById(R.id.txt)
        passtxt=findViewById(R.id.passtxt)

        one=findViewById(R.id.one)
        two=findViewById(R.id.two)
        three=findViewById(R.id.three)
        four=findViewById(R.id.four)
        five=findViewById(R.id.five)
        six=findViewById(R.id.six)
        seven=findViewById(R.id.seven)
        eight=findViewById(R.id.eight)
        nine=findViewById(R.id.nine)
        zero=findViewById(R.id.zero)
        finger=findViewById(R.id.finger)
        backs=findViewById(R.id.backs)
        finger.setImageResource(R.drawable.ic_done_black_24dp )

        txt.setText(getString(R.string.enter_passcode2))

        one.setOnClickListener {passtxt.append("1") }
        two.setOnClickListener {passtxt.append("2") }
        three.setOnClickListener {passtxt.append("3") }
        four.setOnClickListener {passtxt.append("4") }
        five.setOnClickListener {passtxt.append("5") }
        six.setOnClickListener {passtxt.append("6") }
        seven.setOnClickListener {passtxt.append("7") }
        eight.setOnClickListener {passtxt.append("8") }
        nine.setOnClickListener {passtxt.append("9") }
        zero.setOnClickListener {passtxt.append("0") }
        // Deletes one character, e.g. "123" becomes "12"; setSelection then puts the cursor at the
        // end, because setText resets it.
        backs.setOnClickListener {
            val currentText=passtxt.text.toString()
            if(currentText.isNotEmpty()){
                passtxt.setText(currentText.substring(0, currentText.length - 1))
            }

            passtxt.setSelection(passtxt.length())
        }
        finger.setOnClickListener {
            val digits = passtxt.text.toString()
            // With four or more digits this tap does nothing, since the watcher has already
            // scheduled the check.
            if (digits.length < 4) {
                Toast.makeText(this, getString(R.string.short_passcode), Toast.LENGTH_SHORT).show()
            }
        }
        passtxt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val passString = s.toString()
                // Fires only at length exactly 4; a fifth digit typed within the 200 ms does not
                // re-trigger, and the pending check still uses the four-digit string captured
                // here.
                if (passString.length == 4) {
                    // Check the typed passcode shortly after the fourth digit
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Clearing re-runs afterTextChanged with length 0, which is ignored, so
                        // the keypad is ready for another attempt.
                        passtxt.setText("")
                        if (passString == passShared ) {
                            Toast.makeText(this@RemovePasscode,getString(R.string.passcode_removed), Toast.LENGTH_SHORT).show()
                            val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                            editor.putString("pass_shared", "")
                            // commit writes synchronously, so the cleared value is stored before
                            // the next activity is started.
                            editor.commit()
                            startActivity(Intent(this@RemovePasscode, SplashActivity::class.java))
                            // Finishes this activity and the ones beneath it in the task, so back
                            // navigation cannot return to them.
                            finishAffinity()
                        }else {
                            Toast.makeText(this@RemovePasscode,getString(R.string.incorrect_passcode), Toast.LENGTH_SHORT).show()
                        }
                    },200L)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })


    }
}

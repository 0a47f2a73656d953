/*
 * Handles the reminder-repeat spinner in the settings screen. Picking Daily, Weekly or Monthly
 * saves the matching interval in milliseconds as "repeattime" in the "pref" preferences and calls
 * the activity's turnonalarm with the given switch. The activity's spinnercheck flag decides
 * whether a selection counts: while it is false, a selection only sets it to true and saves
 * nothing.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.Switch

class SpinnerRepeatListener(
    private val activity: SettingsActivity,
    private val alarmSwitch: Switch
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {

        // Matches the item's text exactly, so any label other than these three strings does
        // nothing.
        when (parent.getItemAtPosition(pos).toString()) {
            "Daily" -> {
                if (!activity.spinnercheck) {
                    activity.spinnercheck = true
                } else {
                    val editor = activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                    editor.putLong("repeattime", AlarmManager.INTERVAL_DAY)
                    editor.commit()
                    activity.turnonalarm(alarmSwitch)
                }
            }
            "Weekly" -> {
                if (!activity.spinnercheck) {
                    activity.spinnercheck = true
                } else {
                    val editor = activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                    // Weekly is 7 × INTERVAL_DAY, i.e. 7 × 86,400,000 = 604,800,000 ms.
                    editor.putLong("repeattime", AlarmManager.INTERVAL_DAY * 7)
                    editor.commit()
                    activity.turnonalarm(alarmSwitch)
                }
            }
            "Monthly" -> {
                if (!activity.spinnercheck) {
                    activity.spinnercheck = true
                } else {
                    val editor = activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                    // Monthly is a fixed 31 days: 31 × 86,400,000 = 2,678,400,000 ms, which needs
                    // the Long stored here.
                    editor.putLong("repeattime", AlarmManager.INTERVAL_DAY * 31)
                    editor.commit()
                    activity.turnonalarm(alarmSwitch)
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}

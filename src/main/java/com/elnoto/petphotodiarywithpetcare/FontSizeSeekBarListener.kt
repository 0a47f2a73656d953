/*
 * Drives a font-size slider in SettingsActivity. Each move raises the value to at least 12, shows
 * it in a label, resizes the activity's preview text in SP units and stores it in the shared int
 * holder. Releasing the slider saves that held value as "fontsize".
 */
package com.elnoto.petphotodiarywithpetcare

import android.content.Context
import android.util.TypedValue
import android.widget.SeekBar
import android.widget.TextView

import kotlin.jvm.internal.Ref

class FontSizeSeekBarListener(
    private val activity: SettingsActivity,
    private val fontSize: Ref.IntRef,
    private val label: TextView
) : SeekBar.OnSeekBarChangeListener {
    var topsize = 0
    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val editor = activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        editor.putInt("fontsize", fontSize.element)
        editor.commit()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        var progress = progress
        // Progress below 12 is raised to 12, e.g. 5 shows and stores 12, so the saved size never
        // goes under 12.
        if (progress < 12) {
            progress = 12
        }
        label.text = progress.toString()
        activity.fontsizeTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress.toFloat())
        fontSize.element = progress
    }
}

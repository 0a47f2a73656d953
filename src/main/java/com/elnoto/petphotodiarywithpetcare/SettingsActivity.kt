/*
 * Builds the settings screen and saves each choice straight back to the shared "pref" store with
 * commit(). onCreate first reads the theme, font, font size, premium flag and consent state,
 * applies the theme, and only then inflates the layout and gives each settings row a click
 * listener that opens another activity or a dialog. Theme and font changes restart HomeActivity
 * with CLEAR_TOP so it picks up the saved value. Reminder edits cancel and then re-register one
 * broadcast alarm aimed at AlarmReceiver. For non-premium users an interstitial (shown before the
 * recycle bin opens) and a bottom native ad are loaded, non-personalized when consent was
 * declined.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.card.MaterialCardView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class SettingsActivity : AppCompatActivity() {

    /**
     * Opened in onCreate and also read by getHandsetInformation, so the feedback path depends on
     * onCreate having run first. Every editor in this class writes to this same "pref" store.
     */
    lateinit var prefs: SharedPreferences
    lateinit var babyprofilelin: LinearLayout
    lateinit var fontlin: LinearLayout
    lateinit var fontsizelin: LinearLayout
    lateinit var showfont: TextView
    lateinit var fontsizeTextview: TextView
    lateinit var themelin: LinearLayout
    lateinit var themestatus: ImageView
    lateinit var passcodelin: LinearLayout
    lateinit var passcodestatus: TextView
    lateinit var premiumlin: LinearLayout
    lateinit var premiumcrown: ImageView
    lateinit var premiummenu: TextView
    lateinit var advancedprintlin: LinearLayout
    lateinit var reminderlin: LinearLayout
    lateinit var reminderstatus: TextView
    lateinit var shareapplin: LinearLayout
    lateinit var privacypolicylin: LinearLayout
    lateinit var needhelplin: LinearLayout
    lateinit var recyclebinlin: LinearLayout
    /**
     * Gate for the reminder spinner. The reminder row's click handler sets it to false before the
     * spinner gets its adapter, and the first onItemSelected call flips it back to true without
     * saving anything.
     */
    var spinnercheck = true
    var babyMilli: Long = 0
    /**
     * Premium flag read once in onCreate. 0 locks six of the nine themes and enables both ad
     * loads; 1 changes the premium row to the member dialog.
     */
    var premiumuser = 0
    /**
     * Consent state loaded from prefs: 0 when unanswered, 1 after Agree in the policy dialog, 2
     * after Disagree in the EU region. Only loadAd reads this field; the native ad load reads the
     * store again.
     */
    var termsaccept = 0
    /**
     * Stays null until the interstitial load callback delivers an ad and is set back to null if
     * loading fails. The recycle bin row checks it to decide whether to show an ad first.
     */
    var mInterstitialAd: InterstitialAd? = null
    lateinit var uid:String

    lateinit var toolbar: Toolbar
    /**
     * Title of the app chooser that the help row opens for the feedback email.
     */
    private val FEEDBACK_CHOOSER_TITLE = "Tell us what went wrong?"
    private val EMAIL_ADDRESS = "support@diary-app.example"

    /**
     * The typeface currently on display, shared by the font label and the font size preview.
     * setFontClick replaces it when a new font is picked.
     */
    var typeface: Typeface? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All reads and writes in this class use the private store named "pref", so values
        // committed by any listener are seen by later reads here and by the other screens that
        // open the same name.
        prefs = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
        // With no saved theme, WhiteTheme is used. The value is a style resource id, compared
        // below against the R.style constants.
        val selectedTheme: Int = prefs.getInt("theme", R.style.WhiteTheme)
        babyMilli = prefs.getLong("babyMilli", 0)
        // Declared var because the size dialog's listener captures it and updates it, so reopening
        // the dialog shows the last chosen size rather than the value read here.
        var fontsize: Int = prefs.getInt("fontsize", 16)
        val fontname: Int = prefs.getInt("fontname", R.font.lato_regular)
        premiumuser = prefs.getInt("premiumuser", 0)
        termsaccept = prefs.getInt("termsaccept", 0)
        uid = prefs.getString("uid", "").toString()
        // setTheme has to run before setContentView; views inflated before it would keep the
        // manifest theme's colors.
        setTheme(selectedTheme)
        setContentView(R.layout.activity_settings)
        // loadAd reads premiumuser and termsaccept, so it must stay after the two reads above or
        // it would see their initial zeros.
        loadAd()
        toolbar = findViewById(R.id.toolbar)
        babyprofilelin = findViewById(R.id.babyprofilelin)
        showfont = findViewById(R.id.showfont)
        fontlin = findViewById(R.id.fontlin)
        fontsizelin = findViewById(R.id.fontsizelin)

        fontsizeTextview = findViewById(R.id.fontsizeTextview)
        themelin = findViewById(R.id.themelin)
        themestatus = findViewById(R.id.themestatus)
        passcodelin = findViewById(R.id.passcodelin)
        passcodestatus = findViewById(R.id.passcodestatus)
        premiumlin = findViewById(R.id.premiumlin)
        premiumcrown = findViewById(R.id.premiumcrown)
        premiummenu = findViewById(R.id.premiummenu)
        advancedprintlin = findViewById(R.id.advancedprintlin)
        reminderlin = findViewById(R.id.reminderlin)
        reminderstatus = findViewById(R.id.reminderstatus)
        shareapplin = findViewById(R.id.shareapplin)
        privacypolicylin = findViewById(R.id.privacypolicylin)
        needhelplin = findViewById(R.id.needhelplin)
        recyclebinlin = findViewById(R.id.recyclebinlin)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.settings)
        babyprofilelin.setOnClickListener {
            this.startActivity(Intent(this, BabyProfilesActivity::class.java))
        }
        // Resolves the stored font resource id into a Typeface so the font row previews itself in
        // the chosen font.
        typeface = ResourcesCompat.getFont(this@SettingsActivity, fontname)
        showfont.typeface = typeface
        // Maps the stored font id back to its display name. The labels must match the names passed
        // to setFontClick below. An id not listed here leaves the text from the layout unchanged.
        when (fontname) {
            R.font.roboto_light -> {
                showfont.text = "Roboto"
            }
            R.font.lato_regular -> {
                showfont.text = "Lato"
            }
            R.font.lobster_regular -> {
                showfont.text = "Lobster"
            }
            R.font.indieflower -> {
                showfont.text = "Indie Flower"
            }
            R.font.dancingscript_regular -> {
                showfont.text = "Dancing Script"
            }
            R.font.caveat_regular -> {
                showfont.text = "Caveat"
            }
            R.font.gochihand_regular -> {
                showfont.text = "Gochi Hand"
            }
            R.font.greatvibes_regular -> {
                showfont.text = "Great Vibes"
            }
            R.font.pacifico_regular -> {
                showfont.text = "Pacifico"
            }
            R.font.sairacondensed_regular -> {
                showfont.text = "Saira"
            }
            R.font.roboto_bold -> {
                showfont.text = "Roboto Bold"
            }
            R.font.lato_bold -> {
                showfont.text = "Lato Bold"
            }

        }
        // Font chooser: a fresh dialog is inflated on every click, and each of its twelve entries
        // closes the dialog and saves one font through setFontClick.
        fontlin.setOnClickListener {
            val view =
                LayoutInflater.from(this@SettingsActivity)
                    .inflate(R.layout.dialogbox_font_chooser, null)
            val font1: TextView = view.findViewById(R.id.font1)
            val font2: TextView = view.findViewById(R.id.font2)
            val font3: TextView = view.findViewById(R.id.font3)
            val font4: TextView = view.findViewById(R.id.font4)
            val font5: TextView = view.findViewById(R.id.font5)
            val font6: TextView = view.findViewById(R.id.font6)
            val font7: TextView = view.findViewById(R.id.font7)
            val font8: TextView = view.findViewById(R.id.font8)
            val font9: TextView = view.findViewById(R.id.font9)
            val font10: TextView = view.findViewById(R.id.font10)
            val font11: TextView = view.findViewById(R.id.font11)
            val font12: TextView = view.findViewById(R.id.font12)

            val alertDialog =
                AlertDialog.Builder(this@SettingsActivity).setCancelable(true)
                    .setView(view)
                    .create()
            alertDialog.show()
            // The dialog is cancelled before setFontClick because setFontClick starts
            // HomeActivity; doing it in this order means no open dialog is left on this activity
            // when it is cleared.
            font1.setOnClickListener {
                alertDialog.cancel()
                setFontClick(R.font.roboto_light, "Roboto")
            }
            font2.setOnClickListener {
                alertDialog.cancel()
                setFontClick(R.font.lato_regular, "Lato")
            }
            font3.setOnClickListener {
                alertDialog.cancel()
                setFontClick(R.font.lobster_regular, "Lobster")
            }
            font4.setOnClickListener {
                alertDialog.cancel()
                setFontClick(R.font.indieflower, "Indie Flower")
            }
            font5.setOnClickListener {
                alertDialog.cancel()
                setFontClick(R.font.dancingscript_regular, "Dancing Script")
            }
            font6.setOnClickListener {
                alertDialog.cancel()
                setFontClick(R.font.caveat_regular, "Caveat")
            }
            font7.setOnClickListener {
                alertDialog.cancel()
                setFontClick(R.font.gochihand_regular, "Gochi Hand")
            }
            font8.setOnClickListener {
                alertDialog.cancel()
                setFontClick(R.font.greatvibes_regular, "Great Vibes")
            }
            font9.setOnClickListener {
                alertDialog.cancel()
                setFontClick(R.font.pacifico_regular, "Pacifico")
            }
            font10.setOnClickListener {
                alertDialog.cancel()
                setFontClick(R.font.sairacondensed_regular, "Saira")
            }
            font11.setOnClickListener {
                alertDialog.cancel()
                setFontClick(R.font.roboto_bold, "Roboto Bold")
            }
            font12.setOnClickListener {
                alertDialog.cancel()
                setFontClick(R.font.lato_bold, "Lato Bold")
            }


        }

        // The preview row shows the stored size in the chosen typeface. The Kotlin textSize setter
        // treats the value as sp, so a stored 16 displays as 16sp.
        fontsizeTextview.typeface = typeface
        fontsizeTextview.textSize = fontsize.toFloat()
        fontsizelin.setOnClickListener {
            // A new untitled Dialog is built on every click, so its label and bar always start
            // from the current fontsize value.
            val mDialog = Dialog(this)
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog.setContentView(R.layout.dialogbox_font_size)
            val sizeLabel: TextView = mDialog.findViewById(R.id.df)
            sizeLabel.text = fontsize.toString()
            // window is non-null here because the dialog already has content. Width is set to
            // MATCH_PARENT so the seek bar spans the screen.
            val wlp: WindowManager.LayoutParams = mDialog.window!!.attributes
            wlp.gravity = Gravity.CENTER
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT
            // Clears only FLAG_DIM_BEHIND, keeping the other window flags, so the settings screen
            // behind (including the size preview) stays undimmed while the bar is dragged.
            wlp.flags = wlp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
            mDialog.window!!.attributes = wlp
            val seek = mDialog.findViewById(R.id.your_dialog_seekbar) as SeekBar
            // Progress is set before max. While max is still the default 100, stored sizes up to
            // 100 are accepted and then clamped to 30 when max is set. The bar's range is 0..30;
            // the listener raises a size below 12 to 12.
            seek.progress = fontsize
            seek.incrementProgressBy(1)
            seek.max = 30
            // The listener is attached only after progress and max are set, so those setup calls
            // trigger no save. Only later moves of the bar store a size.
            seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Text at size 0 would be invisible, so sizes below 12 are saved as 12.
                    val size = maxOf(progress, 12)
                    // Writing the captured var keeps the value for the next time the dialog opens.
                    // For example, dragging to 20 stores 20, and reopening shows 20 on the label.
                    fontsize = size
                    sizeLabel.text = size.toString()
                    val editor: SharedPreferences.Editor =
                        getSharedPreferences("pref", MODE_PRIVATE).edit()
                    editor.putInt("fontsize", size)
                    // commit() writes synchronously on every progress step. This lets other
                    // screens that read "fontsize" see the new size as soon as this dialog is
                    // closed.
                    editor.commit()
                    fontsizeTextview.textSize = size.toFloat()

                }

                override fun onStartTrackingTouch(seekbar: SeekBar) {}
                override fun onStopTrackingTouch(seekbar: SeekBar) {}
            })
            mDialog.show()
        }
        // Tints the theme swatch in the color of the active theme. The pairing is not by number:
        // Theme9 uses colorPrimary1 and WhiteTheme uses colorPrimary9. An unlisted id leaves the
        // swatch untinted.
        when (selectedTheme) {

            R.style.PinkTheme -> {
                themestatus.backgroundTintList = ContextCompat.getColorStateList(this,R.color.colorPrimary4)
            }
            R.style.BlueTheme -> {
                themestatus.backgroundTintList = ContextCompat.getColorStateList(this,R.color.colorPrimary3)
            }
            R.style.DarkTheme -> {
                themestatus.backgroundTintList = ContextCompat.getColorStateList(this,R.color.colorPrimary2)
            }
            R.style.Theme5 -> {
                themestatus.backgroundTintList = ContextCompat.getColorStateList(this,R.color.colorPrimary5)
            }
            R.style.Theme6 -> {
                themestatus.backgroundTintList = ContextCompat.getColorStateList(this,R.color.colorPrimary6)
            }
            R.style.Theme7 -> {
                themestatus.backgroundTintList = ContextCompat.getColorStateList(this,R.color.colorPrimary7)
            }
            R.style.Theme8 -> {
                themestatus.backgroundTintList = ContextCompat.getColorStateList(this,R.color.colorPrimary8)
            }
            R.style.Theme9 -> {
                themestatus.backgroundTintList = ContextCompat.getColorStateList(this,R.color.colorPrimary1)
            }
            R.style.WhiteTheme -> {
                themestatus.backgroundTintList = ContextCompat.getColorStateList(this,R.color.colorPrimary9)
            }
        }
        // Theme chooser: builds a new dialog on each click, marks the saved theme with a tick,
        // then wires the nine swatches.
        themelin.setOnClickListener {
            val view = LayoutInflater.from(this@SettingsActivity)
                .inflate(R.layout.dialogbox_theme_chooser, null)
            val alertDialog =
                AlertDialog.Builder(this@SettingsActivity).setCancelable(true)
                    .setView(view)
                    .create()
            val white: ImageView = view.findViewById(R.id.img1)
            val blue: ImageView = view.findViewById(R.id.img2)
            val pink: ImageView = view.findViewById(R.id.img3)
            val dark: ImageView = view.findViewById(R.id.img0)
            val theme5: ImageView = view.findViewById(R.id.img5)
            val theme6: ImageView = view.findViewById(R.id.img6)
            val theme7: ImageView = view.findViewById(R.id.img7)
            val theme8: ImageView = view.findViewById(R.id.img8)
            val theme9: ImageView = view.findViewById(R.id.img9)
            alertDialog.show()
            // Reads the saved theme again rather than using selectedTheme, then places the tick
            // icon on the matching swatch.
            val theme: Int = getSharedPreferences("pref", MODE_PRIVATE)
                .getInt("theme", R.style.WhiteTheme)
            when (theme) {
                R.style.PinkTheme -> pink.setImageResource(R.drawable.ic_done_black_24dp)
                R.style.BlueTheme -> blue.setImageResource(R.drawable.ic_done_black_24dp)
                R.style.DarkTheme -> dark.setImageResource(R.drawable.ic_done_black_24dp)
                R.style.WhiteTheme -> white.setImageResource(R.drawable.ic_done_black_24dp)
                R.style.Theme5 -> theme5.setImageResource(R.drawable.ic_done_black_24dp)
                R.style.Theme6 -> theme6.setImageResource(R.drawable.ic_done_black_24dp)
                R.style.Theme7 -> theme7.setImageResource(R.drawable.ic_done_black_24dp)
                R.style.Theme8 -> theme8.setImageResource(R.drawable.ic_done_black_24dp)
                R.style.Theme9 -> theme9.setImageResource(R.drawable.ic_done_black_24dp)
            }
            // Lock icons are set after the tick, so they replace it. Example: a saved Theme5 with
            // premiumuser 0 first gets the tick, then the lock, so no swatch shows a tick.
            if (premiumuser==0){
                dark.setImageResource(R.drawable.ic_lock_black_24dp)
                theme5.setImageResource(R.drawable.ic_lock_black_24dp)
                theme6.setImageResource(R.drawable.ic_lock_black_24dp)
                theme7.setImageResource(R.drawable.ic_lock_black_24dp)
                theme8.setImageResource(R.drawable.ic_lock_black_24dp)
                theme9.setImageResource(R.drawable.ic_lock_black_24dp)
            }
            // White, blue and pink are free and save at once. The other six swatches check
            // premiumuser first.
            white.setOnClickListener {
                alertDialog.dismiss()
                setThemeClick(R.style.WhiteTheme, "Life_White_Theme")
            }
            blue.setOnClickListener {
                alertDialog.dismiss()
                setThemeClick(R.style.BlueTheme, "Life_Blue_Theme")
            }
            pink.setOnClickListener {
                alertDialog.dismiss()
                setThemeClick(R.style.PinkTheme, "Life_Pink_Theme")
            }

            // Locked case: a toast plus PurchaseActivity, and nothing is saved, so the current
            // theme stays in effect.
            dark.setOnClickListener {
                alertDialog.dismiss()
                if (premiumuser == 0) {
                    Toast.makeText(
                        this,
                        getString(R.string.please_subscribe_for_themes),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    this.startActivity(
                        Intent(
                            this,
                            PurchaseActivity::class.java
                        )
                    )
                } else {
                    setThemeClick(R.style.DarkTheme, "Life_Dark_Theme")
                }
            }
            theme5.setOnClickListener {
                alertDialog.dismiss()
                if (premiumuser == 0) {
                    Toast.makeText(
                        this,
                        getString(R.string.please_subscribe_for_themes),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    this.startActivity(
                        Intent(
                            this,
                            PurchaseActivity::class.java
                        )
                    )
                } else {
                    setThemeClick(R.style.Theme5, "Theme5")
                }
            }
            theme6.setOnClickListener {
                alertDialog.dismiss()
                if (premiumuser == 0) {
                    Toast.makeText(
                        this,
                        getString(R.string.please_subscribe_for_themes),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    this.startActivity(
                        Intent(
                            this,
                            PurchaseActivity::class.java
                        )
                    )
                } else {
                    setThemeClick(R.style.Theme6, "Theme6")
                }
            }
            theme7.setOnClickListener {
                alertDialog.dismiss()
                if (premiumuser == 0) {
                    Toast.makeText(
                        this,
                        getString(R.string.please_subscribe_for_themes),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    this.startActivity(
                        Intent(
                            this,
                            PurchaseActivity::class.java
                        )
                    )
                } else {
                    setThemeClick(R.style.Theme7, "Theme7")
                }
            }
            theme8.setOnClickListener {
                alertDialog.dismiss()
                if (premiumuser == 0) {
                    Toast.makeText(
                        this,
                        getString(R.string.please_subscribe_for_themes),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    this.startActivity(
                        Intent(
                            this,
                            PurchaseActivity::class.java
                        )
                    )
                } else {
                    setThemeClick(R.style.Theme8, "Theme8")
                }
            }
            theme9.setOnClickListener {
                alertDialog.dismiss()
                if (premiumuser == 0) {
                    Toast.makeText(
                        this,
                        getString(R.string.please_subscribe_for_themes),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    this.startActivity(
                        Intent(
                            this,
                            PurchaseActivity::class.java
                        )
                    )
                } else {
                    setThemeClick(R.style.Theme9, "Theme9")
                }
            }

        }
        // An empty string (also the default when no key exists) means no passcode is set. The row
        // shows Disabled or Enabled from this.
        val passcode: String? = prefs.getString("pass_shared", "")
        if (passcode == "") {
            passcodestatus.text = getString(R.string.disabled)
        } else {
            passcodestatus.text = getString(R.string.enabled)
        }
        // Uses the passcode value read in onCreate. With none set, a click goes straight to
        // SetPasscode; otherwise it offers remove, change and a biometric toggle.
        passcodelin.setOnClickListener {
            if (passcode == "") {
                this.startActivity(Intent(this, SetPasscode::class.java))
            } else {
                val view =
                    LayoutInflater.from(this@SettingsActivity).inflate(R.layout.dialogbox_passcode_options, null)
                val removepassbox = view.findViewById<TextView>(R.id.remove)
                val changepassbox = view.findViewById<TextView>(R.id.change)
                val biometriclin = view.findViewById<LinearLayout>(R.id.biometriclin)
                val biometriccheckbox = view.findViewById<CheckBox>(R.id.biometriccheck)

                val alertDialog =
                    AlertDialog.Builder(this@SettingsActivity).setCancelable(true)
                        .setView(view)
                        .create()
                alertDialog.show()
                val biometricManager = BiometricManager.from(this@SettingsActivity)
                // The biometric row is shown only when strong biometric authentication can run
                // right now (hardware present and enrolled). Otherwise it is hidden and the saved
                // flag is left as it is.
                if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
                    biometriclin.visibility = View.VISIBLE

                } else {
                    biometriclin.visibility = View.GONE

                }
                removepassbox.setOnClickListener {
                    startActivity(Intent(this, RemovePasscode::class.java))
                    alertDialog.cancel()
                }
                changepassbox.setOnClickListener {
                    startActivity(Intent(this, SetPasscode::class.java))
                    alertDialog.cancel()
                }
                // The flag counts as on (true) when it was never saved, so the checkbox starts
                // checked for new users.
                val biometric = prefs.getBoolean("biometricstatus", true)
                biometriccheckbox.isChecked = biometric
                // A click listener is used rather than a checked-change listener, so setting
                // isChecked just above writes nothing. Each tap commits the box's new state.
                biometriccheckbox.setOnClickListener {
                    if (biometriccheckbox.isChecked){
                        val editor =getSharedPreferences("pref", MODE_PRIVATE).edit()
                        editor.putBoolean("biometricstatus",true)
                        editor.commit()
                    }else{
                        val editor =getSharedPreferences("pref", MODE_PRIVATE).edit()
                        editor.putBoolean("biometricstatus",false)
                        editor.commit()
                    }
                }

            }
        }
        // Label and icon of the premium row follow the flag read in onCreate.
        if (premiumuser == 1) {
            premiummenu.text = getString(R.string.premium_member)
            premiumcrown.setImageResource(R.drawable.crown)
        } else {
            premiummenu.text = getString(R.string.purchase_premium)
            premiumcrown.setImageResource(R.drawable.ic_premium2)
        }
        // Premium members get a dialog whose manage entry opens the store's subscription page
        // through ACTION_VIEW. Everyone else goes to PurchaseActivity.
        premiumlin.setOnClickListener {
            if (premiumuser == 1) {
                val inflater: LayoutInflater = layoutInflater
                val alertLayout: View = inflater.inflate(R.layout.dialogbox_premium_user, null)
                val subscription: TextView = alertLayout.findViewById(R.id.manage_subscription)

                val alert: AlertDialog.Builder =
                    AlertDialog.Builder(
                        this
                    )

                alert.setCancelable(true)
                alert.setView(alertLayout)
                val dialog: AlertDialog = alert.create()
                dialog.show()
                subscription.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data =
                        Uri.parse("https://play.google.com/store/account/subscriptions")
                    startActivity(intent)
                }

            } else {
                startActivity(Intent(this, PurchaseActivity::class.java))
            }
        }
        advancedprintlin.setOnClickListener {
            startActivity(Intent(this, AdvancedPrintActivity::class.java))
        }
        // The reminder counts as on (true) when the key was never written, so the row reads On by
        // default.
        val alarm = prefs.getBoolean("setalarm", true)
        if (alarm) {
            reminderstatus.text = getString(R.string.on)
        } else {
            reminderstatus.text = getString(R.string.off)
        }
        // Reminder dialog: reads the stored first-trigger time, repeat interval and on flag, with
        // the same defaults that turnonalarm uses.
        reminderlin.setOnClickListener {
            val prefs: SharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
            val reminderTime: Long = prefs.getLong("remindertime", 55800000)
            val repeatTime: Long = prefs.getLong("repeattime", AlarmManager.INTERVAL_DAY)
            val isSet: Boolean = prefs.getBoolean("setalarm", true)
            // Set before the adapter and selection so the spinner's first onItemSelected call,
            // which only reflects the initial position, is ignored.
            spinnercheck = false

            val view = LayoutInflater.from(this).inflate(R.layout.dialogbox_reminder, null)
            val alertDialog = AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(view)
                .create()

            val spinner = view.findViewById<Spinner>(R.id.spinner)
            val adapter: ArrayAdapter<String> = ArrayAdapter<String>(
                this@SettingsActivity,
                R.layout.item_interval, resources.getStringArray(R.array.repeat)
            )
            adapter.setDropDownViewResource(R.layout.item_interval)
            //set adapter to spinner
            spinner.adapter = adapter

            val alarmswitch = view.findViewById<Switch>(R.id.alarmswitch)
            alarmswitch.text = if (isSet) getString(R.string.on) else getString(R.string.off)
            alarmswitch.isChecked = isSet
            // Checking schedules the repeating alarm and saves setalarm true. Unchecking cancels
            // it and saves false. Both branches also update the row label on the main screen.
            alarmswitch.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    alarmswitch.text = getString(R.string.on)
                    reminderstatus.text = getString(R.string.on)
                    alarmswitch.isChecked = true
                    val prefs: SharedPreferences = this.getSharedPreferences("pref", MODE_PRIVATE)
                    val reminderTime: Long = prefs.getLong("remindertime", 55800000)
                    val repeatTime: Long = prefs.getLong("repeattime", AlarmManager.INTERVAL_DAY)
                    // Request code 0 and an Intent aimed at AlarmReceiver identify the single
                    // reminder PendingIntent. Cancel finds an alarm only if the PendingIntent it
                    // gets matches on these, so this call, the cancel below and turnonalarm must
                    // all build it the same way.
                    val pendingIntent = PendingIntent.getBroadcast(
                        this,
                        0,
                        Intent(this, AlarmReceiver::class.java),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    val alarmManager =
                        getSystemService(ALARM_SERVICE) as AlarmManager
                    // RTC_WAKEUP treats reminderTime as wall-clock milliseconds and can wake the
                    // device. Inexact repeating lets the system batch deliveries, so the alarm
                    // fires about every repeatTime milliseconds rather than at exact times.
                    alarmManager.setInexactRepeating(
                        AlarmManager.RTC_WAKEUP,
                        reminderTime,
                        repeatTime,
                        pendingIntent
                    )
                    val editor: SharedPreferences.Editor =
                        this.getSharedPreferences("pref", MODE_PRIVATE).edit()
                    editor.putBoolean("setalarm", true)
                    editor.commit()
                    Toast.makeText(
                        this,
                        getString(R.string.sample_notification_will_be_shown),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    alarmswitch.text = getString(R.string.off)
                    reminderstatus.text = getString(R.string.off)
                    alarmswitch.isChecked = false
                    val alarmManager =
                        getSystemService(ALARM_SERVICE) as AlarmManager
                    alarmManager.cancel(
                        PendingIntent.getBroadcast(
                            this,
                            0,
                            Intent(this, AlarmReceiver::class.java),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                    val editor: SharedPreferences.Editor =
                        this.getSharedPreferences("pref", MODE_PRIVATE).edit()
                    editor.putBoolean("setalarm", false)
                    editor.commit()
                }
            }
            // Selects the spinner row from the stored interval: INTERVAL_DAY gives row 0 and
            // INTERVAL_DAY * 7 gives row 1. A value matching no branch leaves the adapter's
            // default row 0.
            when (repeatTime) {
                AlarmManager.INTERVAL_DAY -> spinner.setSelection(0)
                AlarmManager.INTERVAL_DAY * 7 -> spinner.setSelection(1)
                2678400000L -> spinner.setSelection(2)
            }
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The first call comes from the initial selection, not from the user
                    if (!spinnercheck) {
                        spinnercheck = true
                        return
                    }
                    // Turns the row into milliseconds. Any position other than 0 or 1 stores the
                    // third constant, so extra entries in the string array would all map to it.
                    val interval: Long = when (position) {
                        0 -> AlarmManager.INTERVAL_DAY
                        1 -> AlarmManager.INTERVAL_DAY * 7
                        else -> 2678400000L
                    }
                    val editor: SharedPreferences.Editor =
                        getSharedPreferences("pref", MODE_PRIVATE).edit()
                    editor.putLong("repeattime", interval)
                    editor.commit()
                    // Choosing an interval always turns the reminder back on through turnonalarm,
                    // even if the switch was off.
                    turnonalarm(alarmswitch)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }


            // The label shows the stored time in the 12-hour "hh:mm aa" form, using the default
            // locale and time zone.
            val alarmtime = view.findViewById<TextView>(R.id.alarmtime)
            val date = Date(reminderTime)
            val df = SimpleDateFormat("hh:mm aa")
            val dateText: String = df.format(date)
            alarmtime.text = dateText
            alarmtime.setOnClickListener {
                // The picker opens at the current clock time, not at the stored reminder time. The
                // last argument false asks for a 12-hour picker.
                val c = Calendar.getInstance()
                val hour = c.get(Calendar.HOUR_OF_DAY)
                val minute = c.get(Calendar.MINUTE)
                val mTimePicker: TimePickerDialog = TimePickerDialog(this, { timePicker, selectedHour, selectedMinute ->
                    val time = "$selectedHour:$selectedMinute"

                    // A parse failure lands in the empty catch, leaving the label, the stored time
                    // and the alarm unchanged.
                    try {
                        val date = SimpleDateFormat("HH:mm").parse(time)
                        // The millisecond value of the parsed time is stored as remindertime and
                        // becomes the alarm's first trigger when turnonalarm runs.
                        val millisecondTime = date.time
                        val df = SimpleDateFormat("hh:mm aa")
                        val dateText: String = df.format(date)
                        alarmtime.text = dateText
                        val editor: SharedPreferences.Editor =
                            getSharedPreferences("pref", MODE_PRIVATE).edit()
                        editor.putLong("remindertime", millisecondTime)
                        editor.commit()
                        turnonalarm(alarmswitch)
                    } catch (e: Exception) {
                    }

                }, hour, minute, false)
                mTimePicker.show()


            }
            // Shown only after the switch, spinner and time label are all wired.
            alertDialog.show()
        }
        // Shares a fixed plain-text message through the system chooser.
        shareapplin.setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Hey i found an awesome Baby Tracker Diary app with nice features. Try this link \n https://play.google.com/store/apps/details?id=com.elnoto.petphotodiarywithpetcare"
            )
            startActivity(Intent.createChooser(shareIntent, getString(R.string.send)))
        }
        // The transparent window background lets the layout's own background shape show through
        // instead of the default dialog frame.
        privacypolicylin.setOnClickListener {
            val dialog = Dialog(this)
            dialog.setCancelable(true)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialogbox_policy_and_terms)
            dialog.show()
            val textbox1 = dialog.findViewById<TextView>(R.id.textbox1)
            textbox1.text = "Privacy Policy"
            val textbox2 = dialog.findViewById<TextView>(R.id.textbox2)
            textbox2.text =
                "Your privacy is important to us and we want to make it easy for you to understand. We will collect and use your data in accordance with our privacy policy and terms & conditions. Please go through our detailed privacy and terms articles to understand. Understanding these terms is important because, by using our services, you're agreeing to these terms."
            var dialogb1 = dialog.findViewById<Button>(R.id.dialogb1)
            val dialogb3 = dialog.findViewById<TextView>(R.id.dialogb3)
            val dialogb4 = dialog.findViewById<Button>(R.id.dialogb4)
            dialogb4.text = "Disagree"
            dialogb1.text = "Agree"
            dialogb3.text = "Privacy Policy"
            dialogb3.setOnClickListener {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://diary-app.example/privacy.html")
                    startActivity(intent)
                } catch (e: Exception) {

                }

            }
            // Agree stores 1 in termsaccept, which ad requests treat the same as unanswered: they
            // build a default AdRequest.
            dialogb1.setOnClickListener {
                val editor: SharedPreferences.Editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                editor.putInt("termsaccept", 1)
                editor.commit()
                dialog.dismiss()
            }
            // Disagree changes the stored state only when region is "EU". Elsewhere it just closes
            // the dialog and keeps the old value. A stored 2 makes later ad requests
            // non-personalized.
            dialogb4.setOnClickListener {
                val region = getSharedPreferences("pref", MODE_PRIVATE).getString("region", "")
                if (region == "EU") {
                    val editor: SharedPreferences.Editor =
                        getSharedPreferences("pref", MODE_PRIVATE).edit()
                    editor.putInt("termsaccept", 2)
                    editor.commit()
                }
                dialog.dismiss()
            }

        }

        // ACTION_SENDTO with a bare "mailto:" limits the chooser to email apps. Recipient, subject
        // and a device-info body are filled in as extras.
        needhelplin.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = Uri.parse("mailto:")
            // EXTRA_EMAIL takes a String array, which is why getFeedbackEmailAddress wraps the
            // single address in one.
            intent.putExtra(Intent.EXTRA_EMAIL, getFeedbackEmailAddress())
            intent.putExtra(Intent.EXTRA_SUBJECT, getFeedbackEmailSubject(this))
            intent.putExtra(Intent.EXTRA_TEXT, getFeedbackDeviceInformation(this))
            startActivity(Intent.createChooser(intent, FEEDBACK_CHOOSER_TITLE))
        }
        // With an interstitial loaded, the ad is shown and the recycle bin opens once it is
        // dismissed or fails to show. With none, the recycle bin opens at once.
        recyclebinlin.setOnClickListener {
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {


                    override fun onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        RecycleBinFunction()

                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {

                        RecycleBinFunction()
                    }
                }
            } else {
                RecycleBinFunction()
            }
        }
        // The frame stays hidden until a native ad arrives, so premium users and failed loads see
        // no empty space.
        val adframe = findViewById<FrameLayout>(R.id.ad_frame)
        adframe.visibility = View.GONE
        if (premiumuser==0) {
            val builder = AdLoader.Builder(this, getString(R.string.native_ad_unit_content))
            // Runs when a native ad loads. It unhides the frame and inflates a fresh card for the
            // ad.
            builder.forNativeAd { unifiedNativeAd: NativeAd ->
                adframe.visibility = View.VISIBLE
                val adView =
                    layoutInflater.inflate(R.layout.nativead_bottom_banner, null) as MaterialCardView
                // Fills the ad view with the headline, call to action and the native ad.
                populateNativeAdView(unifiedNativeAd, adView)
                // Clearing the frame first means a later ad replaces the old card instead of
                // stacking under it.
                adframe.removeAllViews()
                adframe.addView(adView)
            }
            val prefs: SharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
            // Reads consent from the store again here instead of using the termsaccept field. A
            // value of 2 adds the AdMob network extra "npa" = "1", which requests non-personalized
            // ads.
            if (prefs.getInt("termsaccept", 0) == 2) {
                val extras = android.os.Bundle()
                extras.putString("npa", "1")
                builder.build().loadAd(
                    AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                )
            } else {
                builder.build().loadAd(AdRequest.Builder().build())
            }
        }
    }



    /**
     * Saves the chosen theme style id, then starts HomeActivity with CLEAR_TOP. If HomeActivity is
     * already in the task, the activities above it, this one included, are finished and it is
     * created again under the new theme.
     */
    fun setThemeClick(themeint: Int, themename: String) {
        val editor: SharedPreferences.Editor =
            getSharedPreferences("pref", MODE_PRIVATE).edit()
        editor.putInt("theme", themeint)
        editor.commit()
        val i = Intent(
            this@SettingsActivity,
            HomeActivity::class.java
        )
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(i)
    }

    /**
     * Saves the font id and updates the font row at once, then restarts HomeActivity with
     * CLEAR_TOP the same way setThemeClick does, so the font is applied there.
     */
    fun setFontClick(fontint: Int, fontname: String) {
        val editor: SharedPreferences.Editor =
            getSharedPreferences("pref", MODE_PRIVATE).edit()
        editor.putInt("fontname", fontint)
        editor.commit()
        typeface =
            ResourcesCompat.getFont(this@SettingsActivity, fontint)
        showfont.typeface = typeface
        showfont.text = fontname
        val i = Intent(
            this@SettingsActivity,
            HomeActivity::class.java
        )
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(i)
    }
    /**
     * Re-registers the reminder: cancels the current alarm, marks the switch on, and after 500 ms
     * schedules it again from the stored values and saves setalarm true. If the switch was off,
     * setting isChecked fires its listener, which schedules the alarm and shows the toast before
     * the delayed block runs.
     */
    fun turnonalarm(alarmswitch : Switch) {

        val alarmManager =
            getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(
            PendingIntent.getBroadcast(
                this,
                0,
                Intent(this, AlarmReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        alarmswitch.text = getString(R.string.on)
        alarmswitch.isChecked = true
        // The delayed block runs on the main thread and reads prefs only when it runs, so it sees
        // the time or interval committed just before this call.
        Handler(Looper.getMainLooper()).postDelayed({
            val prefs: SharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
            val reminderTime: Long = prefs.getLong("remindertime", 55800000)
            val repeatTime: Long = prefs.getLong("repeattime", AlarmManager.INTERVAL_DAY)
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                0,
                Intent(this, AlarmReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager =
                getSystemService(ALARM_SERVICE) as AlarmManager
            alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                reminderTime,
                repeatTime,
                pendingIntent
            )
            reminderstatus.text = getString(R.string.on)
            val editor: SharedPreferences.Editor =
                getSharedPreferences("pref", MODE_PRIVATE).edit()
            editor.putBoolean("setalarm", true)
            editor.commit()
        }, 500)
    }
    /**
     * Returns a one-element array because the email intent extra expects an array of recipients.
     */
    private fun getFeedbackEmailAddress(): Array<String> {
        return arrayOf(EMAIL_ADDRESS)
    }

    /**
     * The subject is the app label, then " Feedback v", then the package versionName.
     */
    private fun getFeedbackEmailSubject(context: Context): String {
        return getApplicationName(context) + " Feedback v" + getAppVersion(context)
    }

    private fun getApplicationName(context: Context): String {
        return context.getString(context.applicationInfo.labelRes)
    }

    /**
     * Looks up this package's own PackageInfo. If the lookup throws NameNotFoundException, a
     * placeholder string is returned instead.
     */
    private fun getAppVersion(context: Context): String {
        var result = ""
        result = try {
            val packageName = context.packageName
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // Ignoring
            "vX.XX"
        }
        return result
    }

    /**
     * Puts the handset details between separator lines, and the user is asked to write below the
     * block.
     */
    private fun getFeedbackDeviceInformation(context: Context): String {
        return "_________________" +
                "\n\n" +
                "Device info:" +
                "\n\n" +
                getHandsetInformation(context) +
                "\nPlease leave this data in the email to help with app issues and write below here. " +
                "\n_________________" +
                "\n\n"
    }

    /**
     * Reads uid from the prefs field, so it needs onCreate to have run. The block lists build
     * properties, screen density, SDK level and the stored user id, one per line.
     */
    private fun getHandsetInformation(context: Context): String {
        val uid = prefs.getString("uid","")
        return "Bootloader: " +
                Build.BOOTLOADER +
                "\nBrand: " +
                Build.BRAND +
                "\nDevice: " +
                Build.DEVICE +
                "\nManufacturer: " +
                Build.MANUFACTURER +
                "\nModel: " +
                Build.MODEL +
                "\nScreen Density: " +
                getDeviceDensity(context) +
                "\nVersion SDK int: " +
                Build.VERSION.SDK_INT +
                "\nVersion codename: " +
                Build.VERSION.CODENAME +
                "\nVersion incremental: " +
                Build.VERSION.INCREMENTAL +
                "\nUser id: " +
                uid +
                "\n"
    }

    /**
     * Logical density factor of the display, e.g. 2.0 on a screen with twice the baseline pixel
     * density.
     */
    private fun getDeviceDensity(context: Context): Float {
        return context.resources.displayMetrics.density
    }


    /**
     * Opens the recycle bin screen. It is called directly or from the interstitial callbacks.
     */
    fun RecycleBinFunction(){
        startActivity(Intent(this@SettingsActivity, RecycleBinActivity::class.java))
    }
    /**
     * Registers the headline, media and call-to-action views with the NativeAdView and fills the
     * two text views. setNativeAd comes last, so the SDK fills the media view and attaches click
     * handling to the views registered before it.
     */
    private fun populateNativeAdView(
        nativeContentAd: NativeAd,
        adView: MaterialCardView
    ) {
        val nativeView = adView.findViewById<NativeAdView>(R.id.nativecontentad)
        nativeView.headlineView = nativeView.findViewById(R.id.contentad_headline)
        nativeView.mediaView = nativeView.findViewById(R.id.contentad_image)
        nativeView.callToActionView = nativeView.findViewById(R.id.contentad_call_to_action)

        (nativeView.headlineView as TextView).text = nativeContentAd.headline

        (nativeView.callToActionView as Button).text = nativeContentAd.callToAction
        nativeView.setNativeAd(nativeContentAd)
    }
    /**
     * Loads an interstitial only for non-premium users, non-personalized when termsaccept is 2.
     * The load is asynchronous: mInterstitialAd stays null until onAdLoaded runs.
     */
    fun  loadAd(){
        if (premiumuser==0) {
            val adRequest: AdRequest
            if (termsaccept == 2) {
                val extras = android.os.Bundle()
                extras.putString("npa", "1")
                adRequest =
                    AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
            } else {
                adRequest = AdRequest.Builder().build()
            }
            InterstitialAd.load(
                this, getString(R.string.full_ad_unit_id), adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {

                        mInterstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {

                        mInterstitialAd = interstitialAd
                    }
                })
        }
    }

    /**
     * The toolbar's up arrow acts like the back button. The superclass is still called and its
     * result returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}

/*
 * Shows one stored diary entry read-only: the "id" intent extra selects its time, text and image
 * file names from DatabaseHandler, which fill a dated title, the note and a horizontal image
 * strip, plus the baby's age at that moment. Edit, delete and print first show the interstitial
 * that loadAd may have stored in mInterstitialAd, then continue from its callbacks, or continue at
 * once when none is loaded. Deleting removes the Firebase copy when a uid exists, moves the entry
 * and its image names into bin and delete caches, and restarts at HomeActivity. Printing turns
 * diaryEntryHtml and printFooterHtml output into a page in an off-screen WebView and passes it to
 * createWebPrintJob once loading ends.
 */
package com.elnoto.petphotodiarywithpetcare

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.joda.time.Period

class ReadMemoryActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var toolbar: Toolbar
    lateinit var images: RecyclerView
    lateinit var note: TextView
    lateinit var title: TextView
    lateinit var editNote: ImageView
    lateinit var deleteNote: ImageView
    lateinit var shareNote: ImageView
    lateinit var printNote: ImageView
    lateinit var daysOldTextview: TextView
    /**
     * Stays -1 if the intent carries no "id" extra; every DatabaseHandler lookup in onCreate is
     * keyed by it.
     */
    var idValue: Int = -1
    /**
     * Entry timestamp in milliseconds, reused for the title, the age text, the Firebase child key,
     * the bin record and the printed heading.
     */
    var journalMilli: Long = 0
    var mYear: Int = 0
    var mMonth: Int = 0
    var mDay: Int = 0
    var mHour: Int = 0
    var mMinute: Int = 0
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var imagesAdapter: RecyclerAdapterImagesRead
    /**
     * Image file names relative to cacheDir/images; starts empty and is replaced in onCreate once
     * the stored list is parsed.
     */
    var cacheimagenames = ArrayList<String>()
    lateinit var mWebView: WebView
    var textcontent: String = ""
    /**
     * Raw image-name string exactly as stored, kept unparsed so deleteNoteFunction can copy it
     * into the bin unchanged.
     */
    var cacheimages: String = ""
    /**
     * 0 means ads are requested; any other stored value skips both the interstitial and the native
     * ad.
     */
    var premiumuser: Int = 0
    /**
     * Null until a load succeeds and set back to null once shown, so each loaded interstitial is
     * shown at most once; nothing here loads a second one.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * A value of 2 makes every ad request carry the "npa" extra.
     */
    var termsaccept = 0
    lateinit var database: DatabaseReference
    lateinit var uid: String
    /**
     * Key of the chosen baby profile; it selects the profile in getBabyInfo and the Firebase
     * branch, and is 0 when none was saved.
     */
    var babyMilli: Long = 0

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPref = this.getSharedPreferences(
            "pref", MODE_PRIVATE)
        val theme = sharedPref.getInt("theme",R.style.WhiteTheme)
        val fontsize = sharedPref.getInt("fontsize",16)
        val fontname = sharedPref.getInt("fontname",R.font.lato_regular)
        babyMilli = sharedPref.getLong("babyMilli",0)
        uid = sharedPref.getString("uid","").toString()
        premiumuser= sharedPref.getInt("premiumuser",0)
        termsaccept= sharedPref.getInt("termsaccept",0)

        // The theme must be applied before setContentView so the inflated views pick it up.
        setTheme(theme)
        setContentView(R.layout.activity_read_memory)
        // Needs premiumuser and termsaccept, so it only works after the preference reads above.
        loadAd()

        db = DatabaseHandler(this)
        title = findViewById(R.id.title)
        images = findViewById(R.id.images)
        note = findViewById(R.id.note)
        toolbar = findViewById(R.id.toolbar)
        editNote = findViewById(R.id.editNote)
        deleteNote = findViewById(R.id.deleteNote)
        shareNote = findViewById(R.id.shareNote)
        printNote = findViewById(R.id.printNote)
        daysOldTextview = findViewById(R.id.daysOldTextview)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        linearLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        images.layoutManager = linearLayoutManager
        // An adapter over the still-empty list is attached first so the RecyclerView has one even
        // when the entry has no images.
        imagesAdapter = RecyclerAdapterImagesRead(this,this,cacheimagenames,-1)
        images.adapter = imagesAdapter

        val customFont: Typeface? = ResourcesCompat.getFont(this, fontname)
        title.typeface = customFont
        // The title is kept 5 units larger than the note, e.g. fontsize 16 gives 21 and 16.
        title.textSize = (fontsize+5).toFloat()
        note.typeface = customFont
        note.textSize = fontsize.toFloat()

        //Getting id from the intent
        idValue = intent.getIntExtra("id", -1)

        //Creating  Title
        val c = Calendar.getInstance()
        journalMilli = db.getContentTimeMilli(idValue)
        c.time = Date(journalMilli)
        mYear = c.get(Calendar.YEAR)
        mMonth = c.get(Calendar.MONTH)
        mDay = c.get(Calendar.DAY_OF_MONTH)
        mHour = c.get(Calendar.HOUR_OF_DAY)
        mMinute = c.get(Calendar.MINUTE)
        // Calendar months are zero-based, hence +1; the text is parsed back with the matching
        // pattern, giving a minute-precision Date that is then reformatted with weekday and
        // 12-hour clock.
        val datestring = "$mYear/${mMonth+1}/$mDay $mHour:$mMinute"
        val dt: Date = SimpleDateFormat("yyyy/MM/dd HH:mm").parse(datestring)
        val simpleDateFormat = SimpleDateFormat("EEEE, dd MMM yyyy hh:mm aa")
        val dateString: String = simpleDateFormat.format(dt)
        title.text = dateString

        //Getting and setting Text and Images from database
        textcontent = db.getTextContent(idValue)
        note.text = textcontent
        cacheimages = db.getMediaContent(idValue)
        if(cacheimages!=null&& cacheimages!=""){
            // Splits on ", " and drops the last piece; for a stored value like "a.jpg, b.jpg, "
            // the split yields "a.jpg", "b.jpg" and "", leaving two names.
            cacheimagenames = ArrayList(cacheimages.split(", "))
            cacheimagenames.removeLast()
            // The strip is only made visible and rebound when at least one name remains.
            if(cacheimagenames.size!=0){
                images.visibility= View.VISIBLE
                imagesAdapter = RecyclerAdapterImagesRead(this,this,cacheimagenames,-1)
                images.adapter = imagesAdapter
            }
        }


        // Navigation is moved into the ad callbacks so CreateMemoryActivity opens only after the
        // ad is dismissed or fails to show.
        editNote.setOnClickListener {
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    /** Called when ad is dismissed.  */
                    override fun onAdDismissedFullScreenContent() {
                        val intent = Intent(this@ReadMemoryActivity, CreateMemoryActivity::class.java)
                        intent.putExtra("id", idValue)
                        startActivity(intent)
                    }

                    /** Called when ad fails to show.  */
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        val intent = Intent(this@ReadMemoryActivity, CreateMemoryActivity::class.java)
                        intent.putExtra("id", idValue)
                        startActivity(intent)
                    }

                    /** Called when ad is showed.  */
                    override fun onAdShowedFullScreenContent() {
                        // Clearing here makes later edit, delete or print clicks in this screen
                        // skip the ad and act at once.
                        mInterstitialAd = null
                    }
                }
            } else {
                val intent = Intent(this, CreateMemoryActivity::class.java)
                intent.putExtra("id", idValue)
                startActivity(intent)
            }
        }

        // Delete sits on the dialog's negative button and cancel on the positive one; only the
        // delete button reaches deleteNoteFunction, again after the interstitial when one is
        // loaded.
        deleteNote.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.sure_to_delete)
                    .setCancelable(true)
                    .setNegativeButton(R.string.delete) { _, _ ->
                        if(mInterstitialAd!=null){
                            mInterstitialAd?.show(this)
                            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    deleteNoteFunction()
                                }
                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    deleteNoteFunction()
                                }
                                override fun onAdShowedFullScreenContent() { mInterstitialAd = null }
                            }
                        }else { deleteNoteFunction() }
                    }
                    .setPositiveButton(R.string.cancel) { _, _ -> }
                    .create().show()
        }

        // Only the note text is shared; images are not attached.
        shareNote.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, note.text)
            }
            val shareIntent = Intent.createChooser(sendIntent, getString(R.string.send))
            startActivity(shareIntent)
        }

        printNote.setOnClickListener {
            doWebViewPrint()
        }

        //Getting string for how old baby when he/she wrote the diary from babyMilli and diaryMilli
        var babyOldString = ""
        var oldSuffix = ""
        // Reads the first record returned for babyMilli and measures from its date of birth to the
        // entry time.
        val babydetails = db.getBabyInfo(babyMilli)
        val dobBaby = babydetails[0].babyDob
        // Joda splits the span into years, months, weeks and days; zero fields are skipped and 1
        // takes the singular word, e.g. 1 year, 2 months, 10 days gives "1 year 2 months 1 week 3
        // days ". Hours and minutes are ignored.
        val babyAge = Period(dobBaby,journalMilli)
        if (babyAge.years!=0){
            if (babyAge.years==1){
                babyOldString += "${babyAge.years} ${getString(R.string.year)} "
            }else{
                babyOldString += "${babyAge.years} ${getString(R.string.years)} "
            }
        }
        if (babyAge.months!=0){
            if (babyAge.months==1){
                babyOldString += "${babyAge.months} ${getString(R.string.month)} "
            }else{
                babyOldString += "${babyAge.months} ${getString(R.string.months)} "
            }
        }
        if (babyAge.weeks!=0){
            if (babyAge.weeks==1){
                babyOldString += "${babyAge.weeks} ${getString(R.string.week)} "
            }else{
                babyOldString += "${babyAge.weeks} ${getString(R.string.weeks)} "
            }
        }
        if (babyAge.days!=0){
            if (babyAge.days==1){
                babyOldString += "${babyAge.days} ${getString(R.string.day)} "
            }else{
                babyOldString += "${babyAge.days} ${getString(R.string.days)} "
            }
        }
        // When all four fields are zero the age string stays empty and no "old" suffix is added.
        if (babyOldString!="") oldSuffix = getString(R.string.old)
        daysOldTextview.text="$babyOldString $oldSuffix"
        // Selection is what lets a TextView run a marquee if its layout uses one.
        daysOldTextview.isSelected = true


        //-----Ad Handler------
        val adFrame=findViewById<FrameLayout>(R.id.ad_frame)
        // Hidden until a native ad actually arrives, so a failed load leaves no empty space.
        adFrame.visibility= View.GONE
        if (premiumuser==0){
            val loader = AdLoader.Builder(this,getString(R.string.native_ad_unit_content))
                    .forNativeAd { ad : NativeAd ->
                        adFrame.visibility= View.VISIBLE
                        val adView = layoutInflater
                                .inflate(R.layout.nativead_bottom_banner, null) as MaterialCardView
                        populateNativeAdView(ad, adView)
                        // Clearing first keeps a single ad card in the frame if the loader
                        // delivers again.
                        adFrame.removeAllViews()
                        adFrame.addView(adView)
                    }.build()
            // Same rule as loadAd: termsaccept 2 sends "npa"="1" to the AdMob adapter to request
            // non-personalized ads.
            val accepted= sharedPref.getInt("termsaccept",0)
            if (accepted==2){
                val extras = Bundle()
                extras.putString("npa", "1")
                loader.loadAd(AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build())
            }else{
                loader.loadAd(AdRequest.Builder().build())
            }
        }
    }

    /**
     * Printing waits for onPageFinished so the print adapter sees the fully loaded page; the
     * interstitial, if present, runs between loading and printing.
     */
    @SuppressLint("SetJavaScriptEnabled", "SetTextI18n")
    fun doWebViewPrint() {
        // Create a WebView object specifically for printing
        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load any navigated URL itself instead of handing it
            // to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = false

            override fun onPageFinished(view: WebView, url: String) {
                if (mInterstitialAd != null) {
                    mInterstitialAd?.show(this@ReadMemoryActivity)
                    mInterstitialAd?.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                createWebPrintJob(view)
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                createWebPrintJob(view)
                            }

                            override fun onAdShowedFullScreenContent() {
                                mInterstitialAd = null
                            }
                        }
                } else {
                    createWebPrintJob(view)
                }
            }
        }
        val htmlDocument = "<html>" +
                "<body>\n" +
                diaryEntryHtml(journalMilli, note.text.toString(), cacheimagenames) +
                printFooterHtml() +
                "</body></html>"
        // The page is loaded from an in-memory string with no base URL; images are either embedded
        // as data URIs or referenced by file URIs built in diaryEntryHtml.
        webView.loadDataWithBaseURL(null, htmlDocument, "text/HTML", "UTF-8", null)

        // Keep a reference to WebView object until you pass the PrintDocumentAdapter
        // to the PrintManager
        mWebView = webView
    }

    /**
     * Order is remote copy, images, local row, bin copy, then a fresh HomeActivity; the bin keeps
     * the original text and raw image string, so the entry can be recreated from it.
     */
    fun deleteNoteFunction(){

    //---Firebase---
        if(!(uid.isBlank()||uid=="null")){
            database = Firebase.database.reference
            // The remote entry lives under uid, then baby key, then "diary", keyed by the entry
            // timestamp.
            database.child(uid).child(babyMilli.toString()).child("diary").child(journalMilli.toString()).removeValue()
        }
        //---Firebase---

        for (i  in 0 until cacheimagenames.size) {
            // Each image's failure is swallowed so one bad name does not stop the remaining images
            // or the entry deletion.
            try {
                db.deleteImageCache(cacheimagenames[i])
                db.addImageDeleteCache(cacheimagenames[i])
            } catch (e: Exception) {
            }
        }
        db.deleteBabyDiary(idValue)
        db.addBabyDiaryBin(babyMilli,journalMilli,textcontent,cacheimages)
        Toast.makeText(this, getString(R.string.deleted), Toast.LENGTH_SHORT).show()
        val intent = Intent(this, HomeActivity::class.java)
        // finishAffinity clears this task's activities so Back cannot return to the deleted entry;
        // HomeActivity then starts fresh.
        finishAffinity()
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar up arrow behaves the same as the system Back button.
            this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Views are registered with the NativeAdView before setNativeAd so the SDK binds the ad's
     * headline, media and call to action to them.
     */
    private fun populateNativeAdView(nativeContentAd: NativeAd, adCardView: MaterialCardView) {

        // Get the ad view.
        val adView = adCardView.findViewById<NativeAdView>(R.id.nativecontentad)

        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)

        (adView.headlineView as TextView).text = nativeContentAd.headline


        (adView.callToActionView as Button).text = nativeContentAd.callToAction
        // Assign native ad object to the native view.
        adView.setNativeAd(nativeContentAd)


}

    /**
     * Loading is asynchronous; clicks before onAdLoaded find mInterstitialAd null and proceed
     * without an ad.
     */
    fun loadAd(){
        if (premiumuser==0){
            val adRequest: AdRequest
            if (termsaccept==2){
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
            }else{
                adRequest = AdRequest.Builder().build()
            }
            InterstitialAd.load(this,getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) { mInterstitialAd = interstitialAd }
                override fun onAdFailedToLoad(adError: LoadAdError) { mInterstitialAd = null }
            })
        }
    }
}

/**
 * One diary entry as HTML for printing: the date as a heading, the weekday and time, the text and
 * the photos. ReadMemoryActivity prints one entry, AdvancedPrintActivity a span of them.
 */
internal fun Activity.diaryEntryHtml(journalMilli: Long, text: String, cacheimagenames: List<String>): String {
    // Builds the date heading with day and month left and year floated right, the weekday and
    // time, the HTML-escaped text, and one centred image per name.
    val date = Date(journalMilli)
    val dayMonth = SimpleDateFormat("dd MMMM").format(date)
    val year = SimpleDateFormat("yyyy").format(date)
    val weekdayTime = SimpleDateFormat("EEEE, hh:mm aa").format(date)
    var imagesHtml = ""
    for (i in 0 until cacheimagenames.size) {
        // On Android Q and later each cached file is decoded, recompressed as JPEG at quality 90
        // and inlined as base64, so the page needs no file access; an image that fails to decode
        // is left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val source: ImageDecoder.Source = ImageDecoder.createSource(
                    contentResolver,
                    Uri.fromFile(File(application.cacheDir, "/images/" + cacheimagenames[i]))
                )
                val bitmap: Bitmap = ImageDecoder.decodeBitmap(source)
                val byteArrayOutputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
                val encoded: String =
                    Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
                val srctag = "data:image/png;base64,$encoded"
                val imgtag = "<img src=\"$srctag\"><br><br>"
                imagesHtml += imgtag
            } catch (e: Exception) {
            }
        } else {
            // Below Q the image is referenced by its file URI under cacheDir/images instead of
            // being embedded.
            val imgtag = "<img src=\"${
                Uri.fromFile(
                    File(
                        application.cacheDir,
                        "/images/" + cacheimagenames[i]
                    )
                )
            }\"><br><br>"
            imagesHtml += imgtag
        }
    }
    // htmlEncode below makes characters like < and & in the note print literally instead of being
    // read as markup.
    return "\n" +
            "<h1>\n" +
            "<p style=\"text-align:left;\">$dayMonth<span style=\"float:right;\">$year</span></p>\n" +
            "</h1>" +
            "\n" +
            "<h3>\n" +
            "<p>$weekdayTime</p>\n" +
            "</h3>\n" +
            "<p>${TextUtils.htmlEncode(text)}</p>\n" +
            "<center>\n" +
            "<br>" + imagesHtml +
            "</center>\n"
}

/**
 * The footer that ends a print for users who are not premium.
 */
internal fun Context.printFooterHtml(): String {
    // Reads premiumuser from preferences itself, so it works from any Context; non-premium users
    // get a promotional paragraph, premium users an empty centred block.
    val sharedPref = this.getSharedPreferences(
        "pref", Context.MODE_PRIVATE)
    val premiumuser= sharedPref.getInt("premiumuser",0)
    val footerHtml =  if(premiumuser==0){"<p>Generated by <a href=\"https://play.google.com/store/apps/details?id=com.elnoto.petphotodiarywithpetcare\">Baby Tracker Diary</a><br>Please purchase Premium version to remove this.</p>"
    }else{""}
    return "<center>\n$footerHtml</center>\n"
}

internal fun Context.createWebPrintJob(webView: WebView) {

    val printManager = this
        .getSystemService(Context.PRINT_SERVICE) as PrintManager

    // Job name is the app name, an underscore, the current epoch milliseconds and ".pdf", giving
    // each print a distinct name.
    val jobName = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".pdf"

    val printAdapter = webView.createPrintDocumentAdapter(jobName)
    // Default attributes leave paper size and other options to the user in the system print
    // dialog; the caller must keep the WebView alive until printing is done.
    printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
}

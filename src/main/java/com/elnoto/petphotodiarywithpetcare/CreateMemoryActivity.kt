/*
 * Edits one diary entry, made of text, a time and a list of cached image files, and saves it to
 * the local DatabaseHandler; when a uid is stored, it also mirrors the entry to Firebase Realtime
 * Database. onCreate first restores an unsaved draft from the "pref" SharedPreferences, then, if
 * an "id" extra is given, loads that stored entry over it. Text edits and image additions or
 * removals are written to the draft keys as they happen, and saving or confirming a discard clears
 * them. Images from the gallery or camera are decoded by Glide, shrunk for non-premium users and
 * written under cacheDir/images, and their names are joined with ", " into one string. saveNote
 * checks the chosen time against existing entries before it inserts, updates or moves the entry,
 * then may show an interstitial ad before it returns to HomeActivity.
 */
package com.elnoto.petphotodiarywithpetcare

import android.Manifest
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The callbacks share the entry being edited through these fields; idValue, journalMilli and the
 * two image lists decide what saveNote writes.
 */
class CreateMemoryActivity : AppCompatActivity() {
    lateinit var txtcontent: EditText
    /**
     * Editor over the "pref" file, used for the draft keys writing_buffer_text and
     * writing_buffer_images; each put here is followed by apply(), which writes to disk
     * asynchronously.
     */
    lateinit var writing_buffer: SharedPreferences.Editor
    lateinit var db : DatabaseHandler
    lateinit var txtdate: TextView
    lateinit var fabdone : FloatingActionButton
    lateinit var fabimage : FloatingActionButton
    lateinit var discardNote: ImageView
    lateinit var progressBar: LinearProgressIndicator
    lateinit var imagesAdapter : RecyclerAdapterImages
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var images : RecyclerView
    lateinit var toolbar : Toolbar
    /**
     * Names of the image files now attached, in display order. The adapter is built on this list,
     * so changes must be made in place, or the adapter must be rebuilt whenever the variable is
     * reassigned, as onCreate does.
     */
    var cacheimagenames = ArrayList<String>()
    /**
     * Names stored with the entry when it was opened. saveNote compares this list with
     * cacheimagenames to find the images added or removed in this session; it stays empty for a
     * new entry.
     */
    var tableimagenames = ArrayList<String>()
    /**
     * Uri of the temp file handed to the camera, kept here because the TakePicture result only
     * reports success or failure.
     */
    private var latestTmpUri: Uri? = null
    /**
     * Date and time parts shared with the pickers; mMonth is zero-based as Calendar returns it, so
     * it is written plus one when formatted.
     */
    var mYear = 0

    var mMonth = 0
    var mDay = 0
    var mHour = 0
    var mMinute = 0
    /**
     * Time of the entry in epoch milliseconds. Together with babyMilli it is the key that saveNote
     * looks up, and it is the Firebase child name under "diary".
     */
    var journalMilli = 0L
    /**
     * Read from prefs; it picks the profile the entry belongs to, both in the database calls and
     * as the second Firebase path segment.
     */
    var babyMilli = 0L
    /**
     * -1 means a new entry; otherwise it holds the row id passed in the "id" extra.
     */
    var idValue = -1
    lateinit var premiumnav : ImageView
    lateinit var database : DatabaseReference
    lateinit var uid:String
    /**
     * 1 marks a premium user: no interstitial is loaded, the upgrade button is hidden and images
     * are kept at full size.
     */
    var premiumuser = 0
    /**
     * Set by loadAd's callback once an ad has loaded; it is null before that and after the ad has
     * been shown.
     */
    var mInterstitialAd: InterstitialAd? = null
    var termsaccept = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs: SharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        val defaultTheme = R.style.WhiteTheme
        val theme = prefs.getInt("theme", defaultTheme)
        val fontsize = prefs.getInt("fontsize",16)
        val font_id=prefs.getInt("fontname",R.font.lato_regular)
        babyMilli = prefs.getLong("babyMilli",0L)
        premiumuser = prefs.getInt("premiumuser",0)
        termsaccept = prefs.getInt("termsaccept",0)
        uid=prefs.getString("uid","").toString()
        writing_buffer = prefs.edit()
        // setTheme has to run before setContentView, or the stored theme would not reach the
        // inflated views.
        setTheme(theme)
        setContentView(R.layout.activity_create_memory)

        db = DatabaseHandler(this)

        loadAd()

        txtdate = findViewById(R.id.txtdate)
        txtcontent = findViewById(R.id.txtcontent)
        fabdone = findViewById(R.id.fabdone)
        fabimage = findViewById(R.id.fabimage)
        progressBar = findViewById(R.id.progressBar)
        images = findViewById(R.id.images)
        toolbar = findViewById(R.id.toolbar)
        discardNote = findViewById(R.id.discardNote)
        premiumnav = findViewById(R.id.premiumnav)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.write)

        // A draft left by an earlier session that was neither saved nor discarded is restored
        // first; for an existing entry it is replaced further down.
        val buffer_text = prefs.getString("writing_buffer_text","")!!
        val buffer_images = prefs.getString("writing_buffer_images","")!!
        if (buffer_text.length>0){
            txtcontent.setText(buffer_text)
            txtcontent.setSelection(buffer_text.length)
        }
        if (buffer_images.length>0){
            // Names are stored as "a.webp, b.webp, ", so splitting on ", " gives "a.webp",
            // "b.webp" and a trailing empty string, which removeLast drops.
            cacheimagenames = buffer_images.split(", ".toRegex()).toTypedArray().toList() as ArrayList<String>
            cacheimagenames.removeLast()
        }
        // Every change to the text is written straight to the draft key, so the text is still
        // there if the activity is left without saving.
        txtcontent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                try {
                    writing_buffer.putString("writing_buffer_text",s.toString())
                    writing_buffer.apply()
                }catch (e : java.lang.Exception){

                }

            }
        })
        if(cacheimagenames.size!=0){
            images.visibility= View.VISIBLE
        }
        // Attached images are shown as a horizontal strip, which is only made visible once at
        // least one name is present.
        linearLayoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false)
        images.layoutManager= linearLayoutManager
        imagesAdapter = RecyclerAdapterImages(this, this, cacheimagenames)
        images.adapter = imagesAdapter

        // Font and size come from prefs; the date line is drawn 5 sp larger than the body, e.g. 21
        // for the default 16.
        val customFont=ResourcesCompat.getFont(this,font_id)
        txtdate.typeface=customFont
        txtdate.textSize=(fontsize+5).toFloat()
        txtcontent.typeface=customFont
        txtcontent.textSize=(fontsize).toFloat()


        txtcontent.requestFocus()

        idValue = intent.getIntExtra("id",-1)

        // Opening an existing entry: its stored time, text and image names are read from the
        // database.
        if (idValue!=-1){
            val c  = Calendar.getInstance()
            journalMilli = db.getContentTimeMilli(idValue)
            c.time = Date(journalMilli)
            mYear = c.get(Calendar.YEAR)
            mMonth = c.get(Calendar.MONTH)
            mDay = c.get(Calendar.DAY_OF_MONTH)
            mHour = c.get(Calendar.HOUR_OF_DAY)
            mMinute = c.get(Calendar.MINUTE)
            // The parts are only reformatted and parsed here for display; journalMilli keeps the
            // exact value read from the database.
            val strDate1: String = "$mYear/${(mMonth + 1)}/$mDay $mHour:$mMinute"
            val format1 = SimpleDateFormat("yyyy/MM/dd HH:mm")
            val date1: Date = format1.parse(strDate1)
            val format = SimpleDateFormat("EEEE, dd MMM yyyy hh:mm aa")
            txtdate.text = format.format(date1)
            // The TextWatcher is already attached, so this setText also overwrites the draft text
            // key with the stored text.
            val textcontent = db.getTextContent(idValue)
            txtcontent.setText(textcontent)
            txtcontent.setSelection(textcontent.length)
            // Drops any restored draft images, so only the entry's own images remain.
            cacheimagenames.clear()
            imagesAdapter.notifyDataSetChanged()
            val mediacontent = db.getMediaContent(idValue)
            if(!mediacontent.isNullOrEmpty()){
                // Reassigning cacheimagenames leaves the existing adapter bound to the old,
                // cleared list, which is why a new adapter is created below.
                cacheimagenames = mediacontent.split(", ".toRegex()).toTypedArray().toList() as ArrayList<String>
                cacheimagenames.removeLast()
                // Snapshot of the stored names, used by the add and remove comparison in saveNote.
                tableimagenames.addAll(cacheimagenames)
                if(cacheimagenames.size!=0){
                    images.visibility= View.VISIBLE
                    imagesAdapter = RecyclerAdapterImages(this, this, cacheimagenames)
                    images.adapter = imagesAdapter
                }
            }
        }
        else{
            // New entry: the string round trip drops seconds and milliseconds, so a save opened at
            // 14:05:37 gets the 14:05:00 time, and two new entries started in the same minute
            // share a journalMilli.
            val c = Calendar.getInstance()
            mYear = c.get(Calendar.YEAR)
            mMonth = c.get(Calendar.MONTH)
            mDay = c.get(Calendar.DAY_OF_MONTH)
            mHour = c.get(Calendar.HOUR_OF_DAY)
            mMinute = c.get(Calendar.MINUTE)
            val strDate: String = "$mYear/${(mMonth + 1)}/$mDay $mHour:$mMinute"
            val format = SimpleDateFormat("yyyy/MM/dd HH:mm")
            val date: Date = format.parse(strDate)
            journalMilli = date.time
            val format2 = SimpleDateFormat("EEEE, dd MMM yyyy hh:mm aa")
            txtdate.text = format2.format(date)
        }

        fabdone.setOnClickListener {
            saveNote()
        }

        txtdate.setOnClickListener {
            setDateofNote()
        }
        fabimage.setOnClickListener {
            // From API 33 (TIRAMISU) image access needs READ_MEDIA_IMAGES; older versions ask for
            // the two storage permissions. The chooser opens only when requestPermission returns
            // true.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                if (PermissionUtils.requestPermission(this@CreateMemoryActivity, RECORD_REQUEST_CODE, Manifest.permission.READ_MEDIA_IMAGES)) {
                    fabImageFunction()
                }
            }
            else{
                if (PermissionUtils.requestPermission(this@CreateMemoryActivity, RECORD_REQUEST_CODE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    fabImageFunction()
                }
            }
        }

        discardNote.setOnClickListener {
            // With nothing written, leaving needs no confirmation and the draft keys are not
            // touched.
            if(cacheimagenames.size==0&&txtcontent.text.toString()==""){
                finish()
            }
            else{
                // The negative "discard" button clears both draft keys before closing, while the
                // positive "cancel" button returns to editing.
                val builder2 = AlertDialog.Builder(this).setMessage(R.string.save_prompt).setCancelable(true).setNegativeButton(R.string.discard) { dialog, id ->
                    writing_buffer.putString("writing_buffer_text","")
                    writing_buffer.putString("writing_buffer_images","")
                    writing_buffer.apply()
                    finish()
                }.setPositiveButton(R.string.cancel){dialog, id ->
                    // nothing to do
                }.create()
                builder2.show()
            }
        }

        // Premium users never see the upgrade shortcut.
        if (premiumuser==1){
            premiumnav.visibility= View.GONE
        }
        // Shows a promotional dialog about photo quality; upgrade opens PurchaseActivity and
        // closes the dialog, and later only closes it.
        premiumnav.setOnClickListener {
            val promoteDialog = Dialog(this)
            promoteDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            promoteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            promoteDialog.setContentView(R.layout.dialogbox_promote_hq)
            promoteDialog.show()
            val textbox1 : TextView = promoteDialog.findViewById(R.id.textbox1)
            val textbox2 : TextView = promoteDialog.findViewById(R.id.textbox2)
            val imageView : ImageView= promoteDialog.findViewById(R.id.imageView)
            val laterButton : MaterialButton = promoteDialog.findViewById(R.id.dialogb2)
            val upgradeButton : MaterialButton = promoteDialog.findViewById(R.id.dialogb3)
            textbox1.text = getString(R.string.premium_point_4)
            textbox2.text = getString(R.string.upgrade_photo_quality_dialog)
            imageView.setImageResource(R.drawable.ic_add_a_photo_black_24dp)
            laterButton.text = getString(R.string.later)
            upgradeButton.text = getString(R.string.upgrade)
            upgradeButton.setOnClickListener {
                startActivity(Intent(this@CreateMemoryActivity,PurchaseActivity::class.java))
                promoteDialog.dismiss()
            }
            laterButton.setOnClickListener {
                promoteDialog.dismiss()
            }
        }
    }
    //image function
    fun fabImageFunction(){
        // Offers the gallery, through the GetContent launcher limited to image types, or the
        // camera; both results end in processImageGiven.
        val builder = AlertDialog.Builder(this).setMessage(R.string.choose_image_from).setCancelable(true).setNegativeButton(R.string.gallery) { dialog, id ->
            selectImageFromGalleryResult.launch("image/*")
        }.setPositiveButton(R.string.camera){dialog, id ->
            // get a Uri reference
            lifecycleScope.launchWhenStarted {
                getTmpFileUri().let { uri ->
                    latestTmpUri = uri
                    takeImageResult.launch(uri)
                }
            }
        }.create()
        builder.show()

    }

    /**
     * Lets the user pick a date and then a time; only a confirmed time picker changes journalMilli
     * and the date label.
     */
    private fun setDateofNote() {
        val c  = Calendar.getInstance()
        if (idValue!=-1){
            // An existing entry's picker starts from its saved time in the database, not from any
            // time picked in this session that has not been saved yet. journalMilli keeps the
            // picked time until a new one is set, so a cancelled picker changes nothing.
            c.time = Date(db.getContentTimeMilli(idValue))
        }
        mYear = c.get(Calendar.YEAR)
        mMonth = c.get(Calendar.MONTH)
        mDay = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(this, { view, year, monthOfYear, dayOfMonth ->
            var ctime  = Calendar.getInstance()
            if (idValue!=-1){
                ctime.time = Date(db.getContentTimeMilli(idValue))
            }
            mHour = ctime.get(Calendar.HOUR_OF_DAY)
            mMinute = ctime.get(Calendar.MINUTE)
            // The time picker starts at the stored time for an existing entry and at the current
            // time otherwise; the false argument selects a 12-hour clock.
            val timePickerDialog = TimePickerDialog(this,
                { view, hourOfDay, minute ->
                    try {
                        // monthOfYear is zero-based, hence the +1. A minute of 5 gives text such
                        // as "…9:5", which the parser still reads as 09:05, and the result has no
                        // seconds or milliseconds.
                        val strDate: String = "$year/${(monthOfYear + 1)}/$dayOfMonth $hourOfDay:$minute"
                        val format1 = SimpleDateFormat("yyyy/MM/dd HH:mm")
                        val date1: Date = format1.parse(strDate)
                        journalMilli = date1.time
                        val format = SimpleDateFormat("EEEE, dd MMM yyyy hh:mm aa")
                        txtdate.text = format.format(date1)
                    }catch (e : Exception){
                    }
                }, mHour, mMinute, false
            )
            timePickerDialog.show()
        }, mYear, mMonth, mDay)
        datePickerDialog.show()
    }

    /**
     * Writes the entry according to what already sits at (babyMilli, journalMilli), syncs it to
     * Firebase when a uid is present, records the image changes, clears the draft and then leaves
     * through adShowFunction.
     */
    private fun saveNote(){
        val content = txtcontent.text.toString()
        var imagesLabel = ""
        // Builds the same trailing-separator format that onCreate splits, e.g. ["a.webp",
        // "b.webp"] becomes "a.webp, b.webp, "; with no images it stays "".
        for (i in 0..cacheimagenames.size-1){
            imagesLabel+=cacheimagenames[i]+", "
        }
        // An entry needs text or at least one image; otherwise only a toast is shown and nothing
        // is written.
        if (content=="" && imagesLabel==""){
            Toast.makeText(this,getString(R.string.please_write_something),Toast.LENGTH_SHORT).show()
            return
        }

        // presentId 0 is treated as "no entry at this time". A match equal to idValue is this
        // entry at its unchanged time; any other match is a different entry that already uses the
        // time.
        val presentId = db.getJournalPresentId(babyMilli,journalMilli)
        if (presentId!=0){
            if (presentId==idValue){
                db.updateBabyDiary(babyMilli,journalMilli,content,imagesLabel,idValue)
                // uid went through toString(), so the literal "null" is treated like a blank
                // value, and the entry then stays local only.
                if(!(uid.isBlank())&&uid!="null"){
                    //update on Firebase
                    val diaryContent = DataItemBabyDiaryContent(content,imagesLabel)
                    database=Firebase.database.reference
                    // The local sync status is marked done only in the success listener, after
                    // Firebase confirms the write under uid/babyMilli/diary/journalMilli.
                    database.child(uid).child(babyMilli.toString()).child("diary").child(journalMilli.toString()).setValue(diaryContent).addOnSuccessListener {
                        db.BabyDiarySyncStatusDone(babyMilli,journalMilli)
                    }
                }
                // Names attached in this session but not stored before are added to the image
                // cache table; an exception on a single name is ignored and the loop goes on.
                for(i in 0..cacheimagenames.size-1){
                    if(!tableimagenames.contains(cacheimagenames[i])){
                        try {
                            db.addImageCache(cacheimagenames[i])
                        }catch (e : Exception){}
                    }
                }
                // Stored names no longer attached are removed from the image cache table and
                // recorded in the delete cache.
                for (i in 0..tableimagenames.size-1){
                    if(!cacheimagenames.contains(tableimagenames[i])){
                        try {
                            db.deleteImageCache(tableimagenames[i])
                            db.addImageDeleteCache(tableimagenames[i])
                        }catch (e : Exception){}
                    }
                }
                // The draft is cleared so the next editor session does not restore this saved
                // content.
                writing_buffer.putString("writing_buffer_text","")
                writing_buffer.putString("writing_buffer_images","")
                writing_buffer.apply()
                // Leaves the screen; no code after this call runs in this branch.
                adShowFunction()
            }
            else{
                // Another entry owns this time. "discard" asks once more before dropping the
                // edits, and "change_time" reopens the pickers so the user can choose a free time.
                val builder = AlertDialog.Builder(this).setMessage(R.string.note_exists_change_time).setCancelable(true).setNegativeButton(R.string.discard) { dialog, id ->
                    val builder2 = AlertDialog.Builder(this).setMessage(R.string.save_prompt).setCancelable(true).setNegativeButton(R.string.discard) { dialog, id ->
                        writing_buffer.putString("writing_buffer_text","")
                        writing_buffer.putString("writing_buffer_images","")
                        writing_buffer.apply()
                        finish()
                    }.setPositiveButton(R.string.cancel){dialog, id ->
                        // nothing to do
                    }.create()
                    builder2.show()
                }.setPositiveButton(R.string.change_time){dialog, id ->
                    setDateofNote()
                }.create()
                builder.show()

            }
        }
        else{
            if(idValue!=-1){
                // No entry is at the chosen time, so the time was changed: the copy under the
                // stored time is removed from Firebase before the entry is written under the new one.
                val oldJournalMilli = db.getContentTimeMilli(idValue)
                db.updateBabyDiary(babyMilli,journalMilli,content,imagesLabel,idValue)
                if(!(uid.isBlank())&&uid!="null"){
                    //update on Firebase
                    val diaryContent = DataItemBabyDiaryContent(content,imagesLabel)
                    database=Firebase.database.reference
                    // removeValue is not awaited; the write under the new time starts right after
                    // it.
                    database.child(uid).child(babyMilli.toString()).child("diary").child(oldJournalMilli.toString()).removeValue()
                    database.child(uid).child(babyMilli.toString()).child("diary").child(journalMilli.toString()).setValue(diaryContent).addOnSuccessListener {
                        db.BabyDiarySyncStatusDone(babyMilli,journalMilli)
                    }
                }
                // Same image bookkeeping as the in-place update above.
                for(i in 0..cacheimagenames.size-1){
                    if(!tableimagenames.contains(cacheimagenames[i])){
                        try {
                            db.addImageCache(cacheimagenames[i])
                        }catch (e : Exception){}
                    }
                }
                for (i in 0..tableimagenames.size-1){
                    if(!cacheimagenames.contains(tableimagenames[i])){
                        try {
                            db.deleteImageCache(tableimagenames[i])
                            db.addImageDeleteCache(tableimagenames[i])
                        }catch (e : Exception){}
                    }
                }
                writing_buffer.putString("writing_buffer_text","")
                writing_buffer.putString("writing_buffer_images","")
                writing_buffer.apply()
                adShowFunction()
            }
            else{
                // A new entry has no stored images, so every attached name is added to the image
                // cache table.
                db.addBabyDiary(babyMilli,journalMilli,content,imagesLabel)
                if(!(uid.isBlank())&&uid!="null"){
                    //upload on Firebase
                    val diaryContent = DataItemBabyDiaryContent(content,imagesLabel)
                    database=Firebase.database.reference
                    database.child(uid).child(babyMilli.toString()).child("diary").child(journalMilli.toString()).setValue(diaryContent).addOnSuccessListener {
                        db.BabyDiarySyncStatusDone(babyMilli,journalMilli)
                    }
                }
                for(i in 0..cacheimagenames.size-1){
                    db.addImageCache(cacheimagenames[i])
                }
                writing_buffer.putString("writing_buffer_text","")
                writing_buffer.putString("writing_buffer_images","")
                writing_buffer.apply()
                adShowFunction()
            }
        }
    }

    /**
     * Shows the loaded interstitial, if there is one, and leaves navigation to its callbacks;
     * without an ad it shows the toast and goes home at once.
     */
    fun adShowFunction(){
        if(mInterstitialAd!=null){
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
            }
            // Navigation waits until the ad is dismissed or fails to show.
            // onAdShowedFullScreenContent clears the field, so the same ad is not shown a second
            // time.
            mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Toast.makeText(
                        this@CreateMemoryActivity,
                        getString(R.string.saved),
                        Toast.LENGTH_SHORT
                    ).show()
                    val intent  = Intent(this@CreateMemoryActivity,HomeActivity::class.java)
                    // finishAffinity closes this activity and those below it in the task before
                    // HomeActivity starts, so back does not lead into the editor again.
                    finishAffinity()
                    startActivity(intent)
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Toast.makeText(
                        this@CreateMemoryActivity,
                        getString(R.string.saved),
                        Toast.LENGTH_SHORT
                    ).show()
                    val intent  = Intent(this@CreateMemoryActivity,HomeActivity::class.java)
                    finishAffinity()
                    startActivity(intent)
                }
                override fun onAdShowedFullScreenContent() {
                    mInterstitialAd = null
                }
            }
        }
        else{
            Toast.makeText(this,getString(R.string.saved), Toast.LENGTH_SHORT).show()
            val intent  = Intent(this,HomeActivity::class.java)
            finishAffinity()
            startActivity(intent)
        }
    }

    /**
     * Launchers are registered as property initializers, during construction, which is before the
     * activity is started, as the Activity Result API requires.
     */
    private val selectImageFromGalleryResult = registerForActivityResult(
        ActivityResultContracts.GetContent()) { uri: Uri? ->
        // Handle the returned Uri
        if(uri!=null){
            processImageGiven(uri)
        }
    }

    /**
     * createTempFile already creates a file with a unique name in cacheDir; the content Uri is
     * made for a FileProvider whose authority is "<applicationId>.provider", so the camera app can
     * write into the file.
     */
    internal fun getTmpFileUri(): Uri {
        val tmpFile = File.createTempFile("tmp_image_file", ".png", cacheDir).apply {
            createNewFile()
            deleteOnExit()
        }

        return FileProvider.getUriForFile(applicationContext, "${BuildConfig.APPLICATION_ID}.provider", tmpFile)
    }
    /**
     * On success the photo is in the file behind latestTmpUri; on cancel nothing is added.
     */
    private val takeImageResult = registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess ->
        if (isSuccess) {
            latestTmpUri?.let { uri ->
                processImageGiven(uri)
            }
        }
    }

    /**
     * Decodes the picked image with Glide, saves a compressed copy under cacheDir/images, appends
     * its name, updates the draft key and refreshes the strip.
     */
    private fun processImageGiven(uri: Uri){
        progressBar.visibility= View.VISIBLE
        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        // Premium status is read from prefs again here rather than taken from the field.
        val premiumLevel = prefs.getInt("premiumuser",0)
        val activity = this
        Glide.with(this)
            .asBitmap().load(uri)
            .into(object : CustomTarget<Bitmap?>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    try {
                        var btmp = resource
                        if (premiumLevel != 1) {
                            // Non-premium images are limited to 700 px on the longer side before
                            // they are saved.
                            btmp = activity.scaleBitmapDown(btmp, 700)
                        }
                        // The file name comes from the current time in milliseconds, so two images
                        // saved in the same millisecond would share a name.
                        val imageName = System.currentTimeMillis().toString() + ".webp"
                        val cachePath = File(
                            activity.application.cacheDir,
                            "images"
                        )
                        cachePath.mkdirs() // don't forget to make the directory
                        val stream = FileOutputStream("$cachePath/$imageName")
                        // WEBP_LOSSY exists only from API 30 (R), so older devices write PNG,
                        // which is lossless and does not use the quality value.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            btmp?.compress(Bitmap.CompressFormat.WEBP_LOSSY, 70, stream)
                        } else {
                            btmp?.compress(Bitmap.CompressFormat.PNG, 70, stream)
                        }
                        stream.close()
                        cacheimagenames.add(imageName)
                        try{
                            // Rewrites the whole draft image list in the "name, " format that
                            // onCreate splits.
                            var buffer_images = ""
                            for (i in 0..cacheimagenames.size-1){
                                buffer_images+=cacheimagenames[i]+", "
                            }
                            writing_buffer.putString("writing_buffer_images",buffer_images)
                            writing_buffer.apply()
                        }catch (e : Exception){

                        }
                        if(cacheimagenames.size!=0){
                            images.visibility= View.VISIBLE
                        }
                        // The adapter holds this same list, so a refresh is enough to show the new
                        // image.
                        imagesAdapter.notifyDataSetChanged()
                        progressBar.visibility = View.GONE
                    } catch (e: Exception) {
                    }
                }
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    /**
     * Removes the image at the given adapter position from the attached list; the file itself
     * stays on disk, and a stored image is only listed for deletion by saveNote.
     */
    fun imageItemRemove(position: Int){
        cacheimagenames.removeAt(position)
        // The draft buffer is rewritten in the same "name, " format, so a restored draft leaves
        // the removed image out.
        writing_buffer.putString("writing_buffer_images",cacheimagenames.joinToString("") { "$it, " })
        writing_buffer.apply()
        imagesAdapter.notifyDataSetChanged()
    }

    /**
     * Fits the bitmap within maxDimension while keeping its aspect ratio. For example, 1400x1050
     * with 700 gives width 700 and height 700*1050/1400 = 525; 500x300 is kept as is, and a
     * 900x900 square becomes 700x700.
     */
    fun scaleBitmapDown(bitmap: Bitmap, maxDimension: Int): Bitmap {
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height
        var resizedWidth = maxDimension
        var resizedHeight = maxDimension
        if (originalHeight < maxDimension && originalWidth < maxDimension) {
            resizedWidth = originalWidth
            resizedHeight = originalHeight
        } else if (originalHeight > originalWidth) {
            resizedHeight = maxDimension
            resizedWidth =
                (resizedHeight * originalWidth.toFloat() / originalHeight.toFloat()).toInt()
        } else if (originalWidth > originalHeight) {
            resizedWidth = maxDimension
            resizedHeight =
                (resizedWidth * originalHeight.toFloat() / originalWidth.toFloat()).toInt()
        } else {
            resizedHeight = maxDimension
            resizedWidth = maxDimension
        }
        // filter false scales without bilinear filtering.
        return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false)
    }
    /**
     * The toolbar up arrow saves any content instead of dropping it, and an empty editor just
     * closes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (txtcontent.text.toString()=="" && cacheimagenames.size==0){
                    finish()
                }
                else{
                    saveNote()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
    /**
     * Loads an interstitial ahead of time for non-premium users only; if it has not loaded when
     * the user saves, adShowFunction goes home without it.
     */
    fun loadAd(){
        if (premiumuser==0 ){
            val adRequest : AdRequest
            // When termsaccept is 2, the request carries the AdMob "npa" extra set to "1", which
            // asks for non-personalized ads.
            if(termsaccept==2){
                val extras  = Bundle()
                extras.putString("npa","1")
                adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            }
            else{
                adRequest = AdRequest.Builder().build()
            }
            InterstitialAd.load(this,getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Handle the error
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
            })
        }
    }
    /**
     * Request code passed to PermissionUtils.requestPermission for the image permission prompt.
     */
    companion object {
        private const val RECORD_REQUEST_CODE = 2
    }
    /**
     * Back behaves like the up arrow: content is saved, while an empty editor closes without a
     * prompt.
     */
    override fun onBackPressed() {
        if (txtcontent.text.toString()=="" && cacheimagenames.size==0){
            finish()
        }
        else{
            saveNote()
        }
    }


}

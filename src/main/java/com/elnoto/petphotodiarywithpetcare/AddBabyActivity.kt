/*
 * Screen for creating, editing or deleting one baby profile: a name, a birth date and a profile
 * picture. onCreate reads settings from the "pref" preferences and starts loading an interstitial
 * ad. If the intent carries a non-zero babyMilli, it fills the form from DatabaseHandler and shows
 * the picture from the cache file images/<babyMilli>.webp, downloading it from Firebase Storage
 * first when needed. Otherwise a new key is taken from the clock. New pictures go from photoChange
 * through the camera or gallery launchers into processImageGiven, which rewrites that cache file.
 * Saving or deleting updates the local database, the "babyMilli" preference and, for a signed-in
 * uid, the Realtime Database, then restarts the task.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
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
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageReference

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.Executors

class AddBabyActivity : AppCompatActivity() {
    /**
     * Birth date in epoch milliseconds; 0 means no date has been chosen yet, and save refuses to
     * continue while it is 0.
     */
    var babyDob: Long = 0
    /**
     * 0 means a new profile, so save calls addBabyInfo and the delete button is hidden. Any other
     * value means edit mode.
     */
    var editFlag: Int = 0
    /**
     * Read once in onCreate and used only by loadAd; processImageGiven reads its own fresh copy
     * from preferences.
     */
    var premiumuser: Int = 0
    /**
     * A value of 2 makes loadAd request non-personalized ads.
     */
    var termsaccept: Int = 0
    lateinit var db: DatabaseHandler
    lateinit var save: MaterialButton
    lateinit var profileimage: ImageView
    lateinit var fabimage: FloatingActionButton
    lateinit var babaynameEdittext: EditText
    lateinit var birthdayEdittext: EditText
    /**
     * Key of the profile: the local record id, the Firebase child name, the cache file name and
     * the per-profile preference key all use this number.
     */
    var babyMilli: Long = 0

    lateinit var toolbar: Toolbar
    lateinit var deleteButton: ImageView

    lateinit var prefs: SharedPreferences

    lateinit var progressBar: ProgressBar

    /**
     * Set just before the camera is launched, because the TakePicture result reports only success
     * and not where the photo was written.
     */
    private var latestTmpUri: Uri? = null
    lateinit var database: DatabaseReference
    /**
     * Holds a loaded, unshown interstitial; null when loading failed, for premium users, or once
     * the ad has been shown.
     */
    var mInterstitialAd: InterstitialAd? = null
    lateinit var uid: String

    /**
     * Creates an empty file in the cache directory and returns a content Uri for it, so the camera
     * app can write into it. getUriForFile throws unless a FileProvider with this authority covers
     * the cache directory.
     */
    private fun getTmpFileUri(): Uri {
        val tmpFile = File.createTempFile("tmp_image_file", ".png", cacheDir).apply {
            createNewFile()
            deleteOnExit()
        }

        return FileProvider.getUriForFile(applicationContext, "${BuildConfig.APPLICATION_ID}.provider", tmpFile)
    }

    /**
     * TakePicture writes into the Uri it was launched with and returns only a boolean, so the
     * result is read back through latestTmpUri.
     */
    private val takeImageResult = registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess ->
        if (isSuccess) {
            latestTmpUri?.let { uri ->
                processImageGiven(uri)

            }
        }
    }

    /**
     * GetContent yields null when the user backs out of the picker, and nothing changes in that
     * case.
     */
    private val selectImageFromGalleryResult = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { processImageGiven(uri) }
    }

    /**
     * Preferences are read first because loadAd depends on premiumuser and termsaccept, and
     * setTheme must run before setContentView inflates the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
        val chosentheme = prefs.getInt("theme", R.style.WhiteTheme)
        babyMilli = prefs.getLong("babyMilli", 0)
        uid = prefs.getString("uid", "").toString()

        premiumuser=prefs.getInt("premiumuser", 0)
        termsaccept=prefs.getInt("termsaccept", 0)

        loadAd()

        setTheme(chosentheme)




        setContentView(R.layout.activity_add_baby)

        profileimage = findViewById(R.id.profileimage)
        fabimage = findViewById(R.id.fabimage)
        babaynameEdittext = findViewById(R.id.babaynameEdittext)
        birthdayEdittext = findViewById(R.id.birthdayEdittext)
        save = findViewById(R.id.save)
        toolbar = findViewById(R.id.toolbar)
        deleteButton = findViewById(R.id.deleteButton)
        progressBar = findViewById(R.id.progressBar)




        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.baby_profile)


        db = DatabaseHandler(this)


        profileimage.setOnClickListener {
            photoPreviewDialog()
        }


        // The intent extra always replaces the value read from preferences above; 0 means no
        // profile was passed in.
        babyMilli = intent.getLongExtra("babyMilli", 0)

        editFlag = intent.getIntExtra("editFlag", 0)

        // Assumes getBabyInfo returns at least one row for a non-zero key; data[0] fails on an
        // empty result.
        if (babyMilli != 0L) {
            val data = db.getBabyInfo(babyMilli)

            babyDob = data[0].babyDob
            babaynameEdittext.setText(data[0].babyName)

            // Shows the stored date as two-digit day, abbreviated month name and four-digit year
            // in the default locale, the same pattern the date picker uses.
            val formatter = SimpleDateFormat("dd-MMM-yyyy")
            val cal = Calendar.getInstance()
            cal.timeInMillis = babyDob
            birthdayEdittext.setText(formatter.format(cal.time))


            // 1 under the profile's own key means "do not download": it is set when a local
            // picture was chosen or when Storage reported that no picture exists.
            val imageDownloadingStatus = prefs.getLong(babyMilli.toString(), 0)
            if (File("${application.cacheDir}/images/$babyMilli.webp").exists()) {

                val myPath = File(application.cacheDir, "/images/$babyMilli.webp")

                val mUri: Uri = Uri.fromFile(myPath)

                // Both Glide caches are skipped so a picture replaced under the same file name is
                // not shown stale.
                Glide.with(this@AddBabyActivity).load(mUri).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .circleCrop().
                    skipMemoryCache(true).
                    into(profileimage)



            } else {
                if (imageDownloadingStatus != 1L) {

                    val my_shared_preferences = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
                    val uid = my_shared_preferences.getString("uid", "")

                    // uid comes back as a string, so the literal "null" is excluded alongside
                    // blank values.
                    if (!uid.isNullOrBlank() && uid != "null") {
                        val storage = FirebaseStorage.getInstance()
                        var storageRef = storage.reference
                        var pathReference: StorageReference =
                            storageRef.child("diary/$uid/profilepic/$babyMilli.webp")

                        // The download URL is resolved first, then Glide fetches the image as a
                        // Bitmap so it can be both shown and saved.
                        pathReference.downloadUrl.addOnSuccessListener { uri ->
                            Glide.with(applicationContext).asBitmap().load(uri).centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.NONE).into(object : CustomTarget<Bitmap>() {
                                    override fun onLoadCleared(placeholder: Drawable?) {}
                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                        try {

                                            profileimage.setImageBitmap(resource)

                                            // The file write runs on a one-thread executor to keep
                                            // compression off the main thread. shutdown lets the
                                            // queued task finish and then frees the thread.
                                            val executor = Executors.newSingleThreadExecutor()
                                            val handler = Handler(Looper.getMainLooper())
                                            executor.execute {
                                                try {
                                                    val imagesFolder = File(application.cacheDir, "images")
                                                    imagesFolder.mkdirs()



                                                    val file = File(imagesFolder.toString() + "/$babyMilli.webp")

                                                    // WEBP_LOSSY needs API 30; older devices write PNG,
                                                    // which ignores the quality value. The name stays
                                                    // .webp either way, so the real format is set by the
                                                    // device level.
                                                    FileOutputStream(file).use { out ->
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                            resource.compress(Bitmap.CompressFormat.WEBP_LOSSY, 70, out)
                                                        } else {
                                                            resource.compress(Bitmap.CompressFormat.PNG, 70, out)
                                                        }
                                                    }
                                                } catch (e: Exception) {
                                                    // A partly written file would pass as the cached picture.
                                                    File(application.cacheDir, "images/$babyMilli.webp").delete()
                                                }

                                                handler.post {

                                                }
                                            }
                                            executor.shutdown()

                                        } catch (e: Exception) {

                                        }
                                    }

                                })
                        }.addOnFailureListener { exception ->

                            when((exception as StorageException).errorCode){
                                // No remote picture exists; mark it so the download is not retried
                                StorageException.ERROR_OBJECT_NOT_FOUND -> {
                                    val my_shared_preferences = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
                                    val sEdit = my_shared_preferences.edit()
                                    sEdit.putLong("$babyMilli", 1)
                                    sEdit.commit()
                                }
                            }

                        }
                    }
                }
            }


        } else {
            // A new profile gets the current time as its key; nothing is stored until save
            // succeeds.
            babyMilli = System.currentTimeMillis()


        }





        // With an ad loaded, the picture chooser opens only after the ad is dismissed or fails to
        // show. Without one, it opens at once.
        fabimage.setOnClickListener {
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)

                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        photoChange()

                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        photoChange()
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when ad has shown full screen content.
                        mInterstitialAd = null
                    }
                }
            } else {
                photoChange()
            }


        }

        // The picker opens on today's date, whatever birth date is already set.
        birthdayEdittext.setOnClickListener {
            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)


            val datePickerDialog = DatePickerDialog(
                this@AddBabyActivity,
                { _, y, m, d ->


                    var dob = "$y/${m + 1}/$d"
                    val sdf = SimpleDateFormat("yyyy/MM/dd")
                    val birthDate = sdf.parse(dob)
                    babyDob = birthDate.time
                    val sdf2 = SimpleDateFormat("dd-MMM-yyyy")


                    val birthdayText = sdf2.format(birthDate)
                    birthdayEdittext.setText(birthdayText)
                },
                year,
                month,
                day

            )
            datePickerDialog.show()
        }

        // Checks run in order: a non-blank name, then a chosen date, then a name not used by
        // another profile. Only the first failing check shows its message.
        save.setOnClickListener {

            if (babaynameEdittext.text.isBlank()) {
                Toast.makeText(this, getString(R.string.enter_baby_name), Toast.LENGTH_SHORT).show()
            } else if (babyDob == 0L) {
                Toast.makeText(this, getString(R.string.enter_baby_birthday), Toast.LENGTH_SHORT).show()
            } else {
                // babyMilli is passed so that, by the check on 0, editing a profile does not
                // collide with its own current name.
                if (db.isBabyNamePresentInInfo(babaynameEdittext.text.toString(), babyMilli) == 0) {

                    when (editFlag) {
                        0 -> db.addBabyInfo(babyMilli, babaynameEdittext.text.toString(), babyDob)
                        else -> db.updateBabyInfo(babyMilli, babaynameEdittext.text.toString(), babyDob)
                    }

                    val my_shared_preferences = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
                    val sEdit = my_shared_preferences.edit()
                    // Makes the saved profile the current one, as read by the rest of the app from
                    // the "babyMilli" preference.
                    sEdit.putLong("babyMilli", babyMilli)
                    sEdit.commit()


                    // The cloud copy is written only for a signed-in uid. Without one, only the
                    // local database holds the profile.
                    if (!uid.isNullOrBlank() && uid != "null") {
                        val babyInfo = DataItemBabyInfo(babaynameEdittext.text.toString(), babyDob)

                        database = Firebase.database.reference
                        if (editFlag == 0) {

                            // A new profile writes the whole object under uid/babyMilli, and the
                            // local record is marked synced only after the write succeeds.
                            database.child(uid).child(babyMilli.toString()).setValue(babyInfo)
                                .addOnSuccessListener {
                                    db.BabyInfoSyncStatusDone(babyMilli)
                                }
                        } else {
                            // Editing writes the two fields separately, so other children under
                            // the profile node stay untouched. Each success marks the record
                            // synced.
                            database.child(uid).child(babyMilli.toString()).child("babyDob")
                                .setValue(babyInfo.babyDob).addOnSuccessListener {
                                    db.BabyInfoSyncStatusDone(babyMilli)
                                }
                            database.child(uid).child(babyMilli.toString()).child("babyName")
                                .setValue(babyInfo.babyName).addOnSuccessListener {
                                    db.BabyInfoSyncStatusDone(babyMilli)
                                }
                        }
                    }

                    Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()
                    val intent = Intent(this, HomeActivity::class.java)
                    // finishAffinity clears every activity in the task, so Back from the new
                    // HomeActivity does not return to this form.
                    this@AddBabyActivity.finishAffinity()
                    this@AddBabyActivity.startActivity(intent)


                } else {
                    Toast.makeText(this, getString(R.string.baby_name_exists), Toast.LENGTH_SHORT).show()
                }
            }


        }


        // Deletion makes sense only for a stored profile, so the button is shown in edit mode
        // alone.
        when (editFlag) {
            0 -> {
                deleteButton.visibility = View.GONE
            }
            else -> {
                deleteButton.visibility = View.VISIBLE
            }

        }

        // The confirmation dialog is built each time the button is tapped; only its delete button
        // removes data.
        deleteButton.setOnClickListener {

            val customdialog = Dialog(this)
            customdialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            customdialog.setContentView(R.layout.dialogbox_delete)
            customdialog.show()
            val deletebtn = customdialog.findViewById<TextView>(R.id.deletebtn)
            val cancelbtn = customdialog.findViewById<TextView>(R.id.cancelbtn)

            val msg = customdialog.findViewById<TextView>(R.id.msg)
            msg.text=getString(R.string.delete_baby_profile)
            cancelbtn.setOnClickListener {
                customdialog.dismiss()
            }

            deletebtn.setOnClickListener {
                // The profile row and its diary entries are removed locally; the cloud node is
                // removed only for a signed-in uid.
                db.deleteBaby(babyMilli)
                db.deleteBabyDiary(babyMilli)

                if (!uid.isNullOrBlank() && uid != "null") {
                    database = Firebase.database.reference
                    database.child(uid).child(babyMilli.toString()).removeValue()

                }


                Toast.makeText(this, getString(R.string.deleted), Toast.LENGTH_SHORT).show()


                // With no profiles left, the current-profile preference goes back to 0 and the
                // intro screen opens. Otherwise another stored profile becomes current before
                // returning home.
                if (db.countBabyTable() == 0) {
                    Toast.makeText(this, getString(R.string.no_baby_profiles_found), Toast.LENGTH_SHORT)
                        .show()

                    val my_shared_preferences = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
                    val sEdit = my_shared_preferences.edit()
                    sEdit.putLong("babyMilli", 0)
                    sEdit.commit()

                    val intent = Intent(this, IntroAddBabyActivity::class.java)
                    this@AddBabyActivity.finishAffinity()
                    this@AddBabyActivity.startActivity(intent)


                } else {

                    babyMilli = db.getRandomBabyMilli()

                    val my_shared_preferences = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
                    val sEdit = my_shared_preferences.edit()
                    sEdit.putLong("babyMilli", babyMilli)
                    sEdit.commit()

                    val intent = Intent(this, HomeActivity::class.java)
                    this@AddBabyActivity.finishAffinity()
                    this@AddBabyActivity.startActivity(intent)


                }

            }

        }


    }



    /**
     * Displays the chosen picture right away and saves a compressed copy as the profile's cache
     * file; the progress bar stays visible until that write ends.
     */
    private fun processImageGiven(uri: Uri){
        progressBar.visibility=View.VISIBLE
        val my_shared_preferences = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
        val premiumuser = my_shared_preferences.getInt("premiumuser", 0)


        val sEdit = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE).edit()

        // Flags the profile as not to be downloaded, so the remote copy does not overwrite the
        // local choice. The flag is set before the file is written.
        sEdit.putLong("$babyMilli", 1)
        sEdit.commit()





        // First load is display only, circle-cropped with caches skipped; the second load below
        // decodes a Bitmap for saving.
        Glide.with(this@AddBabyActivity).load(uri)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .circleCrop().into(profileimage)

        Glide.with(this@AddBabyActivity).asBitmap().load(uri)
            .into(object : CustomTarget<Bitmap>() {
            override fun onLoadCleared(placeholder: Drawable?) {}
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                try {

                    var bitmap: Bitmap = resource
                    // Only non-premium users get the picture limited to 700 pixels on its longer
                    // side; premium users keep the full decoded size.
                    if (premiumuser!=1) {
                        bitmap = scaleBitmapDown(bitmap, 700)
                    }




                    val filenamefinal = "$babyMilli.webp"
                    val imagesFolder = File(application.cacheDir, "images")
                    imagesFolder.mkdirs()
                    val file = File(imagesFolder.toString() + "/$filenamefinal")

                    FileOutputStream(file).use { out ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 70, out)
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 70, out)
                        }
                    }
                    progressBar.visibility=View.GONE


                } catch (e: Exception) {
                    progressBar.visibility=View.GONE
                    Toast.makeText(this@AddBabyActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            }

        })
    }




    /**
     * Fits the bitmap within maxDimension while keeping its aspect ratio. With 700, an image of
     * 1400x700 becomes 700x350. An image of 500x300 is kept because both sides are smaller. A
     * square of 1000x1000 matches neither ratio branch and keeps the 700x700 default.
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
            resizedWidth = (resizedHeight * originalWidth.toFloat() / originalHeight).toInt()
        } else if (originalWidth > originalHeight) {
            resizedWidth = maxDimension
            resizedHeight = (resizedWidth * originalHeight.toFloat() / originalWidth).toInt()
        }


        // filter false picks the nearest pixels without smoothing.
        return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false)
    }


    /**
     * Uses the same cache-then-download rules as onCreate, but fills the dialog's uncropped
     * preview. The dialog opens at once, and a download fills it in later.
     */
    fun photoPreviewDialog() {
        val customdialog = Dialog(this)
        customdialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customdialog.setContentView(R.layout.dialogbox_profile_preview)
        val previewImageview =
            customdialog.findViewById<ImageView>(R.id.previewImageview)



        val imageDownloadingStatus = prefs.getLong(babyMilli.toString(), 0)
        if (File("${application.cacheDir}/images/$babyMilli.webp").exists()) {

            val myPath = File(application.cacheDir, "/images/$babyMilli.webp")

            val mUri: Uri = Uri.fromFile(myPath)

            Glide.with(this).load(mUri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .into(previewImageview)



        } else {
            if (imageDownloadingStatus != 1L) {

                val my_shared_preferences = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
                val uid = my_shared_preferences.getString("uid", "")


                if (!uid.isNullOrBlank() && uid != "null") {


                    val storage = FirebaseStorage.getInstance()
                    var storageRef = storage.reference
                    var pathReference: StorageReference =
                        storageRef.child("diary/$uid/profilepic/$babyMilli.webp")

                    pathReference.downloadUrl.addOnSuccessListener { uri ->
                        Glide.with(applicationContext).asBitmap().load(uri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).into(object : CustomTarget<Bitmap>() {
                            override fun onLoadCleared(placeholder: Drawable?) {}
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                try {

                                    // The picture is shown before the cache write so the preview
                                    // does not wait for compression.
                                    previewImageview.setImageBitmap(resource)

                                    val executor = Executors.newSingleThreadExecutor()
                                    val handler = Handler(Looper.getMainLooper())
                                    executor.execute {
                                        try {
                                            val imagesFolder = File(application.cacheDir, "images")
                                            imagesFolder.mkdirs()



                                            val file = File(imagesFolder.toString() + "/$babyMilli.webp")

                                            FileOutputStream(file).use { out ->
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                    resource.compress(Bitmap.CompressFormat.WEBP_LOSSY, 70, out)
                                                } else {
                                                    resource.compress(Bitmap.CompressFormat.PNG, 70, out)
                                                }
                                            }
                                        } catch (e: Exception) {
                                            // A partly written file would pass as the cached picture.
                                            File(application.cacheDir, "images/$babyMilli.webp").delete()
                                        }

                                        handler.post {

                                        }
                                    }
                                    executor.shutdown()

                                } catch (e: Exception) {

                                }
                            }

                        })
                    }.addOnFailureListener { exception ->

                        when((exception as StorageException).errorCode){
                            // No remote picture exists; mark it so the download is not retried
                            StorageException.ERROR_OBJECT_NOT_FOUND -> {
                                val my_shared_preferences = getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE)
                                val sEdit = my_shared_preferences.edit()
                                sEdit.putLong("$babyMilli", 1)
                                sEdit.commit()
                            }
                        }

                    }
                }
            }
        }




        val window = customdialog.getWindow()
        // A transparent window background lets the dialog layout supply its own shape.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        customdialog.show()
    }

    /**
     * Asks whether to use the gallery or the camera; Gallery is the negative button and Camera the
     * positive one.
     */
    fun photoChange() {

        val dialog = AlertDialog
            .Builder(this)
            .setMessage(R.string.choose_image_from)
            .setCancelable(true)
            .setNegativeButton(R.string.gallery) { _, _ ->

                selectImageFromGalleryResult.launch("image/*")

            }
            .setPositiveButton(R.string.camera) { _, _ ->

                this@AddBabyActivity.lifecycleScope.launchWhenStarted {
                    getTmpFileUri().let { uri ->
                        latestTmpUri = uri
                        takeImageResult.launch(uri)
                    }
                }
            }

            .create()

        dialog.show()

    }

    /**
     * Premium users never get an ad, so mInterstitialAd stays null and the picture button skips
     * straight to photoChange.
     */
    fun loadAd(){
        if(premiumuser==0) {
            var adRequest: AdRequest? = null
            if (termsaccept == 2) {
                val extras = Bundle()
                // "npa" set to "1" in the AdMob extras asks for non-personalized ads.
                extras.putString("npa", "1")
                adRequest =
                    AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            } else {
                adRequest = AdRequest.Builder().build()
            }

            InterstitialAd.load(this, getString(R.string.full_ad_unit_id), adRequest, object :
                InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {

                    // A failed load leaves no ad, so the picture button behaves as it does for
                    // premium users.
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {

                    mInterstitialAd = interstitialAd
                }
            })
        }
    }



    /**
     * The toolbar Up arrow just finishes this screen. Unlike save or delete, it does not restart
     * HomeActivity or change any data.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Collects a new baby's name, birthday and optional profile photo, then stores the baby and opens
 * HomeActivity. A timestamp taken in onCreate becomes the baby's id. That id is shared by the
 * DatabaseHandler row, the "pref" SharedPreferences entries, the Firebase path and the cached
 * image file name. The photo comes from the gallery or the camera through activity-result
 * launchers, and both paths end in processImageGiven. Next saves only once a non-blank name and a
 * birthday are set, and it writes a Firebase copy only when a uid is stored in preferences.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar

class IntroAddBabyActivity : AppCompatActivity() {

    lateinit var profileimage: ImageView
    lateinit var fabimage: FloatingActionButton
    lateinit var babaynameEdittext: EditText
    lateinit var birthdayEdittext: EditText
    lateinit var next: MaterialButton

    /**
     * Timestamp id for the baby being added. It is set on each onCreate, so a recreated activity
     * gets a new id.
     */
    var babyMilli: Long = 0
    /**
     * Birthday as epoch millis. The value 0 means no date has been picked yet, and it blocks the
     * Next button.
     */
    var babyDob: Long = 0

    lateinit var db: DatabaseHandler

    lateinit var prefs: SharedPreferences
    lateinit var uid: String
    lateinit var database: DatabaseReference

    /**
     * Content URI of the temp file handed to the camera. TakePicture only reports success, so the
     * result callback reads this field to find where the photo was written.
     */
    var latestTmpUri: Uri? = null

    // Select image from gallery
    private val selectImageFromGalleryResult =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                processImageGiven(uri)
            }
        }

    // Take Image From camera
    val takeImageResult =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess ->
            if (isSuccess) {
                // A failed or cancelled capture, or a null URI, leaves the current image
                // unchanged.
                latestTmpUri?.let { uri ->
                    processImageGiven(uri)
                }
            }
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //pref
        prefs = this.getSharedPreferences("pref", Context.MODE_PRIVATE)
        uid = prefs.getString("uid", "").toString()
        // The theme is applied before setContentView so the layout inflates with the saved theme.
        // WhiteTheme is used when none is stored.
        setTheme(prefs.getInt("theme", R.style.WhiteTheme))
        setContentView(R.layout.activity_intro_add_baby)

        //view init
        profileimage = findViewById(R.id.profileimage)
        fabimage = findViewById(R.id.fabimage)
        babaynameEdittext = findViewById(R.id.babaynameEdittext)
        birthdayEdittext = findViewById(R.id.birthdayEdittext)
        next = findViewById(R.id.next)

        //db
        babyMilli = System.currentTimeMillis()// Here we are using this as folder name too
        //db
        db = DatabaseHandler(this)

        //listener

        // fab image listener
        fabimage.setOnClickListener() {

            // Showing dialog to choose the image source
            val dialog = AlertDialog.Builder(this)
                .setMessage(R.string.choose_image_from)
                .setCancelable(true)
                .setNegativeButton(R.string.gallery) { _, _ ->
                    this.selectImageFromGalleryResult.launch("image/*")
                }
                .setPositiveButton(R.string.camera) { _, _ ->
                    lifecycleScope.launchWhenStarted {
                        // Each camera launch creates a fresh temp file. Its URI is saved before
                        // launching so the result callback can read it.
                        getTmpFileUri().let { uri ->
                            latestTmpUri = uri
                            takeImageResult.launch(uri)
                        }
                    }
                }
                .create()
            dialog.show()

        }

        // baby birthday listener
        birthdayEdittext.setOnClickListener {
            // The picker opens on today's date.
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            val dpd = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    val date = "$year/${(monthOfYear.plus(1))}/$dayOfMonth"
                    //2020/02/01
                    val birthDate = SimpleDateFormat("yyyy/MM/dd").parse(date)
                    // Example: picking 1 Feb 2020 gives month index 1 and the string "2020/2/1",
                    // which parses to local midnight of that day. The field then shows
                    // "01-Feb-2020".
                    babyDob = birthDate.time
                    //01-Feb-2020
                    val birthdayText = SimpleDateFormat("dd-MMM-yyyy").format(birthDate)
                    birthdayEdittext.setText(birthdayText)
                },
                year,
                month,
                day
            )
            dpd.show()

        }

        next.setOnClickListener {

            // The name is checked before the birthday, so each tap shows at most one toast.
            if (babaynameEdittext.text.isBlank()) {

                Toast.makeText(this, getString(R.string.enter_baby_name), Toast.LENGTH_LONG).show()
            } else if (babyDob == 0L) {

                Toast.makeText(this, getString(R.string.enter_baby_birthday), Toast.LENGTH_LONG)
                    .show()
            } else {

                // add baby in db
                db.addBabyInfo(babyMilli, babaynameEdittext.text.toString(), babyDob)

                //set baby id in shared pref
                val editor = this.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                editor.putLong("babyMilli", babyMilli)
                editor.putInt("introtutorial", 1)
                // commit writes synchronously, so the baby id and the intro flag are stored before
                // HomeActivity starts.
                editor.commit()

                // Besides a blank uid, this check also skips the cloud write when the stored uid
                // is the literal text "null".
                if ((uid.isNotBlank() && uid != "null")) {
                    // baby info object to store in fb db, keyed by babyMilli
                    val babyInfo = DataItemBabyInfo(babaynameEdittext.text.toString(), babyDob)
                    //fb
                    database = Firebase.database.reference
                    // The baby is stored under uid/babyMilli. Only a successful write marks the
                    // local row as synced, and that listener may run after this activity has
                    // finished.
                    database.child(uid).child(babyMilli.toString()).setValue(babyInfo)
                        .addOnSuccessListener {
                            //done update sync
                            db.BabyInfoSyncStatusDone(babyMilli)
                        }
                }

                // navigate to home activity
                val intent = Intent(this, HomeActivity::class.java)
                // finishAffinity closes this activity and the ones below it in the task, so Back
                // from HomeActivity does not return to the intro.
                finishAffinity()
                startActivity(intent)
            }
        }

    }


    /**
     * Creates an empty file in cacheDir and exposes it through the app's FileProvider authority,
     * because the camera app is given a content URI rather than a file path. deleteOnExit asks for
     * removal only when the VM exits.
     */
    fun getTmpFileUri(): Uri {
        val tmpFile =
            File.createTempFile("tmp_image_file", ".png", cacheDir).apply {
                createNewFile()
                deleteOnExit()
            }

        return FileProvider.getUriForFile(
            applicationContext,
            "${BuildConfig.APPLICATION_ID}.provider",
            tmpFile
        )
    }


    private fun processImageGiven(uri: Uri) {
        // mark in shared pref that this baby has a profile image
        val prefsHome = this.getSharedPreferences("pref", Context.MODE_PRIVATE)
        val editor = prefsHome.edit()
        // The key is the baby id, and the value 1 records that this baby has a profile image.
        editor.putLong(babyMilli.toString(), 1)
        editor.commit()

        // show the chosen image
        Glide.with(this)
            .load(uri)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .circleCrop()
            .into(profileimage)

        // save a scaled copy of the image in the cache "images" folder
        Glide.with(this).asBitmap()
            .load(uri)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    try {
                        // Example: a 1400x1000 photo is scaled to 700x500 before saving.
                        val b = scaleBitmapDown(resource, 700)
                        val path = "${babyMilli.toString()}.webp"

                        val fileDir = File(application.cacheDir, "images")
                        fileDir.mkdirs()
                        val outputStream = FileOutputStream("$fileDir/$path")
                        // WEBP_LOSSY exists only from API 30 (R). Older versions compress as PNG,
                        // where the quality value has no effect.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                            b?.compress(Bitmap.CompressFormat.WEBP_LOSSY, 70, outputStream)
                        }else{
                            b?.compress(Bitmap.CompressFormat.PNG, 70, outputStream)
                        }
                        outputStream.close()
                    }catch(e:Exception){}
                }

                override fun onLoadCleared(placeholder: Drawable?) {

                }

            })

    }

    // Scales the bitmap so its longer side is at most maxDimension
    fun scaleBitmapDown(bitmap: Bitmap, maxDimension: Int): Bitmap {
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height
        var resizedWidth = maxDimension
        var resizedHeight = maxDimension

        // Images below maxDimension on both sides keep their size, so nothing is upscaled. A
        // square at or above the limit matches neither later branch and becomes maxDimension by
        // maxDimension, for example 1000x1000 to 700x700.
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
        }
        // Passing false for the filter picks nearest-neighbour sampling when resizing.
        return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false)
    }

}

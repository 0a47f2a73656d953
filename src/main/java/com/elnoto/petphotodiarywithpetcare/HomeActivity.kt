/*
 * Runs the home screen of the pet diary. On creation it loads the active profile, named by the
 * stored babyMilli id, from the local DatabaseHandler, then shows its picture, name, birthday, age
 * and diary entries, and wires navigation to the other screens. Counters and flags in the shared
 * "pref" preferences decide which terms, premium or rating dialog appears. For a signed-in user
 * the sync button starts a chain of Firebase callbacks in a fixed order: profiles, diary entries
 * per profile, diary images, profile pictures, then syncFunction5, with each step starting the
 * next from its listener and sharing data through the activity's list fields. A Play Billing
 * client set up at creation looks up purchases and stores the premium flag.
 */
package com.elnoto.petphotodiarywithpetcare

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.net.toUri
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.database.ktx.getValue
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ListResult
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageReference

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.Period

/**
 * The activity itself is the PurchasesUpdatedListener handed to the BillingClient built at the end
 * of onCreate.
 */
class HomeActivity : AppCompatActivity(), PurchasesUpdatedListener {
    lateinit var db: DatabaseHandler
    lateinit var uid: String
    lateinit var prefs: SharedPreferences
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var diaryContentRecyclerview: RecyclerView
    lateinit var gridLayoutManager: GridLayoutManager
    lateinit var babyImage: ImageView
    lateinit var babyName: TextView
    lateinit var babyDob: TextView
    lateinit var babyAge: TextView
    lateinit var fab: FloatingActionButton
    lateinit var settingsbtn: ImageView
    lateinit var toolbar: TextView
    lateinit var offerbtn: ImageView
    lateinit var searchbtn: ImageView
    lateinit var emptyDataImageview: ImageView
    lateinit var emptyDataTextview: TextView
    lateinit var syncstatusbtn: ImageView
    /**
     * Epoch milliseconds of the last completed sync, written by syncFunction5; 0 means no sync was
     * recorded, and syncPendingCheck never treats that as stale.
     */
    var lastsynctime: Long = 0
    lateinit var babyInfoRelativelayout: RelativeLayout

    /**
     * Realtime Database root. syncFunction1Sub writes profiles under uid/<profile id>, and
     * syncFunction2Sub4 writes diary entries under uid/<profile id>/diary/<entry time>.
     */
    var database: DatabaseReference = Firebase.database.reference
    /**
     * Local profile ids, filled by syncFunction2. The index passed through the syncFunction2Sub
     * calls points into this list, and syncFunction6 scans it for profile pictures to upload.
     */
    var allBabyInfoList = ArrayList<String>()
    /**
     * Keys of the cloud diary entries read for the profile being synced. It is cleared before the
     * chain moves to the next profile, so keys of one profile never count as present for another.
     */
    var cloudBabyDiaryList = ArrayList<String>()
    /**
     * Id of the active profile, read from prefs. It keys the local tables, the cached picture name
     * <id>.webp and the per-profile picture flag; 0 means no profile is chosen.
     */
    var babyMilli: Long = 0
    /**
     * Names of Storage items found directly under diary/<uid>, filled page by page in
     * listAllPaginated.
     */
    var cloudImagesList = ArrayList<String>()
    /**
     * Local media names; syncFunction4 deletes cloud images that are not in this list.
     */
    var localImagesList = ArrayList<String>()
    /**
     * Starts as the local media names, and listAllPaginated appends the cloud names;
     * syncFunction3Sub1 compares it against cloudImagesList.
     */
    var allImagesList = ArrayList<String>()
    /**
     * Image names that syncFunction3Sub2 uploads, in order, by index.
     */
    var pendingUploadImagesList: ArrayList<String> = ArrayList<String>()
    /**
     * Cloud image names that syncFunction4Sub1 deletes, in order, by index.
     */
    var pendingDeleteImagesList: ArrayList<String> = ArrayList<String>()
    /**
     * Profile ids whose picture syncFunction6Sub1 uploads.
     */
    var pendingProfileUploadList: ArrayList<String> = ArrayList<String>()

    /**
     * Profile ids that syncFunction1Sub uploads one by one.
     */
    var pendingBabyInfoList: ArrayList<String> = ArrayList<String>()
    /**
     * One untitled dialog shared by all sync steps; progressTextview is rewritten as the chain
     * moves from diary to images to finishing.
     */
    private lateinit var progressDialog: Dialog
    lateinit var progressTextview: TextView


    /**
     * Every stored setting is read before setContentView, because several of them shape the layout
     * and the choice of popup.
     */
    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //theme code
        prefs = this.getSharedPreferences("pref", MODE_PRIVATE)
        // With the default 0, the profile branch below sends the user to profile creation.
        babyMilli = prefs.getLong("babyMilli", 0)
        // Number of earlier home screen launches. The value read here, before the increment
        // further down, picks the popup.
        val homePopup = prefs.getInt("homepopup", 0)
        val fontSize = prefs.getInt("fontsize", 16)
        // Stored as a font resource id, with the regular Lato face as default.
        val fontName = prefs.getInt("fontname", R.font.lato_regular)
        // An absent uid becomes an empty string; later checks treat a blank value and the literal
        // text "null" alike as signed out.
        uid = prefs.getString("uid", "").toString()
        lastsynctime = prefs.getLong("synctime", 0)
        // 0 means the terms dialog has not been answered, 1 is an agreement and 2 a recorded
        // disagreement.
        val termsAccept = prefs.getInt("termsaccept", 0)
        prefs.getString("pass_shared", "")
        // Becomes 1 once the rating button was used, which stops later rating popups.
        val promote = prefs.getInt("promote", 0)

        // The theme has to be set before setContentView inflates the views, or the stored theme
        // would not apply to them.
        setTheme(prefs.getInt("theme", R.style.WhiteTheme))
        setContentView(R.layout.activity_home)
        //activity code

        db = DatabaseHandler(this)
        // Loaded once here and applied to the three header texts at the end of the profile branch.
        val font = ResourcesCompat.getFont(this, fontName)

        // Read once here. A premium status that queryPurchases writes later in this launch
        // therefore only takes effect the next time this screen is created.
        val premiumUser = prefs.getInt("premiumuser", 0)
        // Notifications need a runtime permission only from Android 13 (API 33), so older versions
        // skip the request; 1 is the request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionUtils.requestPermission(
                this,
                1,
                Manifest.permission.POST_NOTIFICATIONS
            )
        }

        babyImage = findViewById(R.id.babyImage)
        babyName = findViewById(R.id.babyName)
        babyDob = findViewById(R.id.babyDob)
        babyAge = findViewById(R.id.babyAge)
        fab = findViewById(R.id.fab)
        diaryContentRecyclerview = findViewById(R.id.diaryContentRecyclerview)
        bottomNavigationView = findViewById(R.id.nav_view)
        settingsbtn = findViewById(R.id.settingsbtn)
        toolbar = findViewById(R.id.toolbar)
        offerbtn = findViewById(R.id.offerbtn)
        searchbtn = findViewById(R.id.searchbtn)
        emptyDataImageview = findViewById(R.id.emptyDataImageview)
        emptyDataTextview = findViewById(R.id.emptyDataTextview)
        syncstatusbtn = findViewById(R.id.syncstatusbtn)
        babyInfoRelativelayout = findViewById(R.id.babyInfoRelativelayout)

        // Built once and shown only by the sync steps; its text view is kept so each step can
        // change the message.
        progressDialog = Dialog(this)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.dialogbox_progress)
        progressTextview = progressDialog.findViewById(R.id.progressTextview)

        // Tapping the profile header opens the profile list so the user can switch the active
        // profile.
        babyInfoRelativelayout.setOnClickListener {
            startActivity(Intent(this, BabyProfilesActivity::class.java))
        }

        babyImage.setOnClickListener {

            photoPreviewDialog()
        }

        // Returning true marks the tapped item as selected; onResume selects home again when the
        // user comes back.
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {

                R.id.account -> {
                    val intent = Intent(this, AccountActivity::class.java)
                    startActivity(intent)

                }
                R.id.photos -> {
                    val intent = Intent(this, PhotoMemoriesActivity::class.java)
                    startActivity(intent)
                }
            }
            true
        }

        //check for empty baby
        if (babyMilli == 0.toLong()) {
            Toast.makeText(this, getString(R.string.no_baby_profiles_found), Toast.LENGTH_SHORT)
                .show()
            val intent = Intent(this, IntroAddBabyActivity::class.java)
            finishAffinity()
            startActivity(intent)
        } else {
            // A stored 1 under the profile id means the cloud has no picture for this profile. The
            // failure listener below sets it, and syncFunction6 later uploads the cached picture
            // of flagged profiles.
            val profilePicNotExist = prefs.getLong(babyMilli.toString(), 0)
            val file =
                File(application.cacheDir.toString() + "/images/" + babyMilli + ".webp")
            // The cached file takes priority over the cloud. Skipping both Glide caches makes a
            // picture re-saved under the same file name show at once.
            if (file.exists()) {
                val babyImageUri =
                    File(application.cacheDir, "/images/" + babyMilli + ".webp").toUri()

                Glide.with(this)
                    .load(babyImageUri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .circleCrop()
                    .skipMemoryCache(true)
                    .into(babyImage)
            } else if (profilePicNotExist == 1.toLong()) {
                //no image
            } else {
                //load from cloud
                val auth = prefs.getString("uid", "")
                // Without a stored user id there is no cloud path to try, so the image view keeps
                // its default.
                if (auth.isNullOrBlank() || auth == "null") {
                    //not logged in
                } else {
                    val storage = FirebaseStorage.getInstance()
                    val imageref = storage.reference
                    val pathReference =
                        imageref.child("diary/$auth/profilepic/$babyMilli.webp")
                    // The download URL is fetched first, then Glide decodes a bitmap into a
                    // CustomTarget bound to the application context; onLoadCleared does nothing,
                    // so the bitmap stays set.
                    pathReference.downloadUrl.addOnSuccessListener { uri ->
                        Glide.with(applicationContext)
                            .asBitmap()
                            .load(uri)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    babyImage.setImageBitmap(resource)
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {
                                }
                            })

                    }.addOnFailureListener { e ->
                        val errorCode = (e as StorageException).errorCode
                        // Only a missing object sets the flag, so later launches skip the cloud
                        // lookup. Other errors leave it unset, and the next launch tries again.
                        if (errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                            val editor = this.getSharedPreferences("pref", MODE_PRIVATE).edit()
                            editor.putLong(babyMilli.toString(), 1)
                            editor.commit()
                        }
                    }
                }
            }

            // An empty result means the stored id has no row in the profile table, so the user is
            // sent to choose another profile.
            val babyInfo = db.getBabyInfo(babyMilli)
            if (babyInfo.size == 0) {
                //no baby found
                Toast.makeText(this, getString(R.string.choose_a_profile), Toast.LENGTH_SHORT)
                    .show()
                val intent = Intent(this, BabyProfilesActivity::class.java)
                finishAffinity()
                startActivity(intent)
            } else {
                toolbar.text = babyInfo[0].babyName
                babyName.text = babyInfo[0].babyName
                val babyDobTemp = babyInfo[0].babyDob
                // Two-digit day, abbreviated month name and four-digit year, separated by slashes.
                val dateformat = SimpleDateFormat("dd/MMM/yyyy")
                babyDob.text = getString(R.string.birthday) + " - " + dateformat.format(babyDobTemp)
                val currentTime = Date().time
                // Joda-Time's default period type splits the span into years, months, weeks and
                // days. Each part is added only when non-zero, with the singular or plural
                // resource word. Example: a pet born 1 year, 2 weeks and 3 days ago gives "1 year
                // 2 weeks 3 days " with a trailing space.
                val period = Period(babyDobTemp, currentTime)
                var ageByString = ""
                if (period.years == 0) {
                    //do nothing
                } else if (period.years == 1) {
                    ageByString = "${period.years} ${getString(R.string.year)} "
                } else {
                    ageByString = "${period.years} ${getString(R.string.years)} "
                }
                if (period.months == 0) {
                    //do nothing
                } else if (period.months == 1) {
                    ageByString += "${period.months} ${getString(R.string.month)} "
                } else {
                    ageByString += "${period.months} ${getString(R.string.months)} "
                }
                if (period.weeks == 0) {
                    //do nothing
                } else if (period.weeks == 1) {
                    ageByString += "${period.weeks} ${getString(R.string.week)} "
                } else {
                    ageByString += "${period.weeks} ${getString(R.string.weeks)} "
                }
                if (period.days == 0) {
                    //do nothing
                } else if (period.days == 1) {
                    ageByString += "${period.days} ${getString(R.string.day)} "
                } else {
                    ageByString += "${period.days} ${getString(R.string.days)} "
                }
                //To calculate weeks
                val dateformat2 = SimpleDateFormat("yyyy-MM-dd")
                // Formatting and parsing turn the birth time into a calendar date in the device's
                // zone, so daysBetween counts whole days. Example: 382 days give 382 / 7 = 54
                // weeks by integer division.
                val dobLD = LocalDate.parse(dateformat2.format(babyDobTemp))
                val nowLD = LocalDate.now()
                val weeks = Days.daysBetween(dobLD, nowLD).days / 7
                var weekString = ""
                // Under 7 days weeks is 0 and no bracketed total is added.
                if (weeks == 0) {
                } else if (weeks > 1) {
                    weekString = "(" + weeks + " " + getString(R.string.weeks) + ")"
                } else if (weeks == 1) {
                    weekString = "(" + weeks + " " + getString(R.string.week) + ")"
                }
                var oldSuffix = ""
                // The suffix is added only when some period part was non-zero. Example: the values
                // above give "1 year 2 weeks 3 days  (54 weeks) old" with the resource words; the
                // double space comes from the trailing space of ageByString.
                if (ageByString != "") oldSuffix = getString(R.string.old)
                babyAge.text = "$ageByString $weekString $oldSuffix"
            }

            //fab action
            fab.setOnClickListener {
                val intent = Intent(this, CreateMemoryActivity::class.java)
                startActivity(intent)

            }

            // Local entries of the active profile; the adapter below receives this same list after
            // the placeholders are inserted.
            val diaryList: ArrayList<DataItemBabyDiary> = db.getAllBabyDiary(babyMilli)

            // The empty-state views are only made visible here. When entries exist they keep the
            // visibility set in the layout.
            if (diaryList.size == 0) {
                emptyDataImageview.visibility = View.VISIBLE
                emptyDataTextview.visibility = View.VISIBLE
            }

            //adding promo to list
            if (premiumUser == 0) {
                // For non-premium users, inserts a placeholder item with zero numbers and "-"
                // texts at each index from 6 on that is divisible by 6. The range end is fixed
                // from the size before any insert, and each insert shifts later entries right.
                // Example: 14 entries get placeholders at 6 and 12, giving 16 items.
                for (i in 6 until diaryList.size) {
                    if (i % 6 == 0) {
                        diaryList.add(
                            i,
                            DataItemBabyDiary(
                                0,
                                0,
                                0,
                                "-",
                                "-"
                            )
                        )
                    }
                }
            }

            //showing data
            gridLayoutManager = GridLayoutManager(this, 1)
            // A single span, so the grid lays the entries out as a vertical list.
            diaryContentRecyclerview.layoutManager = gridLayoutManager
            val recyclerAdapter = RecyclerAdapterHome(this, this, diaryList)
            diaryContentRecyclerview.adapter = recyclerAdapter
            settingsbtn.setOnClickListener {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }

            toolbar.setOnClickListener{
                val intent= Intent(this,BabyProfilesActivity::class.java)
                startActivity(intent)
            }

            // Premium users lose the offer button; its click listener is still set but cannot be
            // reached.
            if (premiumUser == 1) {
                offerbtn.visibility = View.GONE
            }

            offerbtn.setOnClickListener {
                val intent = Intent(this, PurchaseActivity::class.java)
                startActivity(intent)
            }
            searchbtn.setOnClickListener {
                val intent = Intent(this, SearchActivity::class.java)
                startActivity(intent)
            }
            //set font
            babyName.isSelected = true
            babyDob.isSelected = true
            babyAge.isSelected = true
            // Sizes are offsets from the stored base size in sp. Example: the default 16 gives 21
            // for the name and 18 for the birthday and the age.
            babyName.setTypeface(font, Typeface.BOLD)
            babyName.textSize = (fontSize + 5).toFloat()
            babyDob.setTypeface(font)
            babyDob.textSize = (fontSize + 2).toFloat()
            babyAge.setTypeface(font)
            babyAge.textSize = (fontSize + 2).toFloat()
        }


        // Signed-out users get the cloud-off icon, and no pending-sync check runs.
        if (uid.isBlank() || uid == "null") {
            syncstatusbtn.setImageResource(R.drawable.ic_baseline_cloud_off_24)

        } else {

            // May hide the button entirely when nothing is pending and the last sync is recent.
            syncPendingCheck()

        }

        // uid is checked again at tap time. Both branches inflate the same pending-sync layout and
        // change only its texts and the action of its button.
        syncstatusbtn.setOnClickListener {
            if (uid.isBlank() || uid == "null") {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setCancelable(true)
                val dialogView: View =
                    LayoutInflater.from(this).inflate(R.layout.dialogbox_pending_sync, null)
                val title: TextView = dialogView.findViewById(R.id.title)
                val content: TextView = dialogView.findViewById(R.id.content)
                val actionButton: MaterialButton = dialogView.findViewById(R.id.actionButton)
                title.text = getString(R.string.sync_off)
                content.text = getString(R.string.sync_off_message)
                actionButton.text = getString(R.string.sync_off_action_button)
                builder.setView(dialogView)
                val syncOffDialog: AlertDialog = builder.create()
                syncOffDialog.show()
                // Signed-out users are sent to the account screen to sign in before any sync.
                actionButton.setOnClickListener {
                    val intent = Intent(this, AccountActivity::class.java)
                    startActivity(intent)
                    syncOffDialog.dismiss()
                }
            } else {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setCancelable(true)
                val dialogView: View =
                    LayoutInflater.from(this).inflate(R.layout.dialogbox_pending_sync, null)
                val title: TextView = dialogView.findViewById(R.id.title)
                val content: TextView = dialogView.findViewById(R.id.content)
                val actionButton: MaterialButton = dialogView.findViewById(R.id.actionButton)
                title.text = getString(R.string.pending_sync)
                content.text = getString(R.string.pending_sync_message)
                actionButton.text = getString(R.string.pending_sync_action_button)
                builder.setView(dialogView)
                val pendingSyncDialog: AlertDialog = builder.create()
                pendingSyncDialog.show()
                // Starts the whole sync chain at syncFunction1. This dialog closes at once, and
                // the chain then reports through progressDialog and toasts.
                actionButton.setOnClickListener {
                    syncFunction1()
                    pendingSyncDialog.dismiss()
                }
            }
        }

        //check popup
        val editorPopup = this.getSharedPreferences("pref", MODE_PRIVATE).edit()
        // The incremented counter is committed before the popup choice below, which still uses the
        // value read at start.
        editorPopup.putInt("homepopup", homePopup + 1)
        editorPopup.commit()


        // Until the terms are answered, the terms dialog replaces every other popup. Any answer
        // stored as 1 or 2 moves later launches on to the counter-based popups.
        if (termsAccept == 0) {
            //terms dialog box
            val dialogPopupTerms = Dialog(this)
            dialogPopupTerms.setCancelable(true)
            dialogPopupTerms.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogPopupTerms.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogPopupTerms.setContentView(R.layout.dialogbox_policy_and_terms)
            dialogPopupTerms.show()
            val dialogPopupTermsText1 = dialogPopupTerms.findViewById<TextView>(R.id.textbox1)
            val dialogPopupTermsText2 = dialogPopupTerms.findViewById<TextView>(R.id.textbox2)
            val dialogPopupTermsButtonOk = dialogPopupTerms.findViewById<Button>(R.id.dialogb1)
            val dialogPopupTermsPolicyBtn = dialogPopupTerms.findViewById<TextView>(R.id.dialogb3)
            val dialogPopupTermsButtonNo = dialogPopupTerms.findViewById<Button>(R.id.dialogb4)
            dialogPopupTermsButtonNo.text = "Disagree"
            dialogPopupTermsButtonOk.text = "Agree"
            dialogPopupTermsText1.text = "Privacy Policy"
            dialogPopupTermsText2.text =
                "Your privacy is important to us and we want to make it easy for you to understand. We will collect and use your data in accordance with our " +
                        "privacy policy and terms & conditions. Please go through our " +
                        "detailed privacy and terms articles to understand." +
                        " Understanding these terms is important because, by using our services," +
                        " you're agreeing to these terms."
            dialogPopupTermsPolicyBtn.text = "Privacy Policy"
            // Any exception from starting the viewer is swallowed, so a device with no app to open
            // the link simply keeps the dialog open.
            dialogPopupTermsPolicyBtn.setOnClickListener {
                try {
                    startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://privacy.example/diaryappprivacy.html")
                        )
                    )
                } catch (e: Exception) {

                }
            }
            // Agreement is stored at once, so the dialog is not shown on later launches.
            dialogPopupTermsButtonOk.setOnClickListener {
                val editorPopupTerms = this.getSharedPreferences("pref", MODE_PRIVATE).edit()
                editorPopupTerms.putInt("termsaccept", 1)
                editorPopupTerms.commit()
                dialogPopupTerms.dismiss()
            }
            // Outside the "EU" region nothing is stored, termsaccept stays 0 and the dialog
            // appears again on the next launch.
            dialogPopupTermsButtonNo.setOnClickListener {

                val region = this.getSharedPreferences("pref", MODE_PRIVATE).getString("region", "")

                if (region == "EU") {
                    //only EU users are marked as having declined the terms
                    val editorPopupDisagree = this.getSharedPreferences("pref", MODE_PRIVATE).edit()
                    editorPopupDisagree.putInt("termsaccept", 2)
                    editorPopupDisagree.commit()
                }
                dialogPopupTerms.dismiss()
            }
        } else if (homePopup == 1) {
            // On the second launch (counter value 1), non-premium users see the premium offer.
            if (premiumUser == 1) {
                //nothing
            } else {
                premiumPopup()
            }
        } else if (homePopup % 3 == 0 && promote == 0 && homePopup != 0) {
            // Counter values 3, 6, 9 and so on show the rating popup until its rate button sets
            // promote to 1. From then on those launches fall through to the premium branch below.
            ratingPopup()
        } else if (homePopup % 3 == 0) {
            // Reached for multiples of 3 once rating is done, and also for counter 0, since 0 % 3
            // == 0; this branch does not check premiumUser.
            premiumPopup()
        }
        //Init google play billing
        try {
            // Pending purchases are enabled, and this activity receives purchase updates through
            // onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build()

            // onBillingSetupFinished runs once the billing service answers. Only an OK response
            // queries purchases, and a disconnect starts no reconnect.
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    val responseCode = billingResult.responseCode
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        queryPurchases()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    //ignore
                }
            })
        }catch (e:Exception){

        }
    }

    
    //premium dilog box
    fun premiumPopup() {

        // Uses the shared promote layout with discount texts. Purchase opens PurchaseActivity and
        // closes the dialog; Later only closes it.
        val dialogPopupPremium = Dialog(this)
        dialogPopupPremium.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogPopupPremium.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogPopupPremium.setContentView(R.layout.dialogbox_promote)
        dialogPopupPremium.show()
        val dialogPopupPremiumText1 = dialogPopupPremium.findViewById<TextView>(R.id.textbox1)
        val dialogPopupPremiumText2 = dialogPopupPremium.findViewById<TextView>(R.id.textbox2)
        val dialogPopupPremiumButtonLater = dialogPopupPremium.findViewById<MaterialButton>(R.id.dialogb2)
        val dialogPopupPremiumButtonPurchase = dialogPopupPremium.findViewById<MaterialButton>(R.id.dialogb3)
        dialogPopupPremiumText1.text = getString(R.string.special_discount)
        dialogPopupPremiumText2.text = getString(R.string.dont_miss_premium)
        dialogPopupPremiumButtonLater.text = getString(R.string.later)
        dialogPopupPremiumButtonPurchase.text = getString(R.string.purchase)
        dialogPopupPremiumButtonPurchase.setOnClickListener {
            val intentbuy = Intent(this, PurchaseActivity::class.java)
            startActivity(intentbuy)
            dialogPopupPremium.dismiss()
        }
        dialogPopupPremiumButtonLater.setOnClickListener {
            dialogPopupPremium.dismiss()
        }
    }

    //rate dilog box
    fun ratingPopup() {
        // Reuses the promote layout and hides its premium points list so only the rating text and
        // buttons remain.
        val dialogPopupPromote = Dialog(this)
        dialogPopupPromote.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogPopupPromote.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogPopupPromote.setContentView(R.layout.dialogbox_promote)
        dialogPopupPromote.show()
        val dialogPopupPromoteText1 = dialogPopupPromote.findViewById<TextView>(R.id.textbox1)
        val dialogPopupPromoteText2 = dialogPopupPromote.findViewById<TextView>(R.id.textbox2)
        val dialogPopupPromoteButtonLater = dialogPopupPromote.findViewById<MaterialButton>(R.id.dialogb2)
        val dialogPopupPromoteButtonRate = dialogPopupPromote.findViewById<MaterialButton>(R.id.dialogb3)
        dialogPopupPromote.findViewById<LinearLayout>(R.id.premiumpointslin).visibility= View.GONE
        dialogPopupPromoteText1.text = getString(R.string.love_using_app)
        dialogPopupPromoteText2.text = getString(R.string.love_using_app_msg)
        dialogPopupPromoteButtonLater.text = getString(R.string.later)
        dialogPopupPromoteButtonRate.text = getString(R.string.rate_now)
        dialogPopupPromoteButtonRate.setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.elnoto.petphotodiarywithpetcare")
            )
            // MyStartActivity returns false when no app handles the store scheme, so the same
            // intent is retried with the web address of the store page.
            if (!MyStartActivity(intent)) {
                intent.data =
                    Uri.parse("https://play.google.com/store/apps/details?id=com.elnoto.petphotodiarywithpetcare")
                MyStartActivity(intent)
            }
            //don't ask for a rating again
            val editorPopupPromote = this.getSharedPreferences("pref", MODE_PRIVATE).edit()
            // Written even when neither link could be opened, so the rating popup does not come
            // back either way.
            editorPopupPromote.putInt("promote", 1)
            editorPopupPromote.commit()
            dialogPopupPromote.dismiss()
        }
        dialogPopupPromoteButtonLater.setOnClickListener {
            dialogPopupPromote.dismiss()
        }
    }

    //sync functions
    fun syncPendingCheck() {
        val currentTime = System.currentTimeMillis()
        // The warning icon shows when either local table reports a pending-sync count above 1, or
        // when a sync was recorded more than 604800000 ms (7 × 24 × 60 × 60 × 1000) ago. Otherwise
        // the button is hidden.
        if (db.isSyncPendingBabyDiaryTable() > 1 || db.isSyncPendingBabyInfoTable() > 1) {
            syncstatusbtn.setImageResource(R.drawable.ic_baseline_sync_problem_24)
        } else if (currentTime - lastsynctime > 604800000 && lastsynctime != 0.toLong()) {
            //last sync is older than 7 days
            syncstatusbtn.setImageResource(R.drawable.ic_baseline_sync_problem_24)
        } else {

            // Hiding the button removes the only control on this screen that starts syncFunction1.
            syncstatusbtn.visibility = View.GONE
        }

    }

    //uploads baby profiles, then continues with syncFunction2
    fun syncFunction1() {
        // Reads the whole uid node once. Its children are profile ids, each parsed with toLong, so
        // every key is expected to be numeric.
        val fd = FirebaseDatabase.getInstance()
        val dr = fd.getReference("$uid/")
        dr.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.childrenCount > 0) {
                    var babyMilliList: ArrayList<String> = ArrayList()
                    // With an empty local profile table, every cloud profile is inserted and
                    // written as the active id in turn, so the last child in snapshot order ends
                    // up active. Nothing is uploaded in this branch.
                    if (db.countBabyTable() == 0) {
                        //sync
                        snapshot.children.forEach { onedata ->
                            val dataObject =
                                onedata.getValue<FirebaseDataItemBabyInfo>()
                            db.addBabyInfoFromCloud(
                                onedata.key!!.toLong(),
                                dataObject?.babyName.toString(),
                                dataObject!!.babyDob
                            )
                            //change active baby to downloaded one first
                            val editorFirstSync = this@HomeActivity.getSharedPreferences("pref", MODE_PRIVATE).edit()
                            editorFirstSync.putLong("babyMilli", onedata.key!!.toLong())
                            editorFirstSync.commit()
                        }
                        //contd on Sub function to sync each baby diary
                        syncFunction2() //sync full backup

                    } else {
                        // Cloud profiles missing locally are added, and babyMilliList collects
                        // every cloud key for the comparison below.
                        snapshot.children.forEach { onedata ->
                            babyMilliList.add(onedata.key.toString())
                            //save to baby table

                            val dataObject =
                                onedata.getValue<FirebaseDataItemBabyInfo>()

                            if (db.isBabyMilliPresentInInfo(onedata.key!!.toLong()) == 0) {
                                db.addBabyInfoFromCloud(
                                    onedata.key!!.toLong(),
                                    dataObject?.babyName.toString(),
                                    dataObject!!.babyDob
                                )
                            }
                        }
                        //local cheklist
                        val localBabyIds: ArrayList<String> = db.getAllBabyInfos()

                        // Upload list = local ids absent from the cloud, then sync-pending ids not
                        // already in it, so no id is uploaded twice. Example: local 1, 2, 3, cloud
                        // 1, 2 and pending 2 give the list 3, 2.
                        localBabyIds.forEach { babyMillilocal ->
                            if (!babyMilliList.contains(babyMillilocal))
                                pendingBabyInfoList.add(babyMillilocal)
                        }

                        val pendingBabyInfoListSync = db.getSyncPendingBabyInfoMillis()

                        pendingBabyInfoListSync.forEach { babyMillilocal ->
                            if (!pendingBabyInfoList.contains(babyMillilocal))
                                pendingBabyInfoList.add(babyMillilocal)
                        }

                        if (pendingBabyInfoList.isEmpty()) {
                            syncFunction2()
                        } else {
                            //contd sync
                            syncFunction1Sub(0)
                        }
                    }

                } else {
                    // No profile in the cloud: with none locally there is nothing to sync,
                    // otherwise every local profile is uploaded before the diary step.
                    if (db.countBabyTable() == 0) {
                        syncstatusbtn.visibility = View.GONE
                    } else {
                        pendingBabyInfoList = db.getAllBabyInfos()
                        syncFunction1Sub(0)
                    }
                }
            }

            // progressDialog is only shown from syncFunction2 on, so a toast is all that has to be
            // undone here.
            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(
                    this@HomeActivity,
                    getString(R.string.something_went_wrong),
                    Toast.LENGTH_SHORT
                ).show()
                // A failed profile read ends the chain: going on would delete the cloud images of
                // profiles that were never read.
            }

        })


    }

    //sync pending subfunction
    fun syncFunction1Sub(index: Int) {
        // Uploads one profile per call and recurses from the listener, so the writes run one after
        // another. A failed write is not marked synced and stays pending for the next sync. After
        // the last index the diary step starts.
        if (index < pendingBabyInfoList.size) {
            val onedata: DataItemBabyInfoDetailed =
                db.getSingleSyncPendingBabyInfo(pendingBabyInfoList[index].toLong())

            // Only the name and birth date are written; the profile id is the child key.
            val childInfoForUpload = DataItemBabyInfo(onedata.babyName.toString(), onedata.babyDob)

            database.child(uid).child(onedata.babyMilli.toString())
                .setValue(childInfoForUpload)
                .addOnSuccessListener {
                    //mark as synced
                    db.BabyInfoSyncStatusDone(onedata.babyMilli)
                    syncFunction1Sub(index + 1) // adding next
                }.addOnFailureListener {
                    syncFunction1Sub(index + 1) // adding next
                }

        } else {
            syncFunction2()
        }
    }

    //sync pending
    fun syncFunction2() {
        // The dialog stays up through the rest of the chain; the last step, or a failed diary
        // read or image listing, dismisses it.
        progressDialog.show()
        progressTextview.text = getString(R.string.sync_diary)
        // Re-reads the profile ids from the local table, which now also holds the profiles
        // syncFunction1 added from the cloud.
        allBabyInfoList = db.getAllBabyInfos()
        if (allBabyInfoList.isEmpty()) {
            progressDialog.dismiss()
        } else {
            //start checking cloud
            syncFunction2Sub(0, "")
        }
    }

    /**
     * next is the last key read for the current profile, empty for its first page. Once every
     * index has been handled, the image step starts.
     */
    fun syncFunction2Sub(index: Int, next: String) {
        if (index < allBabyInfoList.size) {
            //check the diary of each baby in firebase. if not present update.
            syncFunction2Sub2(index, next)
        } else {

            syncFunction3()
        }
    }

    /**
     * Diary entries are read in key order, 100 per page, each later page starting after the last
     * key of the page before. A non-empty page always triggers another read, so 230 entries take
     * pages of 100, 100 and 30 plus one empty read before syncFunction2Sub3 runs.
     */
    fun syncFunction2Sub2(index: Int, next: String) {
        val fd = FirebaseDatabase.getInstance()
        val dr: Query
        if (next == "") {
            dr = fd.getReference("$uid/${allBabyInfoList[index]}/diary/")
                .orderByKey().limitToFirst(100)
        } else {
            dr = fd.getReference("$uid/${allBabyInfoList[index]}/diary/")
                .orderByKey().startAfter(next).limitToFirst(100)
        }

        dr.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.childrenCount > 0) {
                    // fold keeps only the key returned for the last child, which becomes the start
                    // of the next page; every key is also added to cloudBabyDiaryList.
                    val lastKey: String = snapshot.children.fold("") { _, it ->
                        //save to baby table
                        val dataObject = it.getValue<FirebaseDataItemBabyDiaryContent>()
                        cloudBabyDiaryList.add(it.key.toString())

                        //duplicate check
                        if (db.getJournalPresentId(
                                allBabyInfoList[index].toLong(),
                                it.key!!.toLong()
                            ) == 0
                        ) {
                            // An entry is inserted only when getJournalPresentId returns 0 for
                            // this profile and key, so entries already stored locally are not
                            // overwritten by the cloud copy.
                            db.addBabyDiaryFromCloud(
                                allBabyInfoList[index].toLong(),
                                it.key!!.toLong(),
                                dataObject!!.textContent.toString(),
                                dataObject.mediaContent.toString()
                            )
                        }
                        it.key.toString()
                    }
                    syncFunction2Sub2(index, lastKey)
                } else {
                    syncFunction2Sub3(index)
                }
            }

            // A failed read ends the chain here: later profiles, images and profile pictures are
            // skipped and no sync time is stored.
            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(
                    this@HomeActivity,
                    getString(R.string.something_went_wrong),
                    Toast.LENGTH_SHORT
                ).show()
                progressDialog.dismiss()
            }

        })
    }

    /**
     * Decides what to upload for one profile after all its cloud keys have been read.
     */
    fun syncFunction2Sub3(index: Int) {
        // No cloud entries for this profile: every local entry is uploaded, and with none the next
        // profile starts.
        if (cloudBabyDiaryList.isEmpty()) {
            val localListBabyDiaryData = db.getAllBabyDiary(allBabyInfoList[index].toLong())
            if (localListBabyDiaryData.isEmpty()) {
                //next baby
                syncFunction2Sub(index + 1, "")
            } else {
                //contd to upload all
                syncFunction2Sub4(index, localListBabyDiaryData, 0)
            }
        } else {
            // Upload list = local entries whose time key is missing from the cloud, then
            // sync-pending entries not already listed, compared by contentTimeMilli.
            val pendingUploadList: ArrayList<DataItemBabyDiary> = ArrayList()
            val pendingUploadListTemp: ArrayList<String> = ArrayList()
            val localBabyDiaryData = db.getAllBabyDiary(allBabyInfoList[index].toLong())
            localBabyDiaryData.forEach {
                if (!cloudBabyDiaryList.contains(it.contentTimeMilli.toString())) {
                    pendingUploadList.add(it)
                    pendingUploadListTemp.add(it.contentTimeMilli.toString())
                }

            }

            val pendingBabyDiaryListSync =
                db.getSyncPendingBabyDiarysOfBaby(allBabyInfoList[index].toLong())

            pendingBabyDiaryListSync.forEach { babyDiaryLocal ->
                if (!pendingUploadListTemp.contains(babyDiaryLocal.contentTimeMilli.toString()))
                    pendingUploadList.add(babyDiaryLocal)
            }


            if (pendingUploadList.isEmpty()) {
                cloudBabyDiaryList.clear()
                //got all from cloud and added. now checking for next index
                syncFunction2Sub(index + 1, "")
            } else {
                syncFunction2Sub4(index, pendingUploadList, 0)
            }
        }
    }

    /**
     * Writes one diary entry per call under its time key and recurses from the listener. Success
     * marks the local row synced; a failure is skipped and leaves the row pending.
     */
    fun syncFunction2Sub4(
        index: Int,
        pendingBabyDiaryList: ArrayList<DataItemBabyDiary>,
        entryIndex: Int
    ) {
        if (entryIndex < pendingBabyDiaryList.size) {
            //diary upload
            val diaryContent = DataItemBabyDiaryContent(
                pendingBabyDiaryList[entryIndex].textContent.toString(),
                pendingBabyDiaryList[entryIndex].mediaContent.toString()
            )
            // Fetched again from the Firebase root before each write; the write path is built from
            // the uid, the profile id and the entry time.
            this.database = Firebase.database.reference
            this.database.child(uid).child(allBabyInfoList[index])
                .child("diary").child(pendingBabyDiaryList[entryIndex].contentTimeMilli.toString())
                .setValue(diaryContent)
                .addOnSuccessListener {
                    //updating local to synced
                    db.BabyDiarySyncStatusDone(
                        allBabyInfoList[index].toLong(),
                        pendingBabyDiaryList[entryIndex].contentTimeMilli
                    )
                    //next
                    syncFunction2Sub4(index, pendingBabyDiaryList, entryIndex + 1)
                }.addOnFailureListener {
                    //next
                    syncFunction2Sub4(index, pendingBabyDiaryList, entryIndex + 1)
                }

        } else {
            // Cleared so the next profile starts with no cloud keys.
            cloudBabyDiaryList.clear()
            //got all from local and added. now checking for next index
            syncFunction2Sub(index + 1, "")
        }
    }


    //for photos
    fun syncFunction3() {
        // Both lists start from separate calls for the local media names; listAllPaginated then
        // appends the cloud names to allImagesList and fills cloudImagesList.
        progressDialog.show()
        progressTextview.text = getString(R.string.sync_images)
        localImagesList = db.getAllMediaContent()
        allImagesList = db.getAllMediaContent()
        listAllPaginated(null)
    }

    /**
     * Lists diary/<uid> 100 entries per page, passing each page token on until none comes back.
     * Subfolders such as profilepic are reported as prefixes rather than items, so only files
     * directly in the folder are collected.
     */
    fun listAllPaginated(pageToken: String?) {
        val storageRef: StorageReference = FirebaseStorage.getInstance().reference.child("diary/$uid")



        val listPageTask: Task<ListResult> = if (pageToken != null) {
            storageRef.list(100, pageToken)
        } else storageRef.list(100)


        listPageTask
            .addOnSuccessListener { listResult ->
                for (item in listResult.items) {
                    cloudImagesList.add(item.name)
                    allImagesList.add(item.name)
                }
                val nextPageToken: String? = listResult.pageToken
                if (nextPageToken != null) {
                    // There are more results available! Let's fetch next page.
                    listAllPaginated(nextPageToken)
                } else {

                    //all cloud images listed. now checking and uploading
                    syncFunction3Sub1()

                }
            }
            .addOnFailureListener {
                // A listing failure ends the chain, leaving image, profile picture and sync time
                // steps undone.
                Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                    .show()
                progressDialog.dismiss()
            }
    }


    fun syncFunction3Sub1() {

        // Collects each name in allImagesList that is not among the cloud names, which leaves the
        // local media missing from Storage; the appended cloud names always match and are skipped.
        var i = 0
        allImagesList.forEach {
            if (!cloudImagesList.contains(allImagesList[i])) {
                pendingUploadImagesList.add(allImagesList[i])
            }
            i++
        }
        //uploading to cloud
        if (pendingUploadImagesList.isEmpty()) {

            syncFunction4()
        } else {
            syncFunction3Sub2(0)
        }

    }

    /**
     * Uploads one image per call from the cache images folder, recursing from the listeners. The
     * message counts what is left: 5 pending at index 2 shows 3 remaining.
     */
    fun syncFunction3Sub2(index: Int) {
        if (index < pendingUploadImagesList.size) {
            val remainingImages=pendingUploadImagesList.size-index
            progressDialog.show()
            progressTextview.text = getString(R.string.sync_images)+"\n"+remainingImages+" "+getString(R.string.remaining)
            val storage = FirebaseStorage.getInstance().reference
            val imageFile =
                File(application.cacheDir, "images/" + pendingUploadImagesList[index])
            // A missing or zero-length file is skipped, and only its upload cache record is
            // dropped.
            if (imageFile.exists() && imageFile.length() != 0.toLong()) {
                val pathReference =
                    storage.child("diary/" + uid + "/" + pendingUploadImagesList[index])
                val uploadTask = pathReference.putFile(imageFile.toUri())

                // Listen for failure
                uploadTask.addOnFailureListener {
                    //skipping
                    syncFunction3Sub2(index + 1)
                }.addOnSuccessListener {

                    //deleting local cache if saved uploadCache, After uploading
                    if (db.isImageCachePresent(pendingUploadImagesList[index]) != 0) {
                        db.deleteImageCache(pendingUploadImagesList[index])
                    }
                    //goto next image
                    syncFunction3Sub2(index + 1)
                }
            } else {
                //file missing, deleting local upload cache if saved
                if (db.isImageCachePresent(pendingUploadImagesList[index]) != 0) {
                    db.deleteImageCache(pendingUploadImagesList[index])
                }
                //goto next image
                syncFunction3Sub2(index + 1)
            }

        } else {
            // The finishing text stays until syncFunction5 dismisses the dialog after the delete
            // and profile picture steps.
            progressDialog.show()
            progressTextview.text = getString(R.string.sync_finishing)
            syncFunction4()
        }

    }

    fun syncFunction4() {



        // Any cloud image whose name is not in the local media list is queued for deletion, so
        // Storage ends up matching the local media.
        var i = 0
        cloudImagesList.forEach {
            if (!localImagesList.contains(cloudImagesList[i]))
                pendingDeleteImagesList.add(cloudImagesList[i])
            i++
        }
        if (pendingDeleteImagesList.isEmpty()) {

            syncFunction6()
        } else {
            syncFunction4Sub1(0)
        }

    }

    fun syncFunction4Sub1(index: Int) {
        if (index < pendingDeleteImagesList.size) {
            val storage = FirebaseStorage.getInstance().reference
            val pathReference = storage.child("diary/" + uid + "/" + pendingDeleteImagesList[index])
            // Deletes one object per call. A failed delete is skipped, and its delete cache record
            // stays.
            pathReference.delete().addOnSuccessListener {
                //cloud delete done, deleting local cache if saved
                if (db.isImageDeleteCachePresent(pendingDeleteImagesList[index]) != 0) {
                    db.deleteImageDeleteCache(pendingDeleteImagesList[index])
                }
                //next
                syncFunction4Sub1(index + 1)
            }.addOnFailureListener {
                //next

                syncFunction4Sub1(index + 1)
            }

        } else {

            syncFunction6()
        }
    }


    /**
     * Last step of the chain, reached from syncFunction6Sub1. It closes the progress dialog,
     * stores the time that syncPendingCheck compares against and hides the sync button.
     */
    fun syncFunction5() {


        progressDialog.dismiss()
        val currentTime = System.currentTimeMillis()
        val editorSync = prefs.edit()
        editorSync.putLong( "synctime",currentTime)
        editorSync.commit()
        syncstatusbtn.visibility = View.GONE
        Toast.makeText(this, getString(R.string.sync_complete), Toast.LENGTH_SHORT).show()

    }

    /**
     * Queues each profile whose flag in prefs equals 1, the value set when the cloud had no
     * picture for that profile.
     */
    fun syncFunction6() {
        allBabyInfoList.forEachIndexed { index, _ ->
            if (prefs.getLong(allBabyInfoList[index], 0) == 1.toLong()) {
                pendingProfileUploadList.add(allBabyInfoList[index])
            }
        }

        // Runs even when the queue is empty; syncFunction6Sub1 then goes straight to
        // syncFunction5.
        syncFunction6Sub1(0)
    }

    fun syncFunction6Sub1(index: Int) {
        // Uploads cacheDir/images/<id>.webp to diary/<uid>/profilepic/<id>.webp one at a time.
        // Missing or empty files and failed uploads are skipped, so the chain always reaches
        // syncFunction5.
        if (index < pendingProfileUploadList.size) {

            val storage = FirebaseStorage.getInstance().reference

            val imageFile =
                File(
                    application.cacheDir,
                    "images/" + pendingProfileUploadList[index] + ".webp"
                )
            if (imageFile.exists() && imageFile.length() != 0.toLong()) {
                val pathReference =
                    storage.child("diary/" + uid + "/profilepic/" + pendingProfileUploadList[index] + ".webp")
                val uploadTask = pathReference.putFile(imageFile.toUri())

                // Listen for failure
                uploadTask.addOnFailureListener {
                    //skipping
                    syncFunction6Sub1(index + 1)
                }.addOnSuccessListener {

                    //goto next image
                    syncFunction6Sub1(index + 1)
                }
            } else {

                //goto next image
                syncFunction6Sub1(index + 1)
            }

        } else {
            syncFunction5()
        }
    }


    //activity support
    private fun MyStartActivity(aIntent: Intent): Boolean {
        // Only ActivityNotFoundException is caught and turned into false; any other exception
        // still propagates.
        return try {
            startActivity(aIntent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }


    /**
     * Shows the active profile picture uncropped in a dialog, in the same order as onCreate:
     * cached file first, then the no-picture flag, then the cloud.
     */
    fun photoPreviewDialog() {
        val dialogProfilePreview = Dialog(this)

        dialogProfilePreview.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogProfilePreview.setContentView(R.layout.dialogbox_profile_preview)
        val dialogProfilePreviewImageView =
            dialogProfilePreview.findViewById<ImageView>(R.id.previewImageview)

        val window = dialogProfilePreview.window
        // A transparent window background leaves only the picture visible.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogProfilePreview.show()

        val profilePicNotExist = prefs.getLong(babyMilli.toString(), 0)
        val file =
            File(application.cacheDir.toString() + "/images/" + babyMilli + ".webp")
        if (file.exists()) {
            val babyImageUri = File(application.cacheDir, "/images/" + babyMilli + ".webp").toUri()

            Glide.with(this)
                .load(babyImageUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(dialogProfilePreviewImageView)
        } else if (profilePicNotExist == 1.toLong()) {
            // With the flag set there is nothing to preview, so the dialog closes and the profile
            // editor opens for this id with editFlag 1.
            dialogProfilePreview.dismiss()
            val intent = Intent(this, AddBabyActivity::class.java)
            intent.putExtra("babyMilli", babyMilli)
            intent.putExtra("editFlag", 1) //edit profile
            startActivity(intent)

        } else {
            //load from cloud
            val auth = getSharedPreferences("pref", MODE_PRIVATE).getString("uid", "")
            // Signed out: the dialog stays open with an empty image view.
            if (auth.isNullOrBlank() || auth == "null") {
                //not logged in
            } else {
                val storage = FirebaseStorage.getInstance()
                val imageref = storage.reference
                val pathReference = imageref.child("diary/$auth/profilepic/$babyMilli.webp")
                pathReference.downloadUrl.addOnSuccessListener { uri ->
                    Glide.with(applicationContext)
                        .asBitmap()
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                dialogProfilePreviewImageView.setImageBitmap(resource)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })

                }.addOnFailureListener { e ->
                    val errorCode = (e as StorageException).errorCode
                    // Same rule as in onCreate: only a missing object sets the no-picture flag for
                    // this profile.
                    if (errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                        val editor = this.getSharedPreferences("pref", MODE_PRIVATE).edit()
                        editor.putLong(babyMilli.toString(), 1)
                        editor.commit()
                    }
                }
            }
        }
    }


    //Inapp billings
    private var billingClient: BillingClient? = null
    /**
     * Every branch is empty, so updates delivered here change nothing; the stored premium flag
     * comes only from queryPurchases.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else {
        }
    }

    /**
     * Checks subscriptions first and in-app purchases only when no subscription is purchased. All
     * writes go through one editor and are committed inside the callbacks.
     */
    fun queryPurchases() {
        val editorPrem = this@HomeActivity.getSharedPreferences("pref", MODE_PRIVATE).edit()

        billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()) { _, subscriptionlist ->

            if (subscriptionlist.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                // Any purchased subscription makes the user premium and skips the in-app query.
                // Every listed purchase then goes to handlePurchase, which ignores those not in
                // the purchased state.
                editorPrem.putInt("premiumuser", 1)
                editorPrem.commit()
                for (purchase in subscriptionlist) {
                    handlePurchase(purchase)
                }
            } else {
                //check in-app purchases
                billingClient!!.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()) { _, inapplist ->

                    if (inapplist.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                        editorPrem.putInt("premiumuser", 1)
                        editorPrem.commit()
                        for (purchase in inapplist) {
                            handlePurchase(purchase)
                        }
                    } else {
                        // With no purchased subscription or in-app item the flag is reset to 0,
                        // even if an earlier launch had set it to 1.
                        editorPrem.putInt("premiumuser", 0)
                        editorPrem.commit()
                    }
                }
            }

        }
    }

    /**
     * Acknowledges purchased items that are not yet acknowledged, since Play Billing refunds
     * purchases left unacknowledged. The response listener ignores the result.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val listener3 = AcknowledgePurchaseResponseListener {
            }
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams.build(),listener3)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The other navigation items open separate activities, so home is marked as checked again
        // when this screen returns.
        bottomNavigationView.menu.findItem(R.id.home).isChecked = true
    }

}

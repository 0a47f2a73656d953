/*
 * Locks the app behind a four-digit passcode or, when the stored preference allows, a biometric
 * prompt, then opens the memory-creation screen for the "reminder" extra or the home screen,
 * possibly after an interstitial ad. It also runs a manual two-way sync between the local
 * DatabaseHandler tables and Firebase, as a chain of callbacks: baby records, diary pages per
 * baby, image upload, image deletion, profile pictures, then the stored sync time. Each stage
 * starts the next only from its completion callback, and the stages share the list fields on the
 * class. The forgot-passcode dialog runs the same chain with dataRecoveryFlag set, then unlocks
 * wiping local data and restarting at the splash screen.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.auth.FirebaseAuth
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
import com.google.firebase.storage.ktx.component1
import com.google.firebase.storage.ktx.component2
import com.google.firebase.storage.ktx.component3

import java.io.File
import java.util.concurrent.Executor

/**
 * Deprecation warnings are suppressed for the whole class, which among other things overrides
 * onBackPressed.
 */
@Suppress("DEPRECATION")
class Passcode : AppCompatActivity() {

    lateinit var txt: TextView
    lateinit var passtxt: EditText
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
    lateinit var finger:ImageView
    lateinit var backs:ImageView
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    lateinit var db:DatabaseHandler
    lateinit var prefs:SharedPreferences

    lateinit var sync:ImageView
    lateinit var forgotpasscode:ImageView
    /**
     * Read from the "pref" file; both the empty string and the literal text "null" count as signed
     * out in every check below. When signed in it is the root key in Realtime Database and the
     * folder name under "diary/" in Storage.
     */
    var uid: String = ""
    /**
     * Holds "reminder" when the launching intent asked for it, which routes a successful unlock to
     * CreateMemoryActivity with no ad; any other value leads to HomeActivity.
     */
    var pass_extra: String = ""
    /**
     * Any value other than 0 makes loadAd skip the ad request entirely, so mInterstitialAd stays
     * null and unlock goes straight to the next screen.
     */
    var premiumuser = 0
    var termsaccept=0  //2 - non-personalised ads

    /**
     * Set to 1 only by step 1 of the forgot-passcode dialog and to 0 by the sync icon; when 1, the
     * end of the chain calls step1Complete, which relies on step2Button having been assigned by
     * that dialog.
     */
    var dataRecoveryFlag=0

    /**
     * Root reference used for baby-record writes; syncFunction2Sub4 replaces it with a fresh root
     * reference before each diary write.
     */
    var database: DatabaseReference = Firebase.database.getReference()
    /**
     * Starts as the local media names and then gets every cloud image name appended, so a name
     * stored in both places appears twice.
     */
    var allImagesList = ArrayList<String>()
    /**
     * Baby keys whose preference value is 1, filled by syncFunction6 and consumed by
     * syncFunction6Sub1.
     */
    var pendingProfileUploadList = ArrayList<String>()
    /**
     * Every image name listed in the cloud folder, across all pages; used both to find uploads and
     * to find deletions.
     */
    var cloudImagesList = ArrayList<String>()
    var localImagesList = ArrayList<String>()
    /**
     * Names known locally but not listed in the cloud; uploaded one by one in syncFunction3Sub2.
     */
    var pendingUploadImagesList = ArrayList<String>()
    /**
     * Cloud names absent from the local media list; deleted from Storage in syncFunction4Sub1.
     */
    var pendingDeleteImagesList = ArrayList<String>()
    /**
     * Keys of babies to push to the cloud, merged from local-only records and records flagged as
     * sync-pending.
     */
    var pendingBabyInfoList=ArrayList<String>()
    var allBabyInfoList=ArrayList<String>()
    /**
     * Diary keys read from the cloud for the baby being processed; it spans all pages of that baby
     * and is cleared before moving to the next baby.
     */
    var cloudBabyDiaryList=ArrayList<String>()

    lateinit var step1Button:Button
    lateinit var step2Button:Button
    lateinit var step3Button:Button
    private lateinit var progressDialog:Dialog
    lateinit var progressTextview:TextView




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same "pref" file is written by the sync (babyMilli, synctime) and emptied by step 2
        // of the forgot-passcode dialog.
        prefs = getSharedPreferences("pref", MODE_PRIVATE)
        val theme=prefs!!.getInt("theme", R.style.WhiteTheme)
        // Compared as a plain string with the four typed digits; with the empty default no
        // four-digit entry can match.
        val pass_shared=prefs!!.getString("pass_shared","")
        uid="${prefs!!.getString("uid","")}"
        // Defaults to true, so the fingerprint prompt is used unless the preference was explicitly
        // stored as false.
        val biometricstatus=prefs!!.getBoolean("biometricstatus",true)
        premiumuser=prefs!!.getInt("premiumuser",0)
        termsaccept=prefs!!.getInt("termsaccept",0)
        // The theme has to be applied before setContentView so the layout is inflated with it.
        setTheme(theme)
        setContentView(R.layout.activity_passcode)
        // premiumuser and termsaccept must already be read from prefs here, because loadAd decides
        // on them; loading this early gives the ad time to arrive before unlock.
        loadAd()
        sync=findViewById(R.id.sync)
        forgotpasscode=findViewById(R.id.forgotpasscode)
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
        // One progress dialog is shared by every sync stage; each stage only swaps the text of
        // progressTextview.
        progressDialog= Dialog(this)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.dialogbox_progress)
        progressTextview=progressDialog.findViewById(R.id.progressTextview)

        txt.text=getString(R.string.enter_passcode2)



        // Digit buttons only append; checking happens in the text watcher once four characters are
        // present.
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
        // Removes the last character, e.g. "123" becomes "12"; on an empty field nothing changes,
        // and the cursor is moved back to the end because setText resets it.
        backs.setOnClickListener {
            val currentText=passtxt.text.toString()
            if (currentText.isNotEmpty()){
                passtxt.setText(currentText.substring(0,currentText.length-1))
            }
            passtxt.setSelection(passtxt.length())
        }



        val intent = intent
        if (intent.hasExtra("pass_extra")) {
            pass_extra="${intent.getStringExtra("pass_extra")}"
        }

        db= DatabaseHandler(this)

// With biometrics on, the right-hand icon reopens the prompt; with them off it becomes a confirm
// button.
if (biometricstatus==true){
    finger.setImageResource(R.drawable.ic_baseline_fingerprint_24)

    // The main-thread executor makes the callbacks below run on the UI thread, where starting
    // activities and showing ads are allowed.
    executor = ContextCompat.getMainExecutor(this)
    // Errors and failed matches only call super, so the screen stays open and the passcode pad
    // remains usable.
    biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)

            if (pass_extra=="reminder"){
                val intent =Intent(this@Passcode,CreateMemoryActivity::class.java)
                startActivity(intent)
                finish()
            }else{
                // When an ad is loaded, navigation waits for it to be dismissed or to fail; when
                // none is loaded, HomeActivity opens at once.
                if (mInterstitialAd != null) {
                    mInterstitialAd?.show(this@Passcode)
                    mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            val intent = Intent(this@Passcode, HomeActivity::class.java)
                            startActivity(intent)
                            finish()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            val intent = Intent(this@Passcode, HomeActivity::class.java)
                            startActivity(intent)
                            finish()
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Clearing the field once the ad is on screen keeps the same ad from
                            // being shown twice.
                            mInterstitialAd = null
                        }
                    }
                } else {
                    val intent = Intent(this@Passcode, HomeActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
        }
    })

    // The negative button text is required by BiometricPrompt when device-credential fallback is
    // not enabled; build() throws without it.
    promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle("${getString(R.string.app_name)} - ${getString(R.string.biometric_unlock)}")
        .setSubtitle(getString(R.string.biometric_message))
        .setNegativeButtonText(getString(R.string.use_passcode))
        .build()

        // The prompt opens as soon as the screen is created, before any digit is typed.
        biometricPrompt.authenticate(promptInfo)
        finger.setOnClickListener {
            biometricPrompt.authenticate(promptInfo)
        }
        }else{
            finger.setImageResource(R.drawable.ic_done_black_24dp)
            finger.setOnClickListener {
                // Four digits are checked automatically by the watcher, so this button only has
                // something to say when fewer are entered.
                if (passtxt.text.toString().length<4){
                    Toast.makeText(this,getString(R.string.short_passcode),Toast.LENGTH_SHORT).show()
                }
            }
        }




        // The watcher is the single place where a typed passcode is judged, for both the biometric
        // and the non-biometric layout.
        passtxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // The text is copied before the delayed block runs, because that block clears the
                // field first.
                val enteredPasscode = s.toString()
                // Only an exact length of 4 triggers a check; clearing the field fires this method
                // again with length 0, which does nothing.
                if (enteredPasscode.length==4){

                        // For "1234" typed against a stored "1234", the field stays visible for
                        // 200 ms, is cleared, and then the next screen opens; any other value
                        // shows the incorrect-passcode toast and leaves an empty field for a new
                        // try.
                        Handler(Looper.getMainLooper()).postDelayed({
                            passtxt.setText("")
                            if (enteredPasscode==pass_shared) {
                                if (pass_extra=="reminder"){
                                    startActivity(Intent(this@Passcode, CreateMemoryActivity::class.java))
                                    finish()
                                }else {
                                    if (mInterstitialAd != null) {
                                        mInterstitialAd?.show(this@Passcode)
                                        mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                                            override fun onAdDismissedFullScreenContent() {
                                                val intent = Intent(this@Passcode, HomeActivity::class.java)
                                                startActivity(intent)
                                                finish()
                                            }

                                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                                val intent = Intent(this@Passcode, HomeActivity::class.java)
                                                startActivity(intent)
                                                finish()
                                            }

                                            override fun onAdShowedFullScreenContent() {
                                                mInterstitialAd = null
                                            }
                                        }
                                    } else {
                                        val intent = Intent(this@Passcode, HomeActivity::class.java)
                                        startActivity(intent)
                                        finish()
                                    }

                                }
                            }else {
                                Toast.makeText(this@Passcode, getString(R.string.incorrect_passcode), Toast.LENGTH_SHORT).show()
                            }
                        }, 200)

                }
            }
        })


        // The sync icon shows whether a signed-in uid is present, using the same test as the click
        // handler.
        if (uid!!.isNotEmpty() && uid!="null") {
            sync.setImageResource(R.drawable.ic_sync_black_24dp)
        }else {
            sync.setImageResource(R.drawable.ic_baseline_cloudsync_off_24)
        }
        sync.setOnClickListener {
            if (uid!!.isNotEmpty() && uid!="null") {
                // A sync from this icon is not a recovery, so the chain ends without enabling step
                // 2.
                dataRecoveryFlag=0
                progressDialog.show()
                progressTextview.setText(getString(R.string.sync_baby_detail))
                // Starts the chain; every later stage is reached from callbacks, and the dialog is
                // dismissed only at the end or on a read failure.
                syncFunction1()
            }else {
                val dialog: AlertDialog = AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.cloud_off_warning_title)
                    .setMessage(R.string.cloud_off_warning_message)
                    .setPositiveButton(R.string.okay) { dialog, which ->
                    }
                    .create()
                dialog.show()
            }
        }

        // The three recovery steps unlock in order: step 2 after the sync reaches step1Complete,
        // step 3 after step 2 has cleared the data.
        forgotpasscode.setOnClickListener {

            val dialogbox: View? =
                LayoutInflater.from(this@Passcode)
                    .inflate(R.layout.dialogbox_forgot_passcode, null)
            val messageTextview: TextView = dialogbox!!.findViewById(R.id.messageTextview)
            val layout: LinearLayout = dialogbox!!.findViewById(R.id.stepsLinearlayout)
            step1Button = dialogbox!!.findViewById(R.id.step1Button)
            step2Button = dialogbox!!.findViewById(R.id.step2Button)
            step3Button = dialogbox!!.findViewById(R.id.step3Button)
            step2Button.setEnabled(false)
            step3Button.setEnabled(false)
            step2Button.alpha=0.3F
            step3Button.alpha=0.3F
            if (uid!!.isNotEmpty() && uid!="null") {
                messageTextview.setText(R.string.forgot_passcode_signedin_message)
            } else {
                messageTextview.setText(R.string.forgot_passcode_not_signedin_message)
                // Without a signed-in uid the steps are hidden, since step 1 needs a uid to sync
                // before anything is wiped.
                layout.setVisibility(View.GONE)
            }

            val dialog: AlertDialog = AlertDialog.Builder(this@Passcode)
                .setCancelable(true)
                .setView(dialogbox)
                .create()
            dialog.show()

            step1Button.setOnClickListener {
                dataRecoveryFlag=1
                // uid is read again from prefs, so a value stored since onCreate is used; without
                // one the button does nothing.
                uid =getSharedPreferences("pref", MODE_PRIVATE).getString("uid", "")!!
                if (uid!!.isNotEmpty() && uid!="null") {
                    progressDialog.show()
                    progressTextview.setText(getString(R.string.sync_baby_detail))
                    syncFunction1()
                }
            }

            step2Button.setOnClickListener {
                // Emptying uid makes later sync and recovery clicks take their signed-out
                // branches.
                uid=""
                db.clearTables()
                val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                editor.clear()
                // commit writes synchronously, so the preferences are already empty when step 3
                // restarts the app.
                editor.commit()
                val auth = FirebaseAuth.getInstance()
                auth.signOut()
                step3Button.setEnabled(true)
                step3Button.alpha=1.0F
                Toast.makeText(this@Passcode,getString(R.string.cleared_success),Toast.LENGTH_SHORT).show()
            }

            step3Button.setOnClickListener {
                // All activities of the task are finished before SplashActivity starts, so the
                // restart begins from the cleared state.
                finishAffinity()
                val intent = Intent(this@Passcode, SplashActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }
    }

    override fun onBackPressed() {
        // Back closes every activity in the task instead of returning to whatever screen lies
        // below the lock.
        finishAffinity()
    }



    fun syncFunction1(){
        val firebaseDatabase = FirebaseDatabase.getInstance()
        // Reads the whole uid node once; its children are baby records keyed by a numeric
        // millisecond string.
        val connectedRef = firebaseDatabase.getReference(uid + "/")
        connectedRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.childrenCount>0){
                    // The cloud has babies and the local table has none: every cloud baby is
                    // imported and the upload stage is skipped.
                    if (db.countBabyTable()==0){
                        for (snapshot in dataSnapshot.children) {
                            val data = snapshot.getValue<FirebaseDataItemBabyInfo>()
                            // Each child key must parse as a Long, since toLong() is applied to it
                            // for the local row.
                            db.addBabyInfoFromCloud(snapshot.key!!.toLong(), "${data?.babyName}", data!!.babyDob)

                            val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                            // Written for every child, so the key of the last child read is the
                            // one left in babyMilli.
                            editor.putLong("babyMilli", snapshot.key!!.toLong())
                            editor.commit()

                        }
                        syncFunction2()
                    } else {
                        // Both sides have babies: cloud-only ones are added locally, then local
                        // ones are queued for upload.
                        var cloudBabyInfoList=ArrayList<String>()
                        for (snapshot in dataSnapshot.children) {
                            cloudBabyInfoList.add("${snapshot.key}")
                            val data = snapshot.getValue<FirebaseDataItemBabyInfo>()
                            if (db.isBabyMilliPresentInInfo(snapshot.key!!.toLong())==0) {
                                db.addBabyInfoFromCloud(snapshot.key!!.toLong(), "${data?.babyName}", data!!.babyDob)
                            }
                        }
                        // Example: cloud {A, B}, local {A, B, C}, flagged sync-pending {B}; the
                        // first loop queues C and the second adds B, giving [C, B].
                        val allbaby=db.getAllBabyInfos()
                        for (i in allbaby.indices){
                            if (cloudBabyInfoList.contains(allbaby[i])==false){
                                pendingBabyInfoList.add(allbaby[i])
                            }
                        }
                        val syncPendingBabyMillis=db.getSyncPendingBabyInfoMillis()
                        for (i in syncPendingBabyMillis.indices){
                            if (pendingBabyInfoList.contains(syncPendingBabyMillis[i])==false){
                                pendingBabyInfoList.add(syncPendingBabyMillis[i])
                            }
                        }
                        if (pendingBabyInfoList.isEmpty()){
                            syncFunction2()
                        }else {
                            syncFunction1Sub(0)
                        }
                    }
                }else{
                    // When both the cloud and the local table are empty, the chain ends here and
                    // closes the dialog. No later stage runs.
                    if (db.countBabyTable()==0){//both local database & cloud database empty
                        progressDialog.dismiss()
                        if (dataRecoveryFlag==1){
                            step1Complete()
                        }
                    }else {
                        //if local baby database not empty
                        pendingBabyInfoList =db.getAllBabyInfos()
                        syncFunction1Sub(0)
                    }
                }
            }
            // A read failure ends the chain: going on would delete the cloud images of babies that
            // were never read.
            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@Passcode,getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
            }
        })
    }

    fun syncFunction1Sub(index:Int){
        // Uploads one baby per call and recurses from the listener, so writes run strictly one
        // after another; with two pending keys it runs for 0 and 1, then moves to the diary stage
        // at 2.
        if (index<pendingBabyInfoList.size) {
                val singleBaby=db.getSingleSyncPendingBabyInfo(pendingBabyInfoList[index].toLong())
                val post = DataItemBabyInfo(
                    "${singleBaby.babyName}",
                    singleBaby.babyDob
                )
                // The record is written at uid/babyMilli with the name and date of birth from the
                // local row.
                database.child(uid!!).child("${singleBaby.babyMilli}").setValue(post).addOnSuccessListener {
                    // Only a successful write clears the local sync-pending flag; a failure leaves
                    // it set for the next run and still moves on.
                    db.BabyInfoSyncStatusDone(singleBaby.babyMilli)
                    syncFunction1Sub(index + 1)
                }.addOnFailureListener {
                    syncFunction1Sub(index + 1)
                }
        }else{
            syncFunction2()
        }
    }

    fun syncFunction2(){
        // Shown again because the chain may reach here straight from syncFunction1 or from the
        // last upload.
        progressDialog.show()
        progressTextview.setText(getString(R.string.sync_diary))

        allBabyInfoList=db.getAllBabyInfos()
        // With no babies the chain stops here: the dialog closes, no sync time is stored and
        // step1Complete is not called.
        if (allBabyInfoList.isNotEmpty()){
            syncFunction2Sub(0,"")
        }else{
            progressDialog.dismiss()
        }
    }
    fun syncFunction2Sub(index:Int,pastKey:String){
        // Loop driver over allBabyInfoList; after the last baby the chain moves on to images.
        if (index<allBabyInfoList.size){
            syncFunction2Sub2(index,pastKey)
        }else{
            syncFunction3()
        }
    }
    //Get all values under a baby info & add unique value in local table
    fun syncFunction2Sub2(index:Int,pastKey:String){
        // Diary entries are read in pages of 100 ordered by key; each later page starts after the
        // last key of the page before.
        val diaryPageQuery: Query
        if (pastKey==""){
            diaryPageQuery = FirebaseDatabase.getInstance().reference
                .child(uid + "/" + allBabyInfoList[index] + "/diary/").orderByKey().limitToFirst(100)

        }else {
            diaryPageQuery = FirebaseDatabase.getInstance().reference
                .child(uid + "/" + allBabyInfoList[index] + "/diary/").orderByKey()
                .startAfter(pastKey).limitToFirst(100)
        }
        diaryPageQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Example: a baby with 150 entries gets pages of 100 and 50, then an empty page,
                // which ends paging and hands over to syncFunction2Sub3.
                if (dataSnapshot.childrenCount>0){
                    var newPastKey=""
                    for (snapshot in dataSnapshot.children) {
                        val data = snapshot.getValue<FirebaseDataItemBabyDiaryContent>()
                        cloudBabyDiaryList.add("${snapshot.key}")
                        // An entry is inserted locally only when that baby has no row with this
                        // key, so entries already present locally are left as they are.
                        if (db.getJournalPresentId(allBabyInfoList[index].toLong(),snapshot.key!!.toLong())==0){
                            db.addBabyDiaryFromCloud(allBabyInfoList[index].toLong(),snapshot.key!!.toLong(),"${data!!.textContent}","${data.mediaContent}")
                        }
                        newPastKey="${snapshot.key}"
                    }
                    syncFunction2Sub2(index,newPastKey)
                }else{
                    syncFunction2Sub3(index)
                }
            }
            // On failure the chain stops here and the progress dialog is closed.
            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@Passcode,getString(R.string.something_went_wrong),
                    Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
            }
        })
    }
    /**
     * Decides which local diary entries of the baby at index still need uploading, given the cloud keys
     * collected over all pages.
     */
    fun syncFunction2Sub3(index:Int){

        // No cloud keys were collected for this baby, so every local entry is uploaded, or the
        // baby is skipped when it has none.
        if (cloudBabyDiaryList.isEmpty()){
            val dbBabyDiaryOfBaby=db.getAllBabyDiary(allBabyInfoList[index].toLong())
            if (dbBabyDiaryOfBaby.isEmpty()){//Baby Diary blank in both firebase local database
                syncFunction2Sub(index+1,"")
            }else{
                //Baby Diary present in local database, not present in cloud.
                syncFunction2Sub4(index,dbBabyDiaryOfBaby,0)
            }
        }else{
            // Example: local entries at 10, 20 and 30, cloud keys {10}; the first loop queues 20
            // and 30, and sync-pending {10, 20} then adds only 10, giving [20, 30, 10].
            val pendingBabyDiaryList=ArrayList<DataItemBabyDiary>()
            // Times are kept as strings so they compare directly with the cloud keys, which are
            // strings.
            val queuedLocalDiaryMillis=ArrayList<String>()
            val dbBabyDiaryOfBaby=db.getAllBabyDiary(allBabyInfoList[index].toLong())
            for (i in dbBabyDiaryOfBaby.indices){
                if (cloudBabyDiaryList.contains("${dbBabyDiaryOfBaby[i].contentTimeMilli}")==false){
                    //Baby Diary entry present in local database, not present in cloud
                    pendingBabyDiaryList.add(dbBabyDiaryOfBaby[i])
                    queuedLocalDiaryMillis.add("${dbBabyDiaryOfBaby[i].contentTimeMilli}")
                }
            }

            val syncBabyDiaryOfBaby=db.getSyncPendingBabyDiarysOfBaby(allBabyInfoList[index].toLong())
            for (i in syncBabyDiaryOfBaby.indices){
                if (queuedLocalDiaryMillis.contains("${syncBabyDiaryOfBaby[i].contentTimeMilli}")==false){
                    pendingBabyDiaryList.add(syncBabyDiaryOfBaby[i])
                }
            }

            if (pendingBabyDiaryList.isEmpty()){  //if no pending Baby Diary, index++
                // The keys of this baby are dropped so they are not compared against the next
                // baby's entries.
                cloudBabyDiaryList.clear()
                syncFunction2Sub(index+1,"")
            }else{  //if Baby Diary pending
                syncFunction2Sub4(index,pendingBabyDiaryList,0)
            }

        }
    }
    fun syncFunction2Sub4(index:Int,pendingBabyDiaryList:ArrayList<DataItemBabyDiary>,entryIndex:Int){
        // Uploads one entry per call to uid/baby/diary/time and recurses from the listener; a
        // failed write keeps the local sync-pending flag and continues.
        if (entryIndex<pendingBabyDiaryList.size){
            //sync to firebase
            val post = DataItemBabyDiaryContent(
                "${pendingBabyDiaryList[entryIndex].textContent}",
                "${pendingBabyDiaryList[entryIndex].mediaContent}"
            )
            database = Firebase.database.getReference()
            database.child(uid!!).child(allBabyInfoList[index]).child("diary").child(
                "${pendingBabyDiaryList[entryIndex].contentTimeMilli}").setValue(post).addOnSuccessListener {

                db.BabyDiarySyncStatusDone(allBabyInfoList[index].toLong(),pendingBabyDiaryList[entryIndex].contentTimeMilli)
                syncFunction2Sub4(index ,pendingBabyDiaryList,entryIndex+1)
            }.addOnFailureListener {
                syncFunction2Sub4(index ,pendingBabyDiaryList,entryIndex+1)
            }
        }else{
            // Cleared here as well, because this path also ends the work for the current baby.
            cloudBabyDiaryList.clear()
            syncFunction2Sub(index+1,"")
        }
    }

    fun syncFunction3(){
        progressDialog.show()
        progressTextview.setText(getString(R.string.sync_images))
        // The local media list is captured before any upload so the deletion stage compares the
        // cloud against it; importing cloud diaries earlier in the chain puts their media names
        // into this list.
        localImagesList=db.getAllMediaContent()
        allImagesList=db.getAllMediaContent()
        listAllPaginated(null)
    }

    fun listAllPaginated(pageToken: String?) {

        // list() returns files directly under diary/uid as items; subfolders such as profilepic
        // come back as prefixes, which the destructuring ignores.
        val storageReferences = FirebaseStorage.getInstance().reference
            .child("diary/"+uid)


        // Fetch the next page of results, using the pageToken if we have one.
        val task = if (pageToken != null) storageReferences.list(100, pageToken) else storageReferences.list(100)

        task
            .addOnSuccessListener { (items, _, nextPageToken) ->
                //Collect the names of the stored images
                for (item in items) {
                    cloudImagesList.add(item.name)
                    allImagesList.add(item.name)
                }

                // A non-null token means more pages exist; the lists keep growing across pages
                // until the last one.
                if (nextPageToken != null) {
                    // Recursively call this function to get the next page
                    listAllPaginated(nextPageToken)
                } else {
                    syncFunction3Sub1()
                }
            }
            .addOnFailureListener {
                // A listing failure ends the chain without uploads, deletions or a stored sync
                // time.
                Toast.makeText(this,getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
            }
    }

    fun syncFunction3Sub1(){
        // Example: local [a, b] and cloud [b, c] make allImagesList [a, b, b, c], and only a is
        // queued for upload.
        for (i in allImagesList.indices){
            if (cloudImagesList.contains(allImagesList[i])==false){
                pendingUploadImagesList.add(allImagesList[i])
            }
        }
        if (pendingUploadImagesList.isNotEmpty()){
            syncFunction3Sub2(0)
        }else{
            syncFunction4()
        }
    }
    fun syncFunction3Sub2(i:Int){
        if (i<pendingUploadImagesList.size){
            // Example: with 5 pending names and i = 2 the dialog reads "3 remaining".
            val remainingCount=pendingUploadImagesList.size-i
            progressDialog.show()
            progressTextview.setText(getString(R.string.sync_images)+"\n"+remainingCount+" "+getString(R.string.remaining))
            val  storageRef = FirebaseStorage.getInstance().reference
            // Images are uploaded from the app cache folder "images", under the same name used in
            // Storage.
            val file = File(application.cacheDir,"images/"+pendingUploadImagesList[i])

            // Only a present, non-empty file is uploaded; its image-cache row is removed only
            // after the upload succeeds.
            if (file.exists()&&file.length()!=0L) {
                val draftRef = storageRef.child("diary/"+uid+"/"+pendingUploadImagesList[i])
                val draftTask = draftRef.putFile(Uri.fromFile(file))
                draftTask.addOnSuccessListener {
                    if (db.isImageCachePresent(pendingUploadImagesList[i])!=0) {
                        db.deleteImageCache(pendingUploadImagesList[i])
                    }
                    syncFunction3Sub2(i+1)
                }.addOnFailureListener{
                    syncFunction3Sub2(i+1)
                }

            }else if (file.exists()&&file.length()==0L) {
                if (db.isImageCachePresent(pendingUploadImagesList[i])!=0) {
                    db.deleteImageCache(pendingUploadImagesList[i])
                }
                syncFunction3Sub2(i+1)

            } else{
                if (db.isImageCachePresent(pendingUploadImagesList[i])!=0) {
                    db.deleteImageCache(pendingUploadImagesList[i])
                }
                syncFunction3Sub2(i+1)
            }

        }else{
            progressDialog.show()
            progressTextview.setText(getString(R.string.sync_finishing))
            syncFunction4()
        }
    }


    fun syncFunction4(){
        // Example: cloud [b, c] against local [a, b] queues only c for deletion from Storage.
        for (i in cloudImagesList.indices){
            if (localImagesList.contains(cloudImagesList[i])==false){
                pendingDeleteImagesList.add(cloudImagesList[i])
            }
        }

        if (pendingDeleteImagesList.isNotEmpty()){
            syncFunction4Sub1(0)
        }else{
            syncFunction6()
        }
    }
    fun syncFunction4Sub1(i:Int){
        // Deletes one cloud file per call; a success also drops the matching delete-cache row, a
        // failure just moves on.
        if (i<pendingDeleteImagesList.size){
            val firebaseStorage = FirebaseStorage.getInstance()
            val storageReference = firebaseStorage.reference.child("diary/"+uid+"/"+pendingDeleteImagesList[i])
            storageReference.delete().addOnSuccessListener {
                if (db.isImageDeleteCachePresent(pendingDeleteImagesList[i])!=0) {
                    db.deleteImageDeleteCache(pendingDeleteImagesList[i])
                }
                syncFunction4Sub1(i+1)
            }.addOnFailureListener{
                syncFunction4Sub1(i+1)
            }
        }else{
            syncFunction6()
        }
    }

    fun syncFunction5(){
        // Reached only from syncFunction6Sub1, so the sync time is stored only after every earlier
        // stage has run through.
        progressDialog.dismiss()
        val currentTimestamp = System.currentTimeMillis()
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        editor.putLong("synctime", currentTimestamp)
        editor.commit()
        Toast.makeText(this,getString(R.string.sync_complete),Toast.LENGTH_SHORT).show()
        if (dataRecoveryFlag==1){
            step1Complete()
        }
    }

    fun syncFunction6(){
        // A preference under a baby key with value 1 marks that baby's profile picture as waiting
        // for upload.
        for (i in allBabyInfoList.indices){
            if (prefs!!.getLong(allBabyInfoList[i],0)==1L){
                pendingProfileUploadList.add(allBabyInfoList[i])
            }
        }
        syncFunction6Sub1(0)
    }
    fun syncFunction6Sub1(i:Int){
        // Uploads cacheDir/images/<key>.webp to diary/uid/profilepic/<key>.webp; missing or empty
        // files are skipped, and the preference value is left unchanged here.
        if (i<pendingProfileUploadList.size){
            val  storageRef = FirebaseStorage.getInstance().reference
            val file = File(application.cacheDir,"images/"+pendingProfileUploadList[i]+".webp")

            if (file.exists()&&file.length()!=0L) {
                val draftRef = storageRef.child("diary/"+uid+"/profilepic/"+pendingProfileUploadList[i]+".webp")
                val draftTask = draftRef.putFile(Uri.fromFile(file))
                draftTask.addOnSuccessListener {
                    syncFunction6Sub1(i+1)
                }.addOnFailureListener{
                    syncFunction6Sub1(i+1)
                }

            } else{
                syncFunction6Sub1(i+1)
            }

        }else{
            syncFunction5()
        }
    }




    /**
     * Null until an ad finishes loading, and reset to null on a load failure or once shown; unlock
     * checks it to choose between showing the ad and navigating at once.
     */
    var mInterstitialAd: InterstitialAd? = null
    fun loadAd(){
        if (premiumuser==0) {
            // The default request is used unless termsaccept is 2, in which case the "npa" = "1"
            // extra asks AdMob for non-personalised ads.
            var adRequest = AdRequest.Builder().build()
            if(termsaccept==2) {
                var extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            }

            // Loading is asynchronous; if unlock happens before it completes, the user goes
            // straight to the next screen without an ad.
            InterstitialAd.load(this, getString(R.string.full_ad_unit_id), adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        mInterstitialAd = null;
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                    }
                })
        }
}
    ///////////////////////////DATA RECOVERY///////////////////////////

    fun step1Complete(){
        // Called only when dataRecoveryFlag is 1, after the sync has finished or found nothing on
        // either side, so wiping is offered only once the recovery sync has run.
        step2Button.setEnabled(true)
        step2Button.alpha=1.0F
    }

}

/*
 * Signs the user in to Firebase Auth with a Google account or with email and password, saves the
 * account's details in the "pref" shared preferences, and then runs a one-time two-way sync
 * between the local DatabaseHandler tables, Firebase Realtime Database and Firebase Storage before
 * opening HomeActivity. Every sign-in path ends in updateUI, which either brings back the sign-in
 * buttons or starts the sync. The sync runs in a fixed order: babies, then each baby's diary
 * entries, then image uploads, then image deletes, then finishing. Each step starts the next only
 * from inside a Firebase listener, and all steps share the uid field and the list fields of the
 * class.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ktx.component1
import com.google.firebase.storage.ktx.component2
import com.google.firebase.storage.ktx.component3
import java.io.File

class IntroSignInActivity : AppCompatActivity() {
    /**
     * Set in onCreate; every sign-in, sign-up, verification and reset call goes through it.
     */
    private lateinit var auth:FirebaseAuth
    private lateinit var googleSignInClient:GoogleSignInClient
    /**
     * Set only by updateUI for a signed-in user. Every sync method builds its database and storage
     * paths from it, so no sync method may run before updateUI.
     */
    lateinit var uid:String
    /**
     * The "pref" file: read for the theme in onCreate, and written with the account details, the
     * sync time and the tutorial flag.
     */
    lateinit var prefs:SharedPreferences
    /**
     * One dialog reused for all sync phases; each phase changes its text through progressTextview
     * instead of building a new dialog.
     */
    private lateinit var progressDialog:Dialog
    lateinit var sign_in_button:SignInButton
    lateinit var emailSignin:MaterialButton
    lateinit var later:MaterialButton
    private lateinit var progressBar:ProgressBar
    /**
     * Built anew by each EmailSignIn call; signInWithEmail dismisses it on success, so it must
     * exist before that call.
     */
    private lateinit var signInDialog:Dialog
    /**
     * Built anew by each EmailSignUp call and dismissed by createAccount once the profile update
     * succeeds.
     */
    private lateinit var signUpDialog:Dialog
    /**
     * Shown in place of the sign-in buttons while a sync runs.
     */
    lateinit var loadinglin:LinearLayout
    lateinit var progressTextview:TextView
    lateinit var db:DatabaseHandler
    /**
     * Realtime Database root, used for the baby writes; syncFunction2Sub4 sets it to the root
     * again before each diary write.
     */
    var database: DatabaseReference = Firebase.database.reference
    /**
     * Baby keys, as strings, that must be written to the cloud. The image and baby lists below are
     * filled while the chain runs, and only cloudBabyDiaryList is ever cleared.
     */
    var pendingBabyInfoList= arrayListOf<String>()
    /**
     * Every local baby key, loaded by syncFunction2 after the baby merge and indexed by all the
     * diary steps.
     */
    var allBabyInfoList= arrayListOf<String>()
    /**
     * Diary keys read from the cloud for the baby being synced. It is cleared before moving to the
     * next baby; otherwise one baby's keys would hide another baby's local entries.
     */
    var cloudBabyDiaryList= arrayListOf<String>()
    /**
     * Local media names followed by every cloud image name; used only to find names that are local
     * but not in the cloud.
     */
    var allImagesList= arrayListOf<String>()
    /**
     * Names of the objects directly under diary/<uid> in Storage, gathered page by page.
     */
    var cloudImagesList= arrayListOf<String>()
    /**
     * Snapshot of local media names, taken in syncFunction3 before listing; syncFunction4 deletes
     * cloud images that are missing from it.
     */
    var localImagesList= arrayListOf<String>()
    /**
     * Local image names absent from the cloud, uploaded in order by syncFunction3Sub2.
     */
    var pendingUploadImagesList= arrayListOf<String>()
    /**
     * Cloud image names absent from the local snapshot, deleted in order by syncFunction4Sub1.
     */
    var pendingDeleteImagesList= arrayListOf<String>()
    companion object {
        private const val TAG = "GoogleActivity"
        private const val RC_SIGN_IN = 9001
    }
    /**
     * Wires up views and listeners only; nothing is signed in or synced until a button is pressed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs=getSharedPreferences("pref", Context.MODE_PRIVATE)
        // The theme must be applied before setContentView so that the inflated layout uses it;
        // with no stored value, WhiteTheme is used.
        setTheme(prefs.getInt("theme", R.style.WhiteTheme))
        setContentView(R.layout.activity_intro_sign_in)
        sign_in_button = findViewById(R.id.sign_in_button)
        emailSignin=findViewById(R.id.emailSignin)
        progressBar=findViewById(R.id.progressBar)
        loadinglin=findViewById(R.id.loadinglin)
        later=findViewById(R.id.later)
        // Built once here but shown only by the sync steps.
        progressDialog=Dialog(this)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.dialogbox_progress)
        progressTextview=progressDialog.findViewById(R.id.progressTextview)
        // Skips sign-in and opens IntroAddBabyActivity without finishing this activity, so Back
        // returns here.
        later.setOnClickListener {
            val intent=Intent(this, IntroAddBabyActivity::class.java)
            startActivity(intent)
        }
        db= DatabaseHandler(this)
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id_firebase))
            .requestEmail()
            .build()
        // The ID token requested in the options is what firebaseAuthWithGoogle turns into a
        // Firebase credential; without requestIdToken the account's idToken would be null.
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        // Initialize Firebase Auth
        auth = Firebase.auth
        sign_in_button.setOnClickListener {
            signIn()
        }
        emailSignin.setOnClickListener {
            EmailSignIn()
        }
    }//onCreate over
    /**
     * Opens the Google account picker through resultLauncher; the result arrives in the launcher's
     * callback, not here.
     */
    private fun signIn(){
        val signInIntent = googleSignInClient.signInIntent
        resultLauncher.launch(signInIntent)
    }
    /**
     * Registered as a property initializer, so registration happens while the activity is being
     * constructed, before it starts, as the Activity Result API requires.
     */
    var resultLauncher: ActivityResultLauncher<Intent> =registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
        // Any result other than RESULT_OK, such as a closed picker, does nothing, and the buttons
        // stay as they were.
        if(it.resultCode==Activity.RESULT_OK) {
            val task: Task<GoogleSignInAccount> =
                GoogleSignIn.getSignedInAccountFromIntent(it.data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)!!
                val idToken = account.idToken!!
                firebaseAuthWithGoogle(idToken)
            } catch (e: ApiException) {
                // Google Sign In failed, update UI appropriately
                updateUI(null)
            }
        }
    }
    /**
     * Turns the Google ID token into a Firebase credential and signs in with it; updateUI then
     * decides between the sync and the sign-in buttons.
     */
    private fun firebaseAuthWithGoogle(idToken: String) {
        progressBar.visibility=View.VISIBLE
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    val user = auth.currentUser
                    updateUI(user)
                } else {
                    // If sign in fails, display a message to the user.
                    updateUI(null)
                }
                progressBar.visibility=View.GONE
            }
    }
    /**
     * Each call builds a new dialog and checks the input locally before calling Firebase: both
     * fields filled, an email containing "@" and ".", and a password of at least 8 characters.
     * Each failed check shows one toast and stops there.
     */
    private fun EmailSignIn(){
        signInDialog = Dialog(this)
        signInDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        signInDialog.setContentView(R.layout.dialogbox_signin)
        signInDialog.show()
        val useremail = signInDialog.findViewById<EditText>(R.id.usersigninemail)
        val userpass= signInDialog.findViewById<EditText>(R.id.usersigninpass)
        val signin= signInDialog.findViewById<Button>(R.id.sign_in_button)
        val forgotpass= signInDialog.findViewById<TextView>(R.id.forgotPassword)
        val dontHaveAccount= signInDialog.findViewById<TextView>(R.id.dontHaveAccount)
        signin.setOnClickListener {
            val email:String=useremail.text.toString()
            val userpassword:String=userpass.text.toString()
            if(email.isNotEmpty() && userpassword.isNotEmpty()) {
                if (email.contains("@") && email.contains(".")) {
                    // Example: a 7-character password is rejected here without any network call.
                    if(userpassword.length<8){
                        Toast.makeText(this, getString(R.string.wrong_password), Toast.LENGTH_SHORT).show()
                    }else {
                        progressBar.visibility = View.VISIBLE
                        signInWithEmail(email,userpassword)
                    }
                } else {
                    Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, getString(R.string.enter_email_password), Toast.LENGTH_SHORT).show()
            }
        }
        // Switching to sign-up closes this dialog first, because EmailSignUp opens its own.
        dontHaveAccount.setOnClickListener {
            signInDialog.dismiss()
            EmailSignUp()
        }
        // Password reset reads the email field of this same dialog, so the email must be typed
        // there first. The same "@" and "." check applies, and the password field is ignored.
        forgotpass.setOnClickListener {
            val email=useremail.text.toString()
            if(email.isEmpty()){
                Toast.makeText(this,getString(R.string.enter_email), Toast.LENGTH_SHORT).show()
            }else{
                if(email.contains("@") && email.contains(".")) {
                    signInDialog.dismiss()
                    progressBar.visibility=View.VISIBLE
                    sendPasswordReset(email)
                }else{
                    Toast.makeText(this,getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * On success the dialog closes and updateUI starts the sync. On failure the dialog stays open
     * so the user can correct the input.
     */
    private fun signInWithEmail(email: String, password: String) {
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    signInDialog.dismiss()
                    val user = auth.currentUser
                    updateUI(user)
                } else {
                    progressBar.visibility = View.GONE
                    try {
                        // Rethrowing the task's exception lets the catch clauses choose a message
                        // by exception type. The general Exception clause must stay last, or it
                        // would catch every case.
                        throw task.exception!!
                    } catch (e: FirebaseAuthInvalidCredentialsException) {
                        Toast.makeText(
                            this,
                            getString(R.string.incorrect_password),
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: FirebaseAuthInvalidUserException) {
                        Toast.makeText(this, getString(R.string.account_not_found), Toast.LENGTH_SHORT)
                            .show()
                    } catch (e: Exception) {
                        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
    }
    /**
     * Uses the same checks as sign-in, plus a non-empty name and two passwords that must both have
     * at least 8 characters and be equal. Example: "abcdefgh" and "abcdefgi" pass the length check
     * but fail the match, so passwords_not_match is shown.
     */
    private fun EmailSignUp(){
        signUpDialog = Dialog(this)
        signUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        signUpDialog.setContentView(R.layout.dialogbox_signup)
        signUpDialog.show()
        val username= signUpDialog.findViewById<EditText>(R.id.username)
        val useremail = signUpDialog.findViewById<EditText>(R.id.useremail)
        val userpass1= signUpDialog.findViewById<EditText>(R.id.userpass1)
        val userpass2= signUpDialog.findViewById<EditText>(R.id.userpass2)
        val signup= signUpDialog.findViewById<Button>(R.id.sign_up_button)
        signup.setOnClickListener {
            val Username:String=username.text.toString()
            val email:String=useremail.text.toString()
            val userpassword1:String=userpass1.text.toString()
            val userpassword2:String=userpass2.text.toString()
            if(Username.isNotEmpty() && email.isNotEmpty() && userpassword1.isNotEmpty() && userpassword2.isNotEmpty()) {
                if (email.contains("@") && email.contains(".")) {
                    if(userpassword1.length<8||userpassword2.length<8){
                        Toast.makeText(this, getString(R.string.weak_password), Toast.LENGTH_SHORT)
                            .show()
                    }else{
                        if(userpassword1==userpassword2){
                            progressBar.visibility=View.VISIBLE
                            createAccount(email,userpassword1,Username)
                        }else{
                            Toast.makeText(this, getString(R.string.passwords_not_match), Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT)
                        .show()
                }
            }else{
                Toast.makeText(this, getString(R.string.fill_the_fields), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }
    /**
     * A successful creation leaves the new user signed in, so auth.currentUser is already set when
     * the listener runs; the profile then gets the typed name and a default photo URI.
     */
    private fun createAccount(email: String, password: String,username: String) {
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val user=auth.currentUser!!
                    val profileUpdates = UserProfileChangeRequest.Builder()
                        .setDisplayName(username)
                        .setPhotoUri(Uri.parse("https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/default.webp?alt=media&token=YOUR_DOWNLOAD_TOKEN")).build()
                    // The profile is updated before updateUI so the display name and photo saved
                    // to prefs are the new ones. If this update fails, the dialog stays open with a
                    // message and no sync starts; the account exists, so signing in still works.
                    user.updateProfile(profileUpdates).addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            signUpDialog.dismiss()
                            // The verification mail is sent but not awaited: updateUI starts the
                            // sync at once, so an unverified address does not block entry.
                            sendEmailVerification()
                            updateUI(user)
                            Toast.makeText(
                                this,
                                getString(R.string.welcome) + " " + user.displayName,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        } else {
                            progressBar.visibility = View.GONE
                            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Uses the same rethrow pattern as signInWithEmail; an email that is already
                    // in use maps to already_registered.
                    try {
                        throw task.exception!!
                    } catch (e: FirebaseAuthUserCollisionException) {
                        Toast.makeText(this, getString(R.string.already_registered), Toast.LENGTH_SHORT)
                            .show()
                    } catch (e: Exception) {
                        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                            .show()
                    }
                    progressBar.visibility = View.GONE
                    // The sign-up dialog stays open, and updateUI(null) brings back the sign-in
                    // buttons behind it.
                    updateUI(null)
                }
            }
    }
    /**
     * Only reports that the mail was sent, in a dialog that names the address; it neither waits
     * for nor checks verification.
     */
    private fun sendEmailVerification() {
        progressBar.visibility=View.VISIBLE
        val user=auth.currentUser!!
        user.sendEmailVerification()
            .addOnCompleteListener { task ->
                if(task.isSuccessful) {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(getString(R.string.verification_mail_to)+" "+user.email+"\n\n"+getString(R.string.click_to_verify))
                    builder.setPositiveButton(getString(R.string.okay)) { _, _ ->
                    }
                    builder.show()
                }else{
                    progressBar.visibility=View.GONE
                    Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            }
    }
    /**
     * Called after the sign-in dialog is dismissed; the result is reported only by a toast, and
     * the progress bar is hidden either way.
     */
    fun sendPasswordReset(useremail:String) {
        auth.sendPasswordResetEmail(useremail)
            .addOnCompleteListener { task ->
                if(task.isSuccessful){
                    Toast.makeText(this,getString(R.string.password_reset_mail_sent), Toast.LENGTH_LONG).show()
                }else{
                    Toast.makeText(this,getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                }
                progressBar.visibility=View.GONE
            }
    }
    /**
     * The single point where every sign-in path meets: a non-null user has its details saved and
     * the sync started, while null brings back the sign-in buttons.
     */
    private fun updateUI(user:FirebaseUser?){
        if(user!=null){
            uid=user.uid
            val editor=prefs.edit()
            editor.putString("email",user.email)
            editor.putString("uid",user.uid)
            // photoUrl is nullable, and toString on a null value gives the text "null", which is
            // what gets stored when the account has no photo.
            editor.putString("photourl",user.photoUrl.toString())
            editor.putString("displayname",user.displayName)
            // commit writes synchronously, so the values are on disk before the sync starts and
            // before any later activity reads them.
            editor.commit()
            progressBar.visibility=View.VISIBLE
            sign_in_button.visibility=View.INVISIBLE
            emailSignin.visibility=View.INVISIBLE
            later.visibility=View.INVISIBLE
            loadinglin.visibility=View.VISIBLE
            // The buttons are hidden first; invisible views take no clicks, so no second sign-in
            // can start another chain over the same lists.
            syncFunction1()
        }else{
            progressBar.visibility=View.GONE
            sign_in_button.visibility=View.VISIBLE
            emailSignin.visibility=View.VISIBLE
            later.visibility=View.VISIBLE
            loadinglin.visibility=View.INVISIBLE
        }
    }
    /**
     * Reads the whole uid node once; each child key is a baby key and must parse as a Long, since
     * toLong is called on it. There are three cases: cloud babies with an empty local table are
     * copied down; cloud and local babies are merged; an empty cloud either uploads the local
     * babies or sends the user to add one.
     */
    fun syncFunction1(){
        //Comparing Babies
        val database=FirebaseDatabase.getInstance()
        val databse=database.getReference(uid+"/")
        databse.addListenerForSingleValueEvent(object :ValueEventListener{
            override fun onDataChange(dataSnapshot:DataSnapshot) {
                if(dataSnapshot.childrenCount>0) {
                    if(db.countBabyTable()==0){
                        for(i in dataSnapshot.children){
                            val babyrecord = i.getValue(FirebaseDataItemBabyInfo::class.java)
                            db.addBabyInfoFromCloud(i.key!!.toLong(), "${babyrecord?.babyName}", babyrecord!!.babyDob)
                            val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                            // The loop overwrites babyMilli for each child, so the key of the last
                            // child read is the one kept; for example, keys 100 then 200 leave
                            // 200.
                            editor.putLong("babyMilli", i.key!!.toLong())
                            editor.commit()
                        }
                        // Nothing local exists to upload in this case, so the step goes straight
                        // to the diary sync.
                        syncFunction2()
                    }else {
                        //baby table is not empty
                        val cloudMilliList=arrayListOf<String>()
                        for (i in dataSnapshot.children) {
                            cloudMilliList.add(i.key.toString())
                            val babyrecord = i.getValue(FirebaseDataItemBabyInfo::class.java)
                            // A result of 0 is treated as "not stored locally": only missing cloud
                            // babies are inserted, and existing local rows are left unchanged.
                            if(db.isBabyMilliPresentInInfo(i.key!!.toLong())==0) {
                                db.addBabyInfoFromCloud(i.key!!.toLong(), "${babyrecord?.babyName}", babyrecord!!.babyDob)
                            }
                        }
                        //cloud table is extracted by now
                        val localBabyInfo=db.getAllBabyInfos()
                        //local table is extracted by now
                        for(i in localBabyInfo.indices) {
                            if (!cloudMilliList.contains(localBabyInfo[i])) {
                                pendingBabyInfoList.add(localBabyInfo[i])
                            }
                        }
                        // Babies marked sync-pending are added too, skipping keys already queued,
                        // so a pending baby whose key is already in the cloud is still rewritten,
                        // and no baby is queued twice.
                        val tablePendingBabyArray=db.getSyncPendingBabyInfoMillis()
                        for(i in tablePendingBabyArray.indices){
                            if(!pendingBabyInfoList.contains(tablePendingBabyArray[i])){
                                pendingBabyInfoList.add(tablePendingBabyArray[i])
                            }
                        }
                        if(pendingBabyInfoList.isEmpty()) {
                            syncFunction2()
                        }else{
                            syncFunction1Sub(0)
                        }
                    }
                }else{//if there is no baby in the cloud
                    if(db.countBabyTable()==0){
                        //if there is no baby in cloud and local
                        val intent= Intent(this@IntroSignInActivity, IntroAddBabyActivity::class.java)
                        // With no babies anywhere, the sync ends here: the task is cleared and the
                        // user is sent to add a baby.
                        finishAffinity()
                        startActivity(intent)
                    }else{
                        //if there is no baby in the cloud but there is baby in local table
                        pendingBabyInfoList=db.getAllBabyInfos()
                        syncFunction1Sub(0)
                    }
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@IntroSignInActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                // A failed read ends the sync and brings the sign-in buttons back: going on would
                // delete the cloud images of babies that were never read.
                updateUI(null)
            }
        })
    }//function1 over
    /**
     * Uploads one baby per call and calls itself with index+1 from the write's listener, so writes
     * run one at a time in list order. A failed write still advances, but only a successful one
     * calls BabyInfoSyncStatusDone. When index reaches the list size, syncFunction2 starts.
     */
    fun syncFunction1Sub(index:Int){
        if(index<pendingBabyInfoList.size){
            val singleBaby=db.getSingleSyncPendingBabyInfo(pendingBabyInfoList[index].toLong())
            val babyInfo=DataItemBabyInfo("${singleBaby.babyName}",singleBaby.babyDob)
            // Each baby is stored at uid/<babyMilli> as a DataItemBabyInfo holding its name and
            // date of birth.
            database.child(uid).child("${singleBaby.babyMilli}").setValue(babyInfo)
                .addOnSuccessListener {
                    db.BabyInfoSyncStatusDone(singleBaby.babyMilli)
                    syncFunction1Sub(index+1)
                }.addOnFailureListener {
                    syncFunction1Sub(index+1)
                }
        }else{
            syncFunction2()
        }
    }
    /**
     * Reloads all local babies, which now include those copied from the cloud, and walks them one
     * by one through the diary steps. With no babies at all, the task is cleared and
     * IntroAddBabyActivity opens.
     */
    fun syncFunction2(){
        progressDialog.show()
        progressTextview.text=getString(R.string.sync_diary)
        allBabyInfoList=db.getAllBabyInfos()
        if(allBabyInfoList.isNotEmpty()) {
            syncFunction2Sub(0,"")
        }else{
            //no baby found
            progressDialog.dismiss()
            progressBar.visibility=View.GONE
            val intent= Intent(this@IntroSignInActivity, IntroAddBabyActivity::class.java)
            finishAffinity()
            startActivity(intent)
        }
    }
    /**
     * Loop head for the babies: an index past the end hands over to the image sync.
     */
    fun syncFunction2Sub(index:Int, next:String) {
        if (index<allBabyInfoList.size) {
            syncFunction2Sub2(index,next)//comparing diary
        }else{
            syncFunction3()
        }
    }
    /**
     * Reads the baby's diary two entries at a time in key order, each page starting after the last
     * key of the page before. Example: keys 100, 200, 300 give [100,200] with lastkey 200, then
     * [300], then an empty page, which moves on to syncFunction2Sub3.
     */
    fun syncFunction2Sub2(index:Int,next:String) {
        val database=FirebaseDatabase.getInstance()
        val q: Query
        if(next==""){
            q= database.reference.child(uid+"/"+ allBabyInfoList[index]+"/diary/").orderByKey().limitToFirst(2)
        }else{
            q= database.reference.child(uid+"/"+ allBabyInfoList[index]+"/diary/").orderByKey().startAfter(next).limitToFirst(2)
        }
        q.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if(dataSnapshot.childrenCount>0) {
                    var lastkey=""
                    for (i in dataSnapshot.children) {
                        val diaryContent = i.getValue(FirebaseDataItemBabyDiaryContent::class.java)
                        cloudBabyDiaryList.add(i.key.toString())
                        // Cloud entries not yet stored locally are inserted, with a 0 result
                        // meaning absent; every key is recorded in cloudBabyDiaryList either way.
                        if(db.getJournalPresentId(allBabyInfoList[index].toLong(),i.key!!.toLong())==0) {
                            db.addBabyDiaryFromCloud(allBabyInfoList[index].toLong(),i.key!!.toLong(),diaryContent!!.textContent.toString(),diaryContent.mediaContent.toString())
                        }
                        lastkey=i.key.toString()
                    }
                    syncFunction2Sub2(index,lastkey)
                }else{
                    syncFunction2Sub3(index)
                }
            }
            // Nothing further is started on cancellation; the sign-in buttons come back.
            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@IntroSignInActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
                updateUI(null)
            }
        })
    }
    /**
     * Chooses which of the baby's local entries to upload, once all of that baby's cloud keys are
     * known.
     */
    fun syncFunction2Sub3(index:Int){
        // With no cloud diary, every local entry is uploaded; a baby with no local entries is
        // skipped.
        if(cloudBabyDiaryList.isEmpty()) {//no data in cloud
            val localDiaryArray=db.getAllBabyDiary(allBabyInfoList[index].toLong())
            if (localDiaryArray.isEmpty()) {//if no data added for a baby
                syncFunction2Sub(index+1,"")
            }else{
                syncFunction2Sub4(index,localDiaryArray,0)
            }
        }else{//if cloud not empty
            // Local entries whose key is not in the cloud are chosen first, then sync-pending
            // entries not already picked. Example: cloud {100,200}, local {100,200,300} and
            // pending {200} upload 300 and then 200.
            val diaryList=arrayListOf<DataItemBabyDiary>()
            val localdiarymillilist= arrayListOf<String>()
            val allEntries=db.getAllBabyDiary(allBabyInfoList[index].toLong())
            for(i in allEntries.indices){
                if(!cloudBabyDiaryList.contains(allEntries[i].contentTimeMilli.toString())){
                    diaryList.add(allEntries[i])
                    localdiarymillilist.add(allEntries[i].contentTimeMilli.toString())
                }
            }
            val dataList= db.getSyncPendingBabyDiarysOfBaby(allBabyInfoList[index].toLong())
            for(i in dataList.indices){
                if(!localdiarymillilist.contains(dataList[i].contentTimeMilli.toString())){
                    diaryList.add(dataList[i])
                }
            }
            if(diaryList.isEmpty()){
                cloudBabyDiaryList.clear()
                syncFunction2Sub(index+1,"")
            }else{
                syncFunction2Sub4(index,diaryList,0)
            }
        }
    }
    /**
     * Writes one entry per call to uid/<baby>/diary/<contentTimeMilli> and advances from the
     * write's listener on success or failure; only a success calls BabyDiarySyncStatusDone. At the
     * end it clears cloudBabyDiaryList and starts the next baby from the first page.
     */
    fun syncFunction2Sub4(index:Int, pendingBabyDiaryList:ArrayList<DataItemBabyDiary>, entryIndex:Int){
        if(entryIndex<pendingBabyDiaryList.size){
            val diaryContent=DataItemBabyDiaryContent("${pendingBabyDiaryList[entryIndex].textContent}","${pendingBabyDiaryList[entryIndex].mediaContent}")
            database=Firebase.database.reference
            database.child(uid).child("${allBabyInfoList[index]}").child("diary").child("${pendingBabyDiaryList[entryIndex].contentTimeMilli}").setValue(diaryContent)
                .addOnSuccessListener {
                    db.BabyDiarySyncStatusDone(allBabyInfoList[index].toLong(),pendingBabyDiaryList[entryIndex].contentTimeMilli)
                    syncFunction2Sub4(index,pendingBabyDiaryList,entryIndex+1)
                }.addOnFailureListener {
                    syncFunction2Sub4(index,pendingBabyDiaryList,entryIndex+1)
                }
        }else {
            cloudBabyDiaryList.clear()
            syncFunction2Sub(index+1,"")
        }
    }
    /**
     * Loads the local media names twice: localImagesList keeps the local view for the delete step,
     * while allImagesList grows with the cloud names during listing.
     */
    fun syncFunction3(){
        progressDialog.show()
        progressTextview.text=getString(R.string.sync_images)
        localImagesList= db.getAllMediaContent()
        allImagesList=db.getAllMediaContent()
        listAllPaginated(null)
    }
    /**
     * Lists Storage under diary/<uid> in pages of 100, recursing with nextPageToken until none
     * comes back. Only direct items are collected, and prefixes are ignored. A failure closes the
     * dialog, and no later sync step runs.
     */
    fun listAllPaginated(pageToken: String?) {
        // Create a reference under which you want to list
        val listRef = FirebaseStorage.getInstance().reference.child("diary/" + uid)
        // Fetch the next page of results, using the pageToken if we have one
        val task = if (pageToken != null) listRef.list(100, pageToken)
        else listRef.list(100)
        // Add callbacks for completion
        task.addOnSuccessListener { (items, prefixes, nextPageToken) ->
            // Process page of results
            items.forEach { item -> cloudImagesList.add("${item.name}"); allImagesList.add("${item.name}") }
            // Recurse onto next page
            if (nextPageToken != null) {//not null
                listAllPaginated(nextPageToken)//iterate and get image names from cloud
            } else {
                //No more pages
                syncFunction3Sub1()
            }
        }.addOnFailureListener {
            // Uh-oh, an error occurred!
            Toast.makeText(this@IntroSignInActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            progressDialog.dismiss()
            progressBar.visibility=View.GONE
        }
    }
    /**
     * Any name in allImagesList that is not in cloudImagesList came from the local list, so the
     * result is the local images missing from the cloud. Example: local [a,b] and cloud [b,c] make
     * [a,b,b,c], and only a is pending.
     */
    fun syncFunction3Sub1(){
        for(i in allImagesList.indices){
            if(!cloudImagesList.contains(allImagesList[i])){
                pendingUploadImagesList.add(allImagesList[i])
            }
        }
        if (pendingUploadImagesList.isNotEmpty()) {
            syncFunction3Sub2(0)
        }else{
            syncFunction4()
        }
    }
    /**
     * Uploads one pending image per call from cacheDir/images/<name> to diary/<uid>/<name> and
     * advances from the listener on success or failure. The dialog shows how many are left: 5
     * pending at index 2 shows 3 remaining.
     */
    fun syncFunction3Sub2(index:Int){
        if (index<pendingUploadImagesList.size) {
            val remainingdata=pendingUploadImagesList.size-index
            progressDialog.show()
            progressTextview.text=getString(R.string.sync_images)+"\n"+"$remainingdata"+" "+getString(R.string.remaining)
            val storageReference = FirebaseStorage.getInstance().reference
            val f= File(application.cacheDir, "images/"+pendingUploadImagesList[index])
            // A missing or zero-length file cannot be uploaded; its image cache record is dropped
            // anyway, and the name is skipped.
            if(f.exists() && f.length()!=0L) {
                val childStorageReference = storageReference.child("diary/" + uid + "/" + pendingUploadImagesList[index])
                val uploadTask = childStorageReference.putFile(Uri.fromFile(f))
                // Listen for state changes, errors, and completion of the upload.
                uploadTask.addOnSuccessListener { // Handle successful uploads on complete
                    // After a successful upload, the name's image cache record is removed if it is
                    // present; a failed upload leaves the record.
                    if(db.isImageCachePresent("${pendingUploadImagesList[index]}")!=0){
                        db.deleteImageCache("${pendingUploadImagesList[index]}")
                    }
                    syncFunction3Sub2(index+1)
                }.addOnFailureListener {
                    syncFunction3Sub2(index+1)
                }
            }else{//files were missing in app
                if(db.isImageCachePresent("${pendingUploadImagesList[index]}")!=0){
                    db.deleteImageCache("${pendingUploadImagesList[index]}")
                }
                syncFunction3Sub2(index+1)
            }
        } else {
            progressDialog.show()
            progressTextview.text=getString(R.string.sync_finishing)
            syncFunction4()
        }
    }
    /**
     * Cloud images whose names are not in the local snapshot are queued for deletion; with local
     * [a,b] and cloud [b,c], c is deleted. So an image that exists only in the cloud is removed,
     * not downloaded.
     */
    fun syncFunction4(){//comparing deletes
        for(i in cloudImagesList.indices){
            if(!localImagesList.contains(cloudImagesList[i])){
                pendingDeleteImagesList.add(cloudImagesList[i])
            }
        }
        if(pendingDeleteImagesList.isNotEmpty()){
            syncFunction4Sub1(0)
        }else{
            syncFunction5()
        }
    }
    /**
     * Deletes one image per call and advances on success or failure; only a successful delete
     * clears that name's delete-cache record. syncFunction5 runs after the last one.
     */
    fun syncFunction4Sub1(index:Int){
        if(index<pendingDeleteImagesList.size) {
            val storageReference = FirebaseStorage.getInstance().reference
            val imageref = storageReference.child("diary/" + uid + "/" + pendingDeleteImagesList[index])
            imageref.delete()
                .addOnSuccessListener {
                    if(db.isImageDeleteCachePresent("${pendingDeleteImagesList[index]}")!=0){
                        db.deleteImageDeleteCache("${pendingDeleteImagesList[index]}")
                    }
                    syncFunction4Sub1(index + 1)
                }.addOnFailureListener {
                    syncFunction4Sub1(index + 1)
                }
        }else{
            syncFunction5()
        }
    }
    /**
     * Closes the progress UI, stores the finish time under "synctime", clears the task and opens
     * HomeActivity.
     */
    fun syncFunction5(){
        progressDialog.dismiss()
        progressBar.visibility=View.GONE
        val currentTimeMilli = System.currentTimeMillis()
        val editor = prefs.edit()
        editor.putLong("synctime", currentTimeMilli)
        editor.commit()
        Toast.makeText(this, getString(R.string.sync_complete), Toast.LENGTH_SHORT).show()
        val i = Intent(this, HomeActivity::class.java)
        finishAffinity()
        startActivity(i)
        // This editor opens the same "pref" file as prefs. The commit still runs, because
        // finishAffinity only schedules the finish and does not stop this method.
        val editor2 = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        editor2.putInt("introtutorial",1)
        editor2.commit()
    }
}//IntroSignInActivity over

/*
 * Runs the account screen, covering Google and email/password sign-in, sign-up, email
 * verification, password reset, sign-out, account deletion, and a two-way sync between the local
 * DatabaseHandler tables, Firebase Realtime Database and Firebase Storage. Every sign-in path ends
 * in updateUI, which saves the user to the "pref" SharedPreferences, switches between lin1 (signed
 * out) and lin2 (signed in), and starts a sync while no synctime is stored. The sync is a chain of
 * asynchronous callbacks, each calling the next stage. On its full path it runs syncFunction1
 * (baby info), then the syncFunction2 family (diary entries per baby), syncFunction3 (image
 * uploads), syncFunction4 (image deletions), syncFunction6 (profile pictures) and finally
 * syncFunction5. The stages share uid, progressDialog and the list fields, and a failed read stops
 * the chain by dismissing the dialog. Account deletion runs accountDeleteFunction, then
 * reAuthenticate, deleteData, deleteFilesInPath and finally deleteUser.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Tasks
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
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
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class AccountActivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar
    /**
     * Loaded from prefs in onCreate, replaced by updateUI and reset by signOut and deleteUser. It
     * is the top-level key in Realtime Database and the folder name under "diary/" in Storage, so
     * every sync and delete step depends on it matching the signed-in user.
     */
    lateinit var uid: String
    lateinit var verifyemaillin: LinearLayout
    lateinit var sync: MaterialButton
    lateinit var cloudtxt2: TextView
    lateinit var verifyEmailButton: MaterialButton
    lateinit var emailSignin: MaterialButton
    lateinit var deleteAccount: TextView
    lateinit var sign_out_button: MaterialButton
    lateinit var sign_in_button: SignInButton
    lateinit var lin1: LinearLayout
    lateinit var lin2: LinearLayout
    lateinit var profileimage: ImageView
    lateinit var profilename: TextView
    lateinit var profilemailid: TextView
    lateinit var fDatabase: DatabaseReference
    lateinit var fStorage: StorageReference
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var db: DatabaseHandler
    lateinit var prefs: SharedPreferences
    lateinit var progressBar: ProgressBar
    /**
     * Used as the root reference by syncFunction1Sub. syncFunction2Sub4 reassigns it to the root
     * again before each diary write.
     */
    var database = Firebase.database.reference
    private lateinit var progressDialog: Dialog
    private lateinit var signInDialog: Dialog
    private lateinit var signUpDialog: Dialog
    lateinit var fab: FloatingActionButton

    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var auth: FirebaseAuth
    /**
     * Baby ids, as the string form of their long keys, that syncFunction1Sub uploads one index at
     * a time.
     */
    var pendingBabyInfoList = arrayListOf<String>()
    var babyMilli: Long = 0
    /**
     * Refilled from db.getAllBabyInfos in syncFunction2. The index into this list drives the
     * per-baby diary recursion, and syncFunction6 scans it for profile-picture flags.
     */
    var allBabyInfoList = arrayListOf<String>()
    lateinit var progressTextview: TextView
    /**
     * Cloud diary keys read for the baby currently being processed. It is cleared once that baby's
     * uploads finish, so each baby is compared only against its own cloud entries.
     */
    var cloudBabyDiaryList = arrayListOf<String>()
    /**
     * Starts as the local media names and then receives every cloud name as well.
     * syncFunction3Sub1 keeps only the names absent from cloudImagesList, so the cloud names it
     * carries never become uploads.
     */
    var allImagesList = arrayListOf<String>()
    /**
     * Baby ids whose pref entry under the id holds 1L, each marking a profile picture that
     * syncFunction6Sub1 uploads.
     */
    var pendingProfileUploadList = arrayListOf<String>()

    /**
     * Names of the top-level files under "diary/<uid>" in Storage, filled page by page in
     * listAllPaginated.
     */
    var cloudImagesList = arrayListOf<String>()
    /**
     * Local media names taken before any upload. syncFunction4 deletes the cloud files that are
     * missing from this list.
     */
    var localImagesList = arrayListOf<String>()
    var pendingUploadImagesList = arrayListOf<String>()
    var pendingDeleteImagesList = arrayListOf<String>()

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which registerForActivityResult requires. Results other than RESULT_OK are ignored, which
     * leaves the screen unchanged when the user backs out of the Google picker.
     */
    var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                try {
                    val account = task.getResult(ApiException::class.java)
                    // The ID token is present because the options built in onCreate call
                    // requestIdToken; firebaseAuthWithGoogle turns it into a Firebase credential.
                    val idToken = account.idToken!!
                    firebaseAuthWithGoogle(idToken)
                } catch (e: ApiException) {
                    // Google Sign In failed
                    updateUI(null)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every setting this screen reads or writes lives in the private "pref" file, including
        // uid, synctime, termsaccept and the per-baby profile flags.
        prefs = getSharedPreferences("pref", MODE_PRIVATE)
        val theme = prefs.getInt("theme", R.style.WhiteTheme)
        babyMilli = prefs.getLong("babyMilli", 0)
        uid = prefs.getString("uid", "").toString()
        val premiumuser = prefs.getInt("premiumuser", 0)

        // Applied before setContentView, because a theme set after the views are inflated does not
        // restyle them.
        setTheme(theme)
        setContentView(R.layout.activity_account)

        db = DatabaseHandler(this)
        bottomNavigationView = findViewById(R.id.nav_view)
        toolbar = findViewById(R.id.toolbar)
        lin1 = findViewById(R.id.lin1)
        lin2 = findViewById(R.id.lin2)
        sign_in_button = findViewById(R.id.sign_in_button)
        emailSignin = findViewById(R.id.emailSignin)
        progressBar = findViewById(R.id.progressBar)
        profileimage = findViewById(R.id.profileimage)
        profilename = findViewById(R.id.profilename)
        profilemailid = findViewById(R.id.profilemailid)
        sync = findViewById(R.id.sync)
        cloudtxt2 = findViewById(R.id.cloudtxt2)
        verifyemaillin = findViewById(R.id.verifyemaillin)
        verifyEmailButton = findViewById(R.id.verifyEmailButton)
        sign_out_button = findViewById(R.id.sign_out_button)
        deleteAccount = findViewById(R.id.deleteAccount)
        fab = findViewById(R.id.fab)
        // One progress dialog is built here and reused by every sync stage. Each stage changes
        // only progressTextview's text and calls show or dismiss inside try blocks guarded by
        // isFinishing.
        progressDialog = Dialog(this)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.dialogbox_progress)
        progressTextview = progressDialog.findViewById(R.id.progressTextview)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.account))

        fDatabase = Firebase.database.reference
        fStorage = FirebaseStorage.getInstance().reference

        // Set before the listener below is attached, so the initial selection does not trigger
        // navigation.
        bottomNavigationView.selectedItemId = R.id.account
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.account -> {
                }
                R.id.home -> {
                    // REORDER_TO_FRONT reuses a HomeActivity already in the task, and
                    // finishAffinity then closes this activity and the rest of the task below it.
                    val i = Intent(this, HomeActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(i)
                    finishAffinity()
                }
                R.id.photos -> {
                    startActivity(Intent(this, PhotoMemoriesActivity::class.java))
                }
            }
            // Returning true lets the tapped item show as selected.
            true
        }

        // requestIdToken with the web client id is what makes account.idToken available to
        // resultLauncher and to the Google branch of reAuthenticate.
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(
                getString(R.string.default_web_client_id_firebase)
            ).requestEmail()
                .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)

        auth = Firebase.auth

        sign_in_button.setOnClickListener {
            signIn()
        }

        emailSignin.setOnClickListener {
            EmailSignIn()
        }

        verifyEmailButton.setOnClickListener {
            sendEmailVerification()
        }

        // A manual sync runs the same chain that updateUI starts automatically, beginning at the
        // baby-info stage.
        sync.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            try {
                if (!isFinishing) {
                    progressDialog.show()
                }
            } catch (_: Exception) {
            }
            progressTextview.text = getString(R.string.sync_baby_detail)
            syncFunction1()
        }

        sign_out_button.setOnClickListener {
            signOut()
        }

        deleteAccount.setOnClickListener {
            accountDeleteFunction()
        }

        fab.setOnClickListener {
            startActivity(Intent(this, CreateMemoryActivity::class.java))
        }

        // The container stays hidden until an ad actually loads, so premium users and failed loads
        // leave no empty space.
        var adContainer = findViewById<FrameLayout>(R.id.ad_frame)
        adContainer.visibility = View.GONE
        if (premiumuser == 0) {
            var adLoader: AdLoader = AdLoader.Builder(
                this, getString(R.string.native_ad_unit_content)
            ).forNativeAd { nativeAd ->
                adContainer.visibility = View.VISIBLE
                val cardview =
                    layoutInflater.inflate(R.layout.nativead_bottom_banner, null) as MaterialCardView
                populateNativeAdView(nativeAd, cardview)
                adContainer.removeAllViews()
                adContainer.addView(cardview)
            }.build()
            // When termsaccept is stored as 2, the request carries the "npa" = "1" extra, which
            // asks AdMob for non-personalized ads.
            if (prefs.getInt("termsaccept", 0) == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adLoader.loadAd(
                    AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
                )
            } else {
                adLoader.loadAd(AdRequest.Builder().build())
            }
        }


    }

    /**
     * The result of this launch comes back through resultLauncher and then reaches
     * firebaseAuthWithGoogle.
     */
    private fun signIn() {
        val signInIntent = googleSignInClient.signInIntent
        resultLauncher.launch(signInIntent)
    }

    /**
     * The Firebase session ends immediately. The stored account keys are cleared and the UI
     * switches to lin1 only after the Google client's sign-out completes, whether or not that
     * sign-out succeeded.
     */
    private fun signOut() {
        auth.signOut()
        uid = ""
        googleSignInClient.signOut().addOnCompleteListener(this) { task ->
            val prefsEditor = prefs.edit()
            prefsEditor.putString("email", "")
            prefsEditor.putString("uid", "")
            prefsEditor.putString("photourl", "")
            prefsEditor.putString("displayname", "")
            // commit writes synchronously, so updateUI and any later read of prefs see the cleared
            // values.
            prefsEditor.commit()
            updateUI(null)
        }
    }

    /**
     * Shows a confirm dialog, then checks how recent the last sign-in was before any data is
     * touched.
     */
    fun accountDeleteFunction() {
        var deleteDialog = Dialog(this)
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        deleteDialog.setContentView(R.layout.dialogbox_delete)
        deleteDialog.show()
        val deletebtn = deleteDialog.findViewById<TextView>(R.id.deletebtn)
        val cancelbtn = deleteDialog.findViewById<TextView>(R.id.cancelbtn)
        cancelbtn.setOnClickListener {
            deleteDialog.dismiss()
        }
        deletebtn.setOnClickListener {
            deleteDialog.dismiss()
            progressBar.visibility = View.VISIBLE
            val user = FirebaseAuth.getInstance().currentUser
            val now = System.currentTimeMillis()
            val lastSignInTime = user?.metadata?.lastSignInTimestamp
            // Firebase requires a recent login to delete a user, so anything older than 600000 ms
            // (10 minutes) leads to a prompt to sign in again. For example, a sign-in 12 minutes
            // ago gives 720000 > 600000, so the prompt appears instead of reauthentication. A null
            // user or timestamp takes the same path.
            if (user == null || lastSignInTime == null || now - lastSignInTime > 600000) {
                val alert = MaterialAlertDialogBuilder(this)
                alert.setMessage(getString(R.string.signin_again_msg))
                alert.setPositiveButton(getString(R.string.sign_in_again))
                { dialog, id ->
                    progressBar.visibility = View.GONE
                    signOut()
                }
                alert.setNegativeButton(getString(R.string.cancel))
                { dialog, id ->
                    progressBar.visibility = View.GONE
                }
                alert.show()
            } else {
                // Perform reauthentication
                reAuthenticate(user)
            }
        }
    }

    /**
     * Chooses the credential by walking the user's provider entries. For "password" it asks for
     * the password in a dialog; for "google.com" it reuses the ID token of the last Google account
     * signed in on this device. On success, deleteData starts the actual removal.
     */
    fun reAuthenticate(theCurrentUser: FirebaseUser) {
        for (user in theCurrentUser.providerData) {
            if (user.providerId == "password") {
                val passwordDialogView = layoutInflater.inflate(R.layout.dialogbox_password, null)
                val editname = passwordDialogView.findViewById<EditText>(R.id.editname)
                val saveButton = passwordDialogView.findViewById<TextView>(R.id.save)
                val cancel = passwordDialogView.findViewById<TextView>(R.id.cancel)

                val builder =
                    MaterialAlertDialogBuilder(this).setCancelable(true).setView(passwordDialogView)
                val passwordDialog = builder.create()
                passwordDialog.show()
                cancel.setOnClickListener {
                    passwordDialog.dismiss()
                    progressBar.visibility = View.GONE
                }
                saveButton.setOnClickListener {
                    // The email comes from the Firebase user itself, so the dialog asks only for
                    // the password.
                    val theEmail = theCurrentUser.email!!

                    val theCredential = EmailAuthProvider.getCredential(theEmail, editname.text.toString())

                    theCurrentUser.reauthenticate(theCredential).addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            deleteData()
                            passwordDialog.dismiss()
                        } else {
                            // A wrong password shows a message and leaves the dialog open, so the
                            // user can try again.
                            if (task.exception is FirebaseAuthInvalidCredentialsException) {
                                Toast.makeText(this, getString(R.string.wrong_password), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            } else if (user.providerId == "google.com") {
                // This returns null when the Google client has no signed-in account on this
                // device, which leads to the error message below.
                val account = GoogleSignIn.getLastSignedInAccount(this)
                if (account != null) {
                    val theCredential = GoogleAuthProvider.getCredential(account.idToken, null)
                    theCurrentUser.reauthenticate(theCredential).addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            deleteData()
                        } else {
                            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                            progressBar.visibility = View.GONE
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The user's whole subtree in Realtime Database is removed without waiting for the result, and
     * Storage cleanup starts at once.
     */
    fun deleteData() {
        fDatabase.child(uid).removeValue()
        deleteFilesInPath()
    }

    /**
     * Deletes every file listed under "diary/<uid>" and in its sub-folders (profilepic/), and
     * calls deleteUser exactly once, after the last delete reports back. A failed listing stops
     * before the account is deleted, with a message.
     */
    fun deleteFilesInPath() {
        val storageRef = fStorage.child("diary/" + uid)

        storageRef.listAll().addOnSuccessListener {
            var filesDeleted = 0
            // Each sub-folder counts as one, done once all of its files report back.
            val totalFiles = it.items.size + it.prefixes.size

            // With no files or folders the loops below do nothing, so deleteUser has to be called
            // here directly.
            if (totalFiles == 0) {
                deleteUser()
            }
            for (file in it.items) {
                // Delete the file
                file.delete().addOnSuccessListener {
                    filesDeleted++
                    if (filesDeleted == totalFiles) {
                        deleteUser()
                    }
                }.addOnFailureListener {
                    // A failed delete is still counted, so one file that cannot be removed does
                    // not hold back account deletion.
                    filesDeleted++
                    if (filesDeleted == totalFiles) {
                        deleteUser()
                    }
                }
            }
            for (folder in it.prefixes) {
                // Each sub-folder is listed and all of its files are deleted together. The folder
                // counts as done once Tasks.whenAll completes, whether the deletes succeeded or
                // failed. For example, 3 top-level files plus the profilepic folder give
                // totalFiles = 4, so deleteUser runs on the fourth callback.
                folder.listAll().continueWithTask { list ->
                    Tasks.whenAll(list.result.items.map { file -> file.delete() })
                }.addOnCompleteListener {
                    filesDeleted++
                    if (filesDeleted == totalFiles) {
                        deleteUser()
                    }
                }
            }
        }.addOnFailureListener {
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Requires a signed-in user when it is called. On success it wipes the local tables and every
     * pref, including theme and termsaccept, then restarts the app from SplashActivity in a fresh
     * task.
     */
    fun deleteUser() {
        val user = auth.currentUser!!
        // Deleting the user
        user.delete().addOnCompleteListener {
            if (it.isSuccessful) {
                db.clearTables()
                Toast.makeText(this, getString(R.string.account_deleted), Toast.LENGTH_SHORT).show()
                uid = ""
                val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                editor.clear()
                editor.commit()
                updateUI(null)
                progressBar.visibility = View.GONE
                startActivity(Intent(this, SplashActivity::class.java))
                finishAffinity()
            } else {
                try {
                    // Rethrowing the task's exception lets the catch clauses below pick the
                    // handling by exception type.
                    throw it.exception!!
                } catch (e: FirebaseAuthRecentLoginRequiredException) {
                    val alert = MaterialAlertDialogBuilder(this)
                    alert.setMessage(getString(R.string.signin_again_msg))
                    alert.setPositiveButton(getString(R.string.sign_in_again))
                    { dialog, id ->
                        signOut()
                    }
                    alert.setNegativeButton(getString(R.string.cancel))
                    { dialog, id -> }
                    alert.show()
                } catch (e: Exception) {
                    Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            }
            // Runs after both branches, so the spinner is hidden whatever the outcome.
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Builds a new sign-in dialog on each call. Its buttons cover email sign-in, switching to
     * sign-up, and sending a password reset.
     */
    private fun EmailSignIn() {
        signInDialog = Dialog(this)
        signInDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        signInDialog.setContentView(R.layout.dialogbox_signin)
        signInDialog.show()
        val usersigninemail = signInDialog.findViewById<EditText>(R.id.usersigninemail)
        val usersigninpass = signInDialog.findViewById<EditText>(R.id.usersigninpass)
        val sign_in_button = signInDialog.findViewById<Button>(R.id.sign_in_button)
        val forgotPassword = signInDialog.findViewById<TextView>(R.id.forgotPassword)
        val dontHaveAccount = signInDialog.findViewById<TextView>(R.id.dontHaveAccount)
        sign_in_button.setOnClickListener {
            val email = usersigninemail.text.toString()
            val password = usersigninpass.text.toString()
            if (email.isNotEmpty() && password.isNotEmpty()) {
                // A quick format check before Firebase is contacted: the text needs both an '@'
                // and a '.'. For example, "a@b" is rejected for lacking a '.'.
                if (!email.contains("@") || !email.contains(".")) {
                    Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
                } else if (password.length < 8) {
                    Toast.makeText(this, getString(R.string.wrong_password), Toast.LENGTH_SHORT).show()
                } else {
                    progressBar.visibility = View.VISIBLE
                    signInWithEmail(email, password)
                }
            } else {
                Toast.makeText(this, getString(R.string.enter_email_password), Toast.LENGTH_SHORT).show()
            }

        }

        dontHaveAccount.setOnClickListener {
            signInDialog.dismiss()
            EmailSignUp()
        }

        forgotPassword.setOnClickListener {
            val email = usersigninemail.text.toString()
            // The reset mail goes to the address typed in the sign-in dialog, so that field must
            // pass the same format check as sign-in.
            when {
                TextUtils.isEmpty(email) -> {
                    Toast.makeText(this, getString(R.string.enter_email), Toast.LENGTH_SHORT).show()
                }
                !email.contains("@") || !email.contains(".") -> {
                    Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
                }
                else -> {
                    signInDialog.dismiss()
                    progressBar.visibility = View.VISIBLE
                    sendPasswordReset(email)
                }
            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and hands the resulting user, or
     * null on failure, to updateUI.
     */
    private fun firebaseAuthWithGoogle(idToken: String) {
        progressBar.visibility = View.VISIBLE
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    updateUI(auth.currentUser)
                } else {
                    updateUI(null)
                }
                progressBar.visibility = View.GONE
            }
    }

    /**
     * signInDialog is dismissed only on success, so the user can correct the input and try again.
     */
    private fun signInWithEmail(email: String, password: String) {
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                signInDialog.dismiss()
                updateUI(auth.currentUser)
            } else {
                progressBar.visibility = View.GONE
                try {
                    // The exception type picks the message: bad credentials give incorrect
                    // password, an unknown account gives account not found, and anything else
                    // gives a generic error.
                    throw task.exception!!
                } catch (e: FirebaseAuthInvalidCredentialsException) {
                    Toast.makeText(this, getString(R.string.incorrect_password), Toast.LENGTH_SHORT).show()
                } catch (e: FirebaseAuthInvalidUserException) {
                    Toast.makeText(this, getString(R.string.account_not_found), Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Validates the sign-up fields in order: all four filled, email format, both passwords at
     * least 8 characters, then equal. Only then does it create the account.
     */
    private fun EmailSignUp() {
        signUpDialog = Dialog(this)
        signUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        signUpDialog.setContentView(R.layout.dialogbox_signup)
        signUpDialog.show()

        val username = signUpDialog.findViewById<EditText>(R.id.username)
        val useremail = signUpDialog.findViewById<EditText>(R.id.useremail)
        val userpass1 = signUpDialog.findViewById<EditText>(R.id.userpass1)
        val userpass2 = signUpDialog.findViewById<EditText>(R.id.userpass2)
        val sign_up_button = signUpDialog.findViewById<Button>(R.id.sign_up_button)
        sign_up_button.setOnClickListener {
            val name = username.text.toString()
            val email = useremail.text.toString()
            val pass1 = userpass1.text.toString()
            val pass2 = userpass2.text.toString()
            if (name.isNotEmpty() && email.isNotEmpty() && pass1.isNotEmpty() && pass2.isNotEmpty()) {
                if (!email.contains("@") || !email.contains(".")) {
                    Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
                } else if (pass1.length < 8 || pass2.length < 8) {
                    Toast.makeText(this, getString(R.string.weak_password), Toast.LENGTH_SHORT).show()
                } else if (pass1 != pass2) {
                    Toast.makeText(this, getString(R.string.passwords_not_match), Toast.LENGTH_SHORT).show()
                } else {
                    progressBar.visibility = View.VISIBLE
                    createAccount(email, pass1, name)
                }
            } else {
                Toast.makeText(this, getString(R.string.fill_the_fields), Toast.LENGTH_SHORT).show()
            }
        }

    }

    private fun createAccount(
        email: String, password: String, username: String
    ) {
        // New accounts get this shared default picture URL. updateUI compares against the same
        // string and shows the launcher icon instead of loading it.
        val photourl =
            "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/default.webp?alt=media&token=YOUR_DOWNLOAD_TOKEN"
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val user = auth.currentUser!!
                    val profileUpdates = UserProfileChangeRequest.Builder().setDisplayName(username)
                        .setPhotoUri(Uri.parse(photourl)).build()
                    // The display name and photo are set in a second request after creation; only
                    // when that succeeds is the dialog closed.
                    user.updateProfile(profileUpdates)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                signUpDialog.dismiss()
                                // sendEmailVerification signs the user out once the mail is sent.
                                // As a result, updateUI(user) shows the new account only until
                                // that callback arrives, after which the screen returns to lin1.
                                sendEmailVerification()
                                updateUI(user)
                                Toast.makeText(
                                    this,
                                    getString(R.string.welcome) + " " + user.displayName,
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                progressBar.visibility = View.GONE
                                Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                            }
                        }
                } else {
                    try {
                        // Rethrown so a collision, meaning the email is already registered, gets
                        // its own message; every other failure gets the generic one.
                        throw task.exception!!
                    } catch (e: FirebaseAuthUserCollisionException) {
                        Toast.makeText(this, getString(R.string.already_registered), Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    }
                    progressBar.visibility = View.GONE
                    updateUI(null)
                }
            }
    }

    /**
     * Requires a signed-in user. It is reached from verifyEmailButton, which is visible only in
     * lin2, and right after sign-up. On success it explains the mail and signs out, so the user
     * signs in again after verifying.
     */
    private fun sendEmailVerification() {
        progressBar.visibility = View.VISIBLE
        val currentUser = auth.currentUser!!
        currentUser.sendEmailVerification().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(
                    getString(R.string.verification_mail_to) + " " + currentUser.email + "\n\n" + getString(R.string.click_to_verify)
                )
                builder.setPositiveButton(getString(R.string.okay)) { _, _ -> }
                builder.show()
                signOut()
            } else {
                progressBar.visibility = View.GONE
                Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Shows the outcome and hides the spinner that the forgot-password handler turned on before
     * calling this.
     */
    fun sendPasswordReset(useremail: String) {
        auth.sendPasswordResetEmail(useremail)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Toast.makeText(this, getString(R.string.password_reset_mail_sent), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                }
                progressBar.visibility = View.GONE
            }
    }

    /**
     * A null user shows lin1 (the sign-in options) and hides lin2. A non-null user is saved to
     * prefs and drawn in lin2. The launcher icon is shown when the photo URL is null, empty or the
     * shared default set by createAccount. The verify-email row appears only for unverified users.
     */
    private fun updateUI(user: FirebaseUser?) {
        if (user != null) {
            uid = user.uid
            val prefsEditor = prefs.edit()
            prefsEditor.putString("email", user.email)
            prefsEditor.putString("uid", user.uid)
            prefsEditor.putString("photourl", user.photoUrl.toString())
            prefsEditor.putString("displayname", user.displayName)
            prefsEditor.commit()
            progressBar.visibility = View.GONE
            lin1.visibility = View.GONE
            lin2.visibility = View.VISIBLE
            if (user.photoUrl != null) {
                if (user.photoUrl.toString() != "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/default.webp?alt=media&token=YOUR_DOWNLOAD_TOKEN"
                        .toString() && user.photoUrl.toString() != ""
                ) {
                    Glide.with(this).load(user.photoUrl.toString()).circleCrop().into(profileimage)
                } else {
                    Glide.with(this).load(R.mipmap.ic_launcher).circleCrop().into(profileimage)
                }
            } else {
                Glide.with(this).load(R.mipmap.ic_launcher).circleCrop().into(profileimage)
            }
            profilename.text = user.displayName
            profilemailid.text = user.email

            if (!user.isEmailVerified) {
                verifyemaillin.visibility = View.VISIBLE
            } else {
                verifyemaillin.visibility = View.GONE
            }
            // A synctime of 0 means this device has never completed a sync, so a sync starts
            // automatically; that repeats on every onStart until syncFunction5 stores a time,
            // except while the progress dialog of a running sync is still shown.
            val theTimeMilli = prefs.getLong("synctime", 0)
            if (theTimeMilli == 0L) {
                cloudtxt2.text = getString(R.string.not_synced)
                if (!progressDialog.isShowing) {
                    syncFunction1()
                }
            } else {
                val d = Date(theTimeMilli)
                // 12-hour clock with an AM/PM marker, formatted in the device's default locale;
                // syncFunction5 uses the same pattern.
                val dateFormat = SimpleDateFormat("dd MMM yyyy hh:mm aa")
                val date = dateFormat.format(d)
                cloudtxt2.text = getString(R.string.synced_on) + " " + date
            }
        } else {
            progressBar.visibility = View.GONE
            lin1.visibility = View.VISIBLE
            lin2.visibility = View.GONE
        }
    }

    /**
     * Reads the user's whole cloud subtree once and reconciles baby records. There are four cases.
     * If the cloud has babies and the local table is empty, all of them are inserted locally. If
     * both sides have babies, missing cloud babies are inserted and local ids that are absent from
     * the cloud or flagged pending are uploaded. If only the local side has babies, all of them
     * are uploaded. If both sides are empty, the sync finishes directly.
     */
    fun syncFunction1() {
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val myRef = firebaseDatabase.getReference(uid + "/")
        myRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.childrenCount > 0) {
                    if (db.countBabyTable() == 0) {
                        for (childSnapshot in snapshot.children) {
                            val theBaby = childSnapshot.getValue(FirebaseDataItemBabyInfo::class.java)
                            db.addBabyInfoFromCloud(
                                childSnapshot.key!!.toLong(), theBaby?.babyName.toString(), theBaby!!.babyDob
                            )
                            val prefsEditor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                            // Written on every pass of the loop, so babyMilli ends as the key of
                            // the last child in snapshot order.
                            prefsEditor.putLong("babyMilli", childSnapshot.key!!.toLong())
                            prefsEditor.commit()
                        }
                        syncFunction2()
                    } else {
                        val cloudBabyIds = ArrayList<String>()
                        for (childSnapshot in snapshot.children) {
                            cloudBabyIds.add(childSnapshot.key.toString())
                            val theBaby = childSnapshot.getValue(FirebaseDataItemBabyInfo::class.java)
                            // A return of 0 means this key is not yet in the local table, so the
                            // cloud copy is inserted. Babies already present locally keep their
                            // local values.
                            if (db.isBabyMilliPresentInInfo(childSnapshot.key!!.toLong()) == 0) {
                                db.addBabyInfoFromCloud(
                                    childSnapshot.key!!.toLong(), theBaby?.babyName.toString(), theBaby!!.babyDob
                                )
                            }
                        }
                        val localBabyIds = db.getAllBabyInfos()
                        // For example, suppose the cloud holds 100 and 200, the local ids are 200
                        // and 300, and the db reports 200 as pending. Then 300 is added as missing
                        // from the cloud and 200 as pending, giving [300, 200]. The contains check
                        // below keeps an id from being queued twice.
                        for (i in 0 until localBabyIds.size) {
                            if (!cloudBabyIds.contains(localBabyIds.get(i))) {
                                pendingBabyInfoList.add(localBabyIds.get(i))
                            }
                        }
                        val pendingSyncBabys = db.getSyncPendingBabyInfoMillis()
                        for (i in 0 until pendingSyncBabys.size) {
                            if (!pendingBabyInfoList.contains(pendingSyncBabys.get(i))) {
                                pendingBabyInfoList.add(pendingSyncBabys.get(i))
                            }
                        }
                        if (pendingBabyInfoList.isEmpty()) {
                            syncFunction2()
                        } else {
                            syncFunction1Sub(0)
                        }
                    }
                } else {
                    if (db.countBabyTable() != 0) {
                        pendingBabyInfoList = db.getAllBabyInfos()
                        syncFunction1Sub(0)
                    } else {
                        // Nothing on either side: the sync is complete as it is.
                        syncFunction5()
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@AccountActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                // A failed read ends the chain: going on would delete the cloud images of babies
                // that were never read.
                try {
                    if (!isFinishing) {
                        progressDialog.dismiss()
                    }
                } catch (_: Exception) {
                }
                progressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Uploads the pending babies one at a time, each write starting only after the previous one
     * reports back. A failed write still moves on, but its sync status is not marked done.
     */
    fun syncFunction1Sub(index: Int) {
        if (index < pendingBabyInfoList.size) {
            val theBaby = db.getSingleSyncPendingBabyInfo(pendingBabyInfoList.get(index).toLong())
            database.child(uid).child(theBaby.babyMilli.toString())
                .setValue(DataItemBabyInfo(theBaby.babyName.toString(), theBaby.babyDob)).addOnSuccessListener {
                    db.BabyInfoSyncStatusDone(theBaby.babyMilli)
                    syncFunction1Sub(index + 1)
                }.addOnFailureListener {
                    syncFunction1Sub(index + 1)
                }
        } else {
            syncFunction2()
        }
    }

    /**
     * Reloads the baby ids so that babies inserted from the cloud in the previous stage are
     * included. With no babies at all, the chain ends here: the dialog closes and no synctime is
     * stored.
     */
    fun syncFunction2() {
        try {
            if (!isFinishing) {
                progressDialog.show()
            }
        } catch (_: Exception) {
        }
        progressTextview.text = getString(R.string.sync_diary)
        allBabyInfoList = db.getAllBabyInfos()
        if (allBabyInfoList.isNotEmpty()) {
            syncFunction2Sub(0, "")
        } else {
            try {
                if (!isFinishing) {
                    progressDialog.dismiss()
                }
            } catch (_: Exception) {
            }
            progressBar.visibility = View.GONE
        }
    }

    /**
     * The index walks allBabyInfoList. The next argument is the key cursor for paging, and ""
     * means the first page.
     */
    fun syncFunction2Sub(index: Int, next: String) {
        if (index < allBabyInfoList.size) {
            syncFunction2Sub2(index, next)
        } else {
            syncFunction3()
        }
    }

    //Getting all diarys from cloud for a baby
    fun syncFunction2Sub2(index: Int, next: String) {
        val firebaseDatabase = FirebaseDatabase.getInstance()
        // Reads a baby's diary 100 entries at a time, ordered by key, resuming after the last key
        // seen. For example, 250 entries take pages of 100, 100 and 50, then an empty fourth read
        // moves on to syncFunction2Sub3.
        val myRef: Query = if (next == "") {
            firebaseDatabase.getReference()
                .child(uid + "/" + allBabyInfoList.get(index) + "/" + "diary/")
                .orderByKey().limitToFirst(100)
        } else {
            firebaseDatabase.getReference()
                .child(uid + "/" + allBabyInfoList.get(index) + "/" + "diary/")
                .orderByKey().startAfter(next).limitToFirst(100)
        }
        myRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.childrenCount > 0) {
                    var lastKey = ""
                    for (childSnapshot in snapshot.children) {
                        val theDiary = childSnapshot.getValue(FirebaseDataItemBabyDiaryContent::class.java)
                        cloudBabyDiaryList.add(childSnapshot.key.toString())
                        // A result of 0 means this entry is not stored locally, so the cloud copy
                        // is inserted; existing local entries are left as they are.
                        if (db.getJournalPresentId(
                                allBabyInfoList.get(index).toLong(), childSnapshot.key!!.toLong()
                            ) == 0
                        ) {
                            db.addBabyDiaryFromCloud(
                                allBabyInfoList.get(index).toLong(),
                                childSnapshot.key!!.toLong(),
                                theDiary!!.textContent.toString(),
                                theDiary.mediaContent.toString()
                            )
                        }
                        lastKey = childSnapshot.key.toString()
                    }
                    syncFunction2Sub2(index, lastKey)
                } else {
                    syncFunction2Sub3(index)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@AccountActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                    .show()
                try {
                    if (!isFinishing) {
                        progressDialog.dismiss()
                    }
                } catch (_: Exception) {
                }
                progressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Works out which local diary entries of one baby to upload. With no cloud entries, every
     * local entry is uploaded. Otherwise the upload list holds the local entries whose time key is
     * missing in the cloud, plus the entries the db flags as pending. For example, cloud keys [1,
     * 2], local [1, 2, 3] and pending [2] give uploads [3, 2].
     */
    fun syncFunction2Sub3(index: Int) {
        if (cloudBabyDiaryList.isEmpty()) {
            val theBabyDiary = db.getAllBabyDiary(allBabyInfoList.get(index).toLong())
            if (theBabyDiary.isEmpty()) {
                syncFunction2Sub(index + 1, "")
            } else {
                syncFunction2Sub4(index, theBabyDiary, 0)
            }
        } else {
            val pendingTheBabyDiary = ArrayList<DataItemBabyDiary>()
            val pendingTheBabyDiaryMilli = ArrayList<String>()
            val theBabyDiary = db.getAllBabyDiary(allBabyInfoList.get(index).toLong())
            for (i in 0 until theBabyDiary.size) {
                if (!cloudBabyDiaryList.contains(theBabyDiary.get(i).contentTimeMilli.toString())) {
                    pendingTheBabyDiary.add(theBabyDiary.get(i))
                    pendingTheBabyDiaryMilli.add(theBabyDiary.get(i).contentTimeMilli.toString())
                }
            }
            val theSyncPendingBabyDiary = db.getSyncPendingBabyDiarysOfBaby(allBabyInfoList.get(index).toLong())
            for (j in 0 until theSyncPendingBabyDiary.size) {
                // Matched by contentTimeMilli text, so an entry that is both missing in the cloud
                // and flagged pending is uploaded once.
                if (!pendingTheBabyDiaryMilli.contains(theSyncPendingBabyDiary.get(j).contentTimeMilli.toString())) {
                    pendingTheBabyDiary.add(theSyncPendingBabyDiary.get(j))
                }
            }
            if (pendingTheBabyDiary.isEmpty()) {
                cloudBabyDiaryList.clear()
                syncFunction2Sub(index + 1, "")
            } else {
                syncFunction2Sub4(index, pendingTheBabyDiary, 0)
            }
        }
    }

    /**
     * Writes each pending entry under uid/<baby>/diary/<contentTimeMilli>, one at a time. A failed
     * write still moves on to the next entry without marking its sync status done.
     */
    fun syncFunction2Sub4(index: Int, pendingBabyDiaryList: ArrayList<DataItemBabyDiary>, entryIndex: Int) {
        if (entryIndex < pendingBabyDiaryList.size) {
            val diaryContent = DataItemBabyDiaryContent(
                pendingBabyDiaryList.get(entryIndex).textContent.toString(),
                pendingBabyDiaryList.get(entryIndex).mediaContent.toString()
            )
            database = Firebase.database.reference
            database.child(uid).child(allBabyInfoList.get(index)).child("diary")
                .child(pendingBabyDiaryList.get(entryIndex).contentTimeMilli.toString()).setValue(diaryContent)
                .addOnSuccessListener {
                    db.BabyDiarySyncStatusDone(
                        allBabyInfoList.get(index).toLong(), pendingBabyDiaryList.get(entryIndex).contentTimeMilli
                    )
                    syncFunction2Sub4(index, pendingBabyDiaryList, entryIndex + 1)
                }.addOnFailureListener {
                    syncFunction2Sub4(index, pendingBabyDiaryList, entryIndex + 1)
                }
        } else {
            // Cleared before the next baby, because syncFunction2Sub3 treats an empty list as
            // "this baby has no cloud entries".
            cloudBabyDiaryList.clear()
            syncFunction2Sub(index + 1, "")
        }
    }

    /**
     * Both lists start as the local media names. The listing that follows appends cloud names to
     * allImagesList and cloudImagesList, while localImagesList stays local only.
     */
    fun syncFunction3() {
        try {
            if (!isFinishing) {
                progressDialog.show()
            }
        } catch (_: Exception) {
        }
        progressTextview.text = getString(R.string.sync_images)
        localImagesList = db.getAllMediaContent()
        allImagesList = db.getAllMediaContent()
        listAllPaginated(null)
    }

    /**
     * Lists "diary/<uid>" 100 items per page and follows pageToken until it is null. Only the
     * files directly in this folder are collected; sub-folders such as profilepic come back as
     * prefixes and are not added.
     */
    fun listAllPaginated(pageToken: String?) {

        val storage = FirebaseStorage.getInstance()
        val listRef = storage.reference.child("diary/" + uid)

        // Fetch the next page of results, using the pageToken if we have one.
        val task = if (pageToken != null) {
            listRef.list(100, pageToken)
        } else {
            listRef.list(100)
        }

        task.addOnSuccessListener {
            for (item in it.items) {
                cloudImagesList.add(item.name)
                allImagesList.add(item.name)
            }
            val token = it.pageToken
            if (token != null) {
                listAllPaginated(token)
            } else {
                syncFunction3Sub1()
            }
        }

            //  Handle any errors

            .addOnFailureListener { e ->
                Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                try {
                    if (!isFinishing) {
                        progressDialog.dismiss()
                    }
                } catch (_: Exception) {
                }
                progressBar.visibility = View.GONE
            }
    }

    /**
     * For example, local [a, b] and cloud [b, c] give allImagesList [a, b, b, c]. Only a is
     * missing from cloudImagesList, so only a is uploaded.
     */
    fun syncFunction3Sub1() {
        for (i in 0 until allImagesList.size) {
            if (!cloudImagesList.contains(allImagesList.get(i))) {
                pendingUploadImagesList.add(allImagesList.get(i))
            }
        }
        if (pendingUploadImagesList.isNotEmpty()) {
            syncFunction3Sub2(0)
        } else {
            syncFunction4()
        }
    }

    fun syncFunction3Sub2(index: Int) {
        if (index < pendingUploadImagesList.size) {
            // Shown as the count still left. With 5 pending and index 2, the dialog reads "3
            // remaining".
            val countRemaining = pendingUploadImagesList.size - index
            try {
                if (!isFinishing) {
                    progressDialog.show()
                }
            } catch (_: Exception) {
            }
            progressTextview.text =
                getString(R.string.sync_images) + "\n" + countRemaining + " " + getString(R.string.remaining)
            val storage = FirebaseStorage.getInstance().reference
            val imagefile = File(application.cacheDir, "images/" + pendingUploadImagesList.get(index))
            // Images are uploaded from cacheDir/images/<name>. A missing or zero-length file is
            // skipped and its image-cache row is dropped, just as after a successful upload.
            if (imagefile.exists() && imagefile.length() != 0L) {
                val storageRef = storage.child("diary/" + uid + "/" + pendingUploadImagesList.get(index))

                var uploadTask: UploadTask
                uploadTask = storageRef.putFile(
                    Uri.fromFile(imagefile)
                )
                uploadTask.addOnSuccessListener {
                    // After a successful upload the image-cache row is removed. After a failed one
                    // the row is kept.
                    if (db.isImageCachePresent(pendingUploadImagesList.get(index)) != 0) {
                        db.deleteImageCache(pendingUploadImagesList.get(index))
                    }
                    syncFunction3Sub2(index + 1)
                }.addOnFailureListener {
                    syncFunction3Sub2(index + 1)
                }
            } else {
                if (db.isImageCachePresent(
                        pendingUploadImagesList.get(
                            index
                        )
                    ) != 0
                ) {
                    db.deleteImageCache(pendingUploadImagesList.get(index))
                }
                syncFunction3Sub2(index + 1)
            }
        } else {
            try {
                if (!isFinishing) {
                    progressDialog.show()
                }
            } catch (_: Exception) {
            }
            progressTextview.text = getString(R.string.sync_finishing)
            syncFunction4()
        }
    }

    /**
     * Deletes from Storage every cloud file whose name is not in the local media list taken at the
     * start of stage 3. For example, cloud [b, c] and local [a, b] delete c.
     */
    fun syncFunction4() {
        for (i in 0 until cloudImagesList.size) {
            if (!localImagesList.contains(cloudImagesList.get(i))) {
                pendingDeleteImagesList.add(cloudImagesList.get(i))
            }
        }
        if (pendingDeleteImagesList.isNotEmpty()) {
            syncFunction4Sub1(0)
        } else {
            syncFunction6()
        }
    }

    fun syncFunction4Sub1(index: Int) {
        if (index < pendingDeleteImagesList.size) {
            val storage = FirebaseStorage.getInstance()
            val storageRef = storage.reference
            val deleteRef =
                storageRef.child("diary/" + uid + "/" + pendingDeleteImagesList.get(index))

            deleteRef.delete().addOnSuccessListener {
                // A successful cloud delete removes the matching delete-cache row. A failure
                // leaves the row and moves on.
                if (db.isImageDeleteCachePresent(pendingDeleteImagesList.get(index)) != 0) {
                    db.deleteImageDeleteCache(pendingDeleteImagesList.get(index))
                }
                syncFunction4Sub1(index + 1)
            }.addOnFailureListener {
                syncFunction4Sub1(index + 1)
            }
        } else {
            syncFunction6()
        }
    }

    /**
     * Storing synctime stops updateUI from starting further automatic syncs. The task is then
     * cleared and HomeActivity opened, so it reloads the synced data.
     */
    fun syncFunction5() {
        try {
            if (!isFinishing) {
                progressDialog.dismiss()
            }
        } catch (_: Exception) {
        }
        progressBar.visibility = View.GONE
        val theTimeInMilli = System.currentTimeMillis()
        val prefsEditor = prefs.edit()
        prefsEditor.putLong("synctime", theTimeInMilli)
        prefsEditor.commit()
        val d = Date(theTimeInMilli)
        val dateFormat = SimpleDateFormat("dd MMM yyyy hh:mm aa")
        val date = dateFormat.format(d)
        cloudtxt2.text = getString(R.string.synced_on) + " " + date
        Toast.makeText(this, getString(R.string.sync_complete), Toast.LENGTH_SHORT).show()
        val intent = Intent(this, HomeActivity::class.java)
        finishAffinity()
        startActivity(intent)
    }

    /**
     * A baby id stored in prefs with the value 1L marks that baby's profile picture for upload.
     * syncFunction6Sub1 handles an empty list by finishing the sync directly.
     */
    fun syncFunction6() {
        for (i in 0 until allBabyInfoList.size) {
            if (prefs.getLong(
                    allBabyInfoList.get(i), 0
                ) == 1L
            ) {
                pendingProfileUploadList.add(allBabyInfoList.get(i))
            }
        }
        syncFunction6Sub1(0)
    }

    fun syncFunction6Sub1(index: Int) {
        if (index < pendingProfileUploadList.size) {
            val storage = FirebaseStorage.getInstance().reference
            // Read from cacheDir/images/<babyId>.webp and written to
            // diary/<uid>/profilepic/<babyId>.webp, the sub-folder that deleteFilesInPath clears
            // as a prefix.
            val imagefile = File(
                application.cacheDir, "images/" + pendingProfileUploadList.get(index) + ".webp"
            )
            if (imagefile.exists() && imagefile.length() != 0L) {
                val storageRef = storage.child(
                    "diary/" + uid + "/profilepic/" + pendingProfileUploadList.get(
                        index
                    ) + ".webp"
                )

                var uploadTask: UploadTask
                uploadTask = storageRef.putFile(Uri.fromFile(imagefile))
                uploadTask.addOnSuccessListener {
                    syncFunction6Sub1(index + 1)
                }.addOnFailureListener {
                    syncFunction6Sub1(index + 1)
                }
            } else {
                // A missing or empty local file is skipped, just like a failed upload, so the
                // chain always reaches syncFunction5.
                syncFunction6Sub1(index + 1)
            }
        } else {
            syncFunction5()
        }
    }

    override fun onStart() {
        super.onStart()
        // Refreshes the screen from the current Firebase session each time the activity becomes
        // visible, including right after onCreate.
        updateUI(auth.currentUser)
    }

    override fun onResume() {
        super.onResume()
        // Marks the account item again when returning from another screen, since the bottom bar
        // here is not shared with the other activities.
        bottomNavigationView.menu.findItem(R.id.account).isChecked = true
    }

    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: MaterialCardView) {
        val nativeAdView = adView.findViewById<NativeAdView>(R.id.nativecontentad)
        nativeAdView.headlineView = nativeAdView.findViewById(R.id.contentad_headline)
        nativeAdView.mediaView = nativeAdView.findViewById(R.id.contentad_image)
        // The headline, media and call-to-action views are registered on the NativeAdView before
        // setNativeAd, so the ad is bound to the views that are actually shown.
        nativeAdView.callToActionView = nativeAdView.findViewById(R.id.contentad_call_to_action)
        (nativeAdView.headlineView as TextView).text = nativeContentAd.headline
        (nativeAdView.callToActionView as Button).text = nativeContentAd.callToAction
        nativeAdView.setNativeAd(nativeContentAd)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow closes only this activity, unlike the home tab, which
                // clears the task.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}

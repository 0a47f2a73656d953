/*
 * Each test seeds accounts, cloud records and stored files through the Firebase Auth, Realtime
 * Database and Storage APIs. It then drives the app's screens through AppHost and answers their
 * dialogs with the helpers below. Fields are filled in the latest dialog, and a tap returns the
 * toast it caused, so most checks compare a toast with a string resource. Results are read back
 * from the "pref" SharedPreferences, the local DatabaseHandler, the cloud and the activities
 * started. FirebaseAuth keeps one shared instance, so every test begins signed out.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * First-run sign-in, the account (sign-in, sign-up, sign-out, delete), and the cloud pet photo
 * of Home and BabyProfiles. The full Google sign-in cannot be answered here with public API only:
 * GoogleSignInAccount's public factories (createDefault, fromAccount) carry no ID token, which the
 * app needs (account.idToken!!), so only the start of that path is checked.
 */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val app get() = AppHost.app
    private val prefs get() = app.getSharedPreferences("pref", 0)
    private val auth get() = FirebaseAuth.getInstance()
    private val storage get() = FirebaseStorage.getInstance().reference
    /**
     * The password given to every account made here; it is long enough for the sign-up checks.
     */
    private val pw = "password1"

    /**
     * Without this, a user left signed in by an earlier test would change which panel
     * AccountActivity shows.
     */
    @Before
    fun signOut() = auth.signOut()

    private fun s(id: Int) = app.getString(id)

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        AppHost.idle()
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Each pair is a view id and the text to put into that EditText of the most recent dialog.
     */
    private fun fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> dialog().findViewById<EditText>(id).setText(text) }

    /** Taps a view of the latest dialog and returns the toast it caused. */
    private fun tap(id: Int): String? {
        // Resetting first means a tap that shows no toast returns null rather than an older toast.
        ShadowToast.reset()
        dialog().findViewById<View>(id).performClick()
        AppHost.idle()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Creating the user also signs it in, which is why currentUser is read at once; unless
     * signedIn is true, it is signed out again so the app starts signed out.
     */
    private fun account(email: String, signedIn: Boolean = false): String {
        auth.createUserWithEmailAndPassword(email, pw)
        return auth.currentUser!!.uid.also { if (!signedIn) auth.signOut() }
    }

    private fun upload(path: String, bytes: ByteArray = byteArrayOf(1, 2, 3)) {
        val file = File.createTempFile("cloud", ".webp").apply { writeBytes(bytes) }
        storage.child(path).putFile(Uri.fromFile(file))
    }

    /**
     * Reads the listing's result directly without waiting, and keeps only the file names.
     */
    private fun files(path: String) = storage.child(path).listAll().result.items.map { it.name }

    /** The Google sign-in client signs out on a background thread. */
    private fun awaitSignedOutPrefs() {
        // Polls at most 100 times, 20 ms apart, so it gives up after about 2 s even if "uid" never
        // empties.
        repeat(100) { if (prefs.getString("uid", "") != "") { Thread.sleep(20); AppHost.idle() } }
    }

    private fun start(type: Class<out Activity>) = AppHost.start(Intent(app, type))

    /**
     * Pet 1000 gets three entries keyed by the times 1700000000001 to 1700000000003, and only the
     * first names c1.webp. After sign-in both pets and all three entries reach the local database,
     * newest first. orphan.webp, which no entry names, is removed from storage. The launch goes
     * through SplashActivity to the intro because prefs start empty.
     */
    @Test
    fun introEmailSignInImportsCloudPetsEntriesAndPhotosThenHome() {
        val uid = account("intro@cloud.test")
        val cloud = FirebaseDatabase.getInstance().getReference(uid)
        cloud.child("1000").setValue(DataItemBabyInfo("Rex", 1500000000000))
        cloud.child("2000").setValue(DataItemBabyInfo("Tom", 1510000000000))
        for (t in 1..3) cloud.child("1000/diary/170000000000$t").setValue(DataItemBabyDiaryContent("e$t", if (t == 1) "c1.webp, " else ""))
        upload("diary/$uid/c1.webp")
        upload("diary/$uid/orphan.webp")
        val intro = AppHost.follow(AppHost.launch())
        assertTrue(intro is IntroSignInActivity)
        click(intro, R.id.emailSignin)
        fill(R.id.usersigninemail to "intro@cloud.test", R.id.usersigninpass to pw)
        tap(R.id.sign_in_button)
        assertTrue(AppHost.follow(intro) is HomeActivity)
        assertEquals(uid, prefs.getString("uid", ""))
        assertEquals("intro@cloud.test", prefs.getString("email", ""))
        assertEquals(2000L, prefs.getLong("babyMilli", 0)) // the last cloud pet
        assertTrue(prefs.getLong("synctime", 0) > 0)
        val db = DatabaseHandler(app)
        assertEquals(listOf("1000", "2000"), db.getAllBabyInfos().sorted())
        assertEquals(listOf("e3", "e2", "e1"), db.getAllBabyDiary(1000).map { it.textContent }) // paged 2 at a time
        assertEquals(listOf("c1.webp"), files("diary/$uid")) // the photo no entry names is deleted
    }

    /**
     * The cloud holds nothing for the new account, so after the welcome toast the intro goes on to
     * adding a pet instead of to Home. The verification alert names the address it was sent to,
     * and the profile fields are stored in prefs.
     */
    @Test
    fun introSignUpSendsVerificationAndGoesToAddPetWhenNothingIsStored() {
        val intro = start(IntroSignInActivity::class.java)
        click(intro, R.id.emailSignin)
        tap(R.id.dontHaveAccount)
        fill(R.id.username to "Ann", R.id.useremail to "ann@cloud.test", R.id.userpass1 to pw, R.id.userpass2 to pw)
        assertEquals(s(R.string.welcome) + " Ann", tap(R.id.sign_up_button))
        assertEquals(auth.currentUser!!.uid, prefs.getString("uid", ""))
        assertEquals("Ann", prefs.getString("displayname", ""))
        assertTrue(prefs.getString("photourl", "")!!.startsWith("https://"))
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("ann@cloud.test"))
        assertTrue(AppHost.follow(intro) is IntroAddBabyActivity)
    }

    /**
     * Each failed attempt leaves its own toast, and the order of the asserts fixes which check
     * wins. An empty email wins before anything else, and "a@bcom" fails as malformed. A
     * five-character password yields wrong_password, an unknown address yields account_not_found,
     * and a wrong long password yields incorrect_password. Password reset uses the email still in
     * the field.
     */
    @Test
    fun introSignInAndSignUpChecksAndErrors() {
        account("taken@cloud.test")
        val intro = start(IntroSignInActivity::class.java)
        click(intro, R.id.emailSignin)
        fun signIn(email: String, password: String): String? {
            fill(R.id.usersigninemail to email, R.id.usersigninpass to password)
            return tap(R.id.sign_in_button)
        }
        assertEquals(s(R.string.enter_email_password), signIn("", pw))
        assertEquals(s(R.string.enter_valid_email), signIn("a@bcom", pw))
        assertEquals(s(R.string.wrong_password), signIn("taken@cloud.test", "short"))
        assertEquals(s(R.string.account_not_found), signIn("nobody@cloud.test", pw))
        assertEquals(s(R.string.incorrect_password), signIn("taken@cloud.test", "password2"))
        assertEquals(s(R.string.password_reset_mail_sent), tap(R.id.forgotPassword))
        // The sign-in dialog is opened again before switching to sign-up.
        click(intro, R.id.emailSignin)
        tap(R.id.dontHaveAccount)
        fun signUp(password2: String, email: String = "new@cloud.test"): String? {
            fill(R.id.username to "N", R.id.useremail to email, R.id.userpass1 to pw, R.id.userpass2 to password2)
            return tap(R.id.sign_up_button)
        }
        assertEquals(s(R.string.weak_password), signUp("short"))
        assertEquals(s(R.string.passwords_not_match), signUp("password2"))
        assertEquals(s(R.string.already_registered), signUp(pw, "taken@cloud.test"))
        // None of the failures above signed anyone in or wrote a uid.
        assertNull(auth.currentUser)
        assertEquals("", prefs.getString("uid", ""))
        // Google: the button asks the library's own sign-in activity for a result.
        intro.findViewById<ViewGroup>(R.id.sign_in_button).getChildAt(0).performClick()
        // Drains every intent started for a result until the shadow returns null, then looks for
        // the library's sign-in activity among them.
        val asked = generateSequence { shadowOf(intro).nextStartedActivityForResult }.map { it.intent.component!!.className }
        assertTrue(asked.any { it.endsWith(".SignInHubActivity") })
    }

    /**
     * The local pet Rex exists only on the device. The first sync after sign-in uploads it, so its
     * name appears under uid/1000/babyName before the screen returns Home. termsaccept is set so
     * Home starts without asking for the terms.
     */
    @Test
    fun accountFromHomeSignsInAndRunsTheFirstSyncThenHome() {
        val uid = account("acc@cloud.test")
        DatabaseHandler(app).addBabyInfo(1000, "Rex", 1500000000000)
        prefs.edit().putLong("babyMilli", 1000).putInt("termsaccept", 1).commit()
        val home = start(HomeActivity::class.java)
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.account
        val account = AppHost.follow(home)
        assertTrue(account is AccountActivity)
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.lin1).visibility)
        click(account, R.id.emailSignin)
        fill(R.id.usersigninemail to "acc@cloud.test", R.id.usersigninpass to pw)
        assertEquals(s(R.string.sync_complete), tap(R.id.sign_in_button))
        assertEquals(uid, prefs.getString("uid", ""))
        assertEquals("Rex", AppHost.cloud("$uid/1000/babyName"))
        assertTrue(AppHost.follow(account) is HomeActivity)
    }

    /**
     * Sign-up from the account screen sends the verification mail and then signs out again. The
     * prefs uid goes back to "" and the signed-out panel lin1 returns. The account still exists,
     * as the final direct sign-in proves.
     */
    @Test
    fun accountSignUpSendsVerificationAndSignsOutAgain() {
        prefs.edit().putLong("synctime", 1).commit()
        val account = start(AccountActivity::class.java)
        click(account, R.id.emailSignin)
        tap(R.id.dontHaveAccount)
        fill(R.id.username to "Bea", R.id.useremail to "bea@cloud.test", R.id.userpass1 to pw, R.id.userpass2 to pw)
        tap(R.id.sign_up_button)
        awaitSignedOutPrefs()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("bea@cloud.test"))
        assertNull(auth.currentUser)
        assertEquals("", prefs.getString("uid", null))
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.lin1).visibility)
        assertTrue(auth.signInWithEmailAndPassword("bea@cloud.test", pw).isSuccessful)
    }

    /**
     * The prefs are set as a signed-in device would hold them. The panel shows the email and the
     * synced_on line, and offers verification because the new address is unverified. Reading with
     * a null default shows that sign-out writes "" into the keys rather than removing them.
     */
    @Test
    fun accountSignedInPanelThenSignOutBlanksPrefs() {
        val uid = account("out@cloud.test", signedIn = true)
        prefs.edit().putString("uid", uid).putString("email", "out@cloud.test").putLong("synctime", 1).commit()
        val account = start(AccountActivity::class.java)
        val shown = AppHost.texts(account.window.decorView)
        assertTrue(shown.contains("out@cloud.test"))
        assertTrue(shown.any { it.startsWith(s(R.string.synced_on)) })
        assertTrue(account.findViewById<View>(R.id.verifyEmailButton).isShown)
        click(account, R.id.sign_out_button)
        awaitSignedOutPrefs()
        for (key in listOf("uid", "email", "photourl", "displayname")) assertEquals("", prefs.getString(key, null))
        assertNull(auth.currentUser)
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.lin1).visibility)
    }

    /**
     * A wrong password keeps the account and shows wrong_password. The right one removes the cloud
     * node, the stored photos, the auth user, every local pet and every pref. With introtutorial
     * gone, SplashActivity routes to the intro again.
     */
    @Test
    fun accountDeleteAsksThePasswordThenWipesCloudAndDevice() {
        val uid = account("del@cloud.test", signedIn = true)
        DatabaseHandler(app).addBabyInfo(1000, "Rex", 1500000000000)
        prefs.edit().putString("uid", uid).putLong("babyMilli", 1000).putLong("synctime", 1).commit()
        FirebaseDatabase.getInstance().getReference("$uid/1000").setValue(DataItemBabyInfo("Rex", 1500000000000))
        upload("diary/$uid/a.webp")
        val account = start(AccountActivity::class.java)
        click(account, R.id.deleteAccount)
        tap(R.id.deletebtn)
        fill(R.id.editname to "password2")
        assertEquals(s(R.string.wrong_password), tap(R.id.save))
        assertTrue(auth.currentUser != null)
        fill(R.id.editname to pw)
        assertEquals(s(R.string.account_deleted), tap(R.id.save))
        assertNull(AppHost.cloud(uid))
        assertEquals(emptyList<String>(), files("diary/$uid"))
        assertTrue(auth.signInWithEmailAndPassword("del@cloud.test", pw).exception is FirebaseAuthInvalidUserException)
        assertEquals(0, DatabaseHandler(app).countBabyTable())
        assertTrue(prefs.all.isEmpty())
        assertTrue(AppHost.follow(account) is IntroSignInActivity) // through SplashActivity
    }

    /**
     * Pet 2000 has no photo in the cloud, so Home sets its pref to 1. Pet 1000's photo is an 8×8
     * PNG instead of the default three bytes. BabyProfiles downloads it into cache/images and
     * leaves pref "1000" at 0, after a poll of up to 100 × 20 ms.
     */
    @Test
    fun cloudPetPhotoIsFetchedOrFlaggedMissing() {
        val uid = account("photo@cloud.test")
        val db = DatabaseHandler(app)
        db.addBabyInfoFromCloud(1000, "Rex", 1500000000000)
        db.addBabyInfoFromCloud(2000, "Tom", 1500000000000)
        prefs.edit().putString("uid", uid).putLong("babyMilli", 2000).putInt("termsaccept", 1).commit()
        val png = java.io.ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        upload("diary/$uid/profilepic/1000.webp", png.toByteArray())
        start(HomeActivity::class.java)
        assertEquals(1L, prefs.getLong("2000", 0)) // Home: no photo in the cloud
        start(BabyProfilesActivity::class.java)
        val cached = File(app.cacheDir, "images/1000.webp")
        repeat(100) { if (!cached.exists()) { Thread.sleep(20); AppHost.idle() } }
        assertTrue(cached.length() > 0) // BabyProfiles: downloaded and cached
        assertEquals(0L, prefs.getLong("1000", 0))
    }

    /**
     * The profilepic folder is removed with the account, along with the diary photos.
     */
    @Test
    fun accountDeleteAlsoRemovesThePetPhotos() {
        val uid = account("pics@cloud.test", signedIn = true)
        prefs.edit().putString("uid", uid).putLong("synctime", 1).commit()
        upload("diary/$uid/profilepic/1000.webp")
        val account = start(AccountActivity::class.java)
        click(account, R.id.deleteAccount)
        tap(R.id.deletebtn)
        fill(R.id.editname to pw)
        assertEquals(s(R.string.account_deleted), tap(R.id.save))
        assertEquals(emptyList<String>(), files("diary/$uid/profilepic"))
    }
}

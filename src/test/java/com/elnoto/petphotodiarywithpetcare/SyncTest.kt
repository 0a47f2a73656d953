/*
 * Runs the cloud sync chain against Firebase Auth, Realtime Database and Storage under
 * Robolectric, starting it from three places: Home's sync-status dialog, the Account sync button
 * and the Passcode sync icon. seed() builds a signed-in user whose local and cloud data differ in
 * each case the chain handles. assertSynced() checks the merged result on both sides plus the
 * completion toast, so all three entry tests share one expectation. signOut() runs before every
 * test so a user created earlier does not leak in. The last two tests cover the Home icon's states
 * and a sync with no data at all.
 */
package com.elnoto.petphotodiarywithpetcare

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The cloud sync chains of Home, Account and Passcode, and Home's sync-status icon. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Each getter runs again on every access; db builds a new DatabaseHandler each time, so reads
     * see whatever the activities wrote.
     */
    private val app get() = AppHost.app
    private val prefs get() = app.getSharedPreferences("pref", 0)
    private val storage get() = FirebaseStorage.getInstance().reference
    private val db get() = DatabaseHandler(app)

    @Before
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /**
     * Names of the files directly under a Storage path. .result is read without waiting, so the
     * listing task must already be complete.
     */
    private fun files(path: String) = storage.child(path).listAll().result.items.map { it.name }

    /**
     * Writes a three-byte file under cacheDir/images, creating the directory first, so upload
     * finds a local file by that name.
     */
    private fun file(name: String) = File(app.cacheDir, "images/$name").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }

    private fun home() = AppHost.start(Intent(app, HomeActivity::class.java))

    /**
     * As the app leaves things for a signed-in user. Local: pet 1000 (synced once, but gone from
     * the cloud) with two pending entries, one with photo l1.webp, and its flagged pet photo; pet
     * 3000 with a synced entry and an edited (pending) one; pet 5000 renamed (pending). Cloud: 3000
     * with both entries in other texts and one entry only there (photo c1.webp); 5000 with the old
     * name; pet 4000 only there; orphan.webp that no entry names.
     */
    private fun seed(email: String): String {
        val auth = FirebaseAuth.getInstance()
        // Creating the user also signs it in, and the next line relies on currentUser being set
        // straight away.
        auth.createUserWithEmailAndPassword(email, "password1")
        val uid = auth.currentUser!!.uid
        prefs.edit().putString("uid", uid).putString("email", email).putLong("babyMilli", 1000)
            .putInt("introtutorial", 1).putInt("termsaccept", 1).putLong("1000", 1).commit()
        db.addBabyInfoFromCloud(1000, "Rex", 1500000000000)
        db.addBabyInfoFromCloud(3000, "Sam", 1500000000000)
        db.addBabyInfoFromCloud(5000, "Mo", 1500000000000)
        // updateBabyInfo marks the cloud-imported pet 5000 as pending, unlike
        // addBabyInfoFromCloud.
        db.updateBabyInfo(5000, "Max", 1500000000000)
        // addBabyDiary rows are pending; addBabyDiaryFromCloud rows count as synced.
        db.addBabyDiary(1000, 1700000000000, "new", "l1.webp, ")
        db.addBabyDiary(1000, 1700000060000, "new2", "")
        db.addBabyDiaryFromCloud(3000, 1700000100000, "old", "")
        db.addBabyDiary(3000, 1700000300000, "edited", "")
        // Registers l1.webp as a cached image; after upload assertSynced expects the cache entry
        // gone.
        db.addImageCache("l1.webp")
        file("l1.webp")
        file("1000.webp")
        val cloud = FirebaseDatabase.getInstance().getReference(uid)
        cloud.child("3000").setValue(DataItemBabyInfo("Sam", 1500000000000))
        cloud.child("3000/diary/1700000100000").setValue(DataItemBabyDiaryContent("old-cloud", ""))
        cloud.child("3000/diary/1700000200000").setValue(DataItemBabyDiaryContent("cloud-only", "c1.webp, "))
        cloud.child("3000/diary/1700000300000").setValue(DataItemBabyDiaryContent("before", ""))
        cloud.child("4000").setValue(DataItemBabyInfo("Kit", 1400000000000))
        cloud.child("5000").setValue(DataItemBabyInfo("Mo", 1500000000000))
        // The same bytes go up as c1.webp, named by a cloud entry, and orphan.webp, named by none.
        val bytes = File.createTempFile("cloud", ".webp").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        for (name in listOf("c1.webp", "orphan.webp")) storage.child("diary/$uid/$name").putFile(Uri.fromFile(bytes))
        return uid
    }

    /**
     * Expected state after one full sync of seed()'s data, shared by the three chain tests.
     */
    private fun assertSynced(uid: String) {
        assertEquals(listOf("1000", "3000", "4000", "5000"), db.getAllBabyInfos().sorted()) // cloud-only pet imported
        // Entries come newest first: 1700000300000, then 1700000200000, then 1700000100000.
        assertEquals(listOf("edited", "cloud-only", "old"), db.getAllBabyDiary(3000).map { it.textContent }) // cloud entry imported
        assertEquals(0, db.isSyncPendingBabyInfoTable() + db.isSyncPendingBabyDiaryTable())
        assertEquals("Rex", AppHost.cloud("$uid/1000/babyName")) // local-only pet uploaded
        assertEquals("Max", AppHost.cloud("$uid/5000/babyName")) // pending pet uploaded
        assertEquals("l1.webp, ", AppHost.cloud("$uid/1000/diary/1700000000000/mediaContent")) // entries of a pet new to the cloud
        assertEquals("edited", AppHost.cloud("$uid/3000/diary/1700000300000/textContent")) // pending entry uploaded
        assertEquals("old-cloud", AppHost.cloud("$uid/3000/diary/1700000100000/textContent")) // synced entry not re-uploaded
        assertEquals(listOf("c1.webp", "l1.webp"), files("diary/$uid")) // l1 uploaded, orphan deleted
        assertEquals(0, db.isImageCachePresent("l1.webp"))
        // Only the flagged pet's photo is uploaded under profilepic.
        assertEquals(listOf("1000.webp"), files("diary/$uid/profilepic"))
        // synctime was 1 or absent before, so any larger value shows the chain stamped a fresh
        // time.
        assertTrue(prefs.getLong("synctime", 0) > 1)
        assertEquals(app.getString(R.string.sync_complete), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun homePendingSyncDialogRunsTheChain() {
        val uid = seed("home@sync.test")
        val home = home()
        home.findViewById<View>(R.id.syncstatusbtn).performClick()
        // The dialog's action button starts the chain; idle() lets the queued Firebase callbacks
        // finish.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.actionButton).performClick()
        AppHost.idle()
        assertSynced(uid)
        // Once nothing is pending, Home hides the status icon.
        assertEquals(View.GONE, home.findViewById<View>(R.id.syncstatusbtn).visibility)
    }

    @Test
    fun accountSyncButtonRunsTheChainThenHome() {
        val uid = seed("account@sync.test")
        prefs.edit().putLong("synctime", 1).commit() // synced before: no automatic sync on start
        val account = AppHost.start(Intent(app, AccountActivity::class.java))
        account.findViewById<View>(R.id.sync).performClick()
        AppHost.idle()
        assertSynced(uid)
        // Account moves on to Home when the chain ends.
        assertTrue(AppHost.follow(account) is HomeActivity)
    }

    @Test
    fun passcodeSyncIconRunsTheChainOnlyWhenSignedIn() {
        // With a passcode but no signed-in user, the lock's sync icon shows the cloud-off warning
        // instead of syncing.
        prefs.edit().putString("pass_shared", "1234").putInt("introtutorial", 1).commit()
        var lock = AppHost.follow(AppHost.launch())
        lock.findViewById<View>(R.id.sync).performClick()
        // texts() gathers the dialog's strings, so the check needs no view id.
        val warning = AppHost.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(warning.contains(app.getString(R.string.cloud_off_warning_title)))
        val uid = seed("lock@sync.test")
        // Relaunches after seeding so the lock screen sees the stored uid.
        lock = AppHost.follow(AppHost.launch())
        assertTrue(lock is Passcode)
        lock.findViewById<View>(R.id.sync).performClick()
        AppHost.idle()
        assertSynced(uid)
    }

    @Test
    fun homeSyncStatusIconBranches() {
        db.addBabyInfo(1000, "Rex", 1500000000000)
        prefs.edit().putLong("babyMilli", 1000).putInt("termsaccept", 1).commit()
        // Returns the icon's drawable resource, or null when hidden. The default argument builds a
        // fresh Home on each call, so each preference change is read anew.
        fun icon(home: android.app.Activity = home()): Int? = home.findViewById<ImageView>(R.id.syncstatusbtn)
            .let { if (it.visibility == View.VISIBLE) shadowOf(it.drawable).createdFromResId else null }
        val signedOut = home()
        assertEquals(R.drawable.ic_baseline_cloud_off_24, icon(signedOut))
        // Signed out, the dialog's action button leads to AccountActivity.
        signedOut.findViewById<View>(R.id.syncstatusbtn).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.actionButton).performClick()
        assertTrue(AppHost.follow(signedOut) is AccountActivity)
        val now = System.currentTimeMillis()
        prefs.edit().putString("uid", "icon-uid").putLong("synctime", now).commit()
        assertNull(icon()) // a fresh sync, one pending pet
        // Eight days back is past the seven-day limit.
        prefs.edit().putLong("synctime", now - 8 * 86400000L).commit()
        assertEquals(R.drawable.ic_baseline_sync_problem_24, icon()) // last sync over 7 days ago
        prefs.edit().putLong("synctime", now).commit()
        db.addBabyDiary(1000, 1700000000000, "a", "")
        db.addBabyDiary(1000, 1700000060000, "b", "")
        assertEquals(R.drawable.ic_baseline_sync_problem_24, icon()) // more than one pending entry
    }

    @Test
    fun syncWithNothingOnEitherSideEndsItsProgress() {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("empty@sync.test", "password1")
        prefs.edit().putString("pass_shared", "1234").putInt("introtutorial", 1)
            .putString("uid", auth.currentUser!!.uid).putLong("synctime", 1).commit()
        val lock = AppHost.follow(AppHost.launch())
        assertTrue(lock is Passcode)
        lock.findViewById<View>(R.id.sync).performClick()
        AppHost.idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val account = AppHost.start(Intent(app, AccountActivity::class.java))
        account.findViewById<View>(R.id.sync).performClick()
        AppHost.idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.GONE, account.findViewById<View>(R.id.progressBar).visibility)
        assertTrue(prefs.getLong("synctime", 0) > 1)
    }
}

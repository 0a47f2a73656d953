/*
 * Covers pet profiles under Robolectric: onboarding from a new install, Home for the active pet,
 * the pet photo editor and preview, the profiles list, adding, editing and deleting pets, and
 * DatabaseHandler's pet queries. Tests seed state through DatabaseHandler and the "pref" file,
 * where babyMilli names the active pet. They then start screens through AppHost and read the next
 * activity the app asked for with next(), which skips intents aimed at other packages.
 * Asynchronous work such as photo saving, image loading and cloud transfers is awaited with
 * waitFor. Pet photos are checked as cacheDir/images/<babyMilli>.webp.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.util.GregorianCalendar

/** Pets: onboarding, Home for the active pet, its photo, profiles, add/edit/delete. */
@RunWith(RobolectricTestRunner::class)
class PetsTest {
    private val app get() = AppHost.app
    private val prefs get() = app.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * Each access creates a new DatabaseHandler, used only to seed and read rows.
     */
    private val db get() = DatabaseHandler(app)
    /**
     * This is January 1, 2020 at local midnight. GregorianCalendar months are zero-based, so 0
     * means January.
     */
    private val dob2020 = GregorianCalendar(2020, 0, 1).timeInMillis

    /**
     * setClass returns the same Intent, so any extras the caller put on it are kept and only the
     * target changes.
     */
    private fun start(cls: Class<*>, intent: Intent = Intent()) = AppHost.start(intent.setClass(app, cls))

    /** The next activity the app started, skipping the system's permission requests. */
    private fun next(): Intent? {
        // Drains the queue of started intents until one targets this app's package. Skipped
        // intents are consumed, so later calls never see them.
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: return null
            if (i.component?.packageName == app.packageName) return i
        }
    }

    private fun nextClass() = next()?.component?.className

    private fun waitFor(cond: () -> Boolean) {
        // Up to 250 rounds of idling plus a 20 ms sleep give roughly 5 s before the test fails.
        // The condition is checked after each idle.
        repeat(250) { AppHost.idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out")
    }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    private fun type(a: Activity, name: String) = a.findViewById<EditText>(R.id.babaynameEdittext).setText(name)

    /** Taps the birthday field and sets the date in the picker; returns local midnight of it. */
    private fun pickDate(a: Activity, y: Int, m: Int, d: Int): Long {
        click(a, R.id.birthdayEdittext)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months are zero-based here too, so pickDate(a, 2020, 1, 1) picks February 1, 2020.
        picker.updateDate(y, m, d)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        // The return value is what the tests expect as babyDob, built in the default time zone as
        // the picker's date is.
        return GregorianCalendar(y, m, d).timeInMillis
    }

    /** Taps the photo button, takes a w x h image from the camera or the gallery; returns the saved pet photo. */
    private fun pickPhoto(a: Activity, milli: Long, w: Int, h: Int, camera: Boolean = false): File {
        click(a, R.id.fabimage)
        AppHost.idle()
        // The camera is the dialog's positive button and the gallery its negative one.
        val button = if (camera) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        AppHost.idle()
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(if (camera) MediaStore.ACTION_IMAGE_CAPTURE else Intent.ACTION_GET_CONTENT, req.intent.action)
        // The camera writes into the app's FileProvider Uri; the gallery answers with a file Uri.
        val img = if (camera) req.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!! else Uri.fromFile(File(a.cacheDir, "picked.png"))
        app.contentResolver.openOutputStream(img)!!.use {
            // Writes a blank PNG of the requested size, so the saved file's dimensions can later
            // be checked with size().
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, it)
        }
        // The camera result carries no data because the image already sits at EXTRA_OUTPUT. The
        // gallery result carries the file Uri.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, if (camera) Intent() else Intent().setData(img))
        val saved = File(a.cacheDir, "images/$milli.webp")
        // Saving happens off the test's thread, so the helper waits until the file has content.
        waitFor { saved.length() > 0 }
        return saved
    }

    /**
     * The file is decoded only to read its dimensions, giving text such as "700x500".
     */
    private fun size(f: File) = BitmapFactory.decodeFile(f.path).let { "${it.width}x${it.height}" }

    private fun rows(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).adapter!!

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun newInstallLaterThenFirstPetWithPhotoLandsOnHome() {
        val signIn = AppHost.follow(AppHost.launch())
        assertTrue(signIn is IntroSignInActivity)
        click(signIn, R.id.later)
        val intro = AppHost.follow(signIn) as IntroAddBabyActivity
        type(intro, "Rex")
        // Month 1 is February, so this date is February 1, 2020.
        val dob = pickDate(intro, 2020, 1, 1)
        val photo = pickPhoto(intro, intro.babyMilli, 1400, 1000, camera = true)
        click(intro, R.id.next)

        val home = AppHost.follow(intro)
        assertTrue(home is HomeActivity)
        assertEquals("Rex", text(home, R.id.babyName))
        val row = db.getAllBabyInfosDetailed().single()
        assertEquals(listOf(intro.babyMilli, "Rex", dob), listOf(row.babyMilli, row.babyName, row.babyDob))
        assertEquals(intro.babyMilli, prefs.getLong("babyMilli", 0))
        assertEquals(1, prefs.getInt("introtutorial", 0))
        // Onboarding with a photo leaves the pref named by the pet's id set to 1L.
        assertEquals(1L, prefs.getLong("${intro.babyMilli}", 0))
        // The 1400x1000 camera image is saved as 700x500, and addPetSignedInWithPhotoThenEditIt
        // turns 1000x1000 into 700x700. Both fit a cap of 700 on the longer side that keeps the
        // aspect ratio.
        assertEquals("700x500", size(photo))
    }

    @Test
    fun homeShowsActivePetAndItsDiaryAndEachButtonOpensItsScreen() {
        db.addBabyInfo(111L, "Rex", dob2020)
        // Adds eight entries for pet 111, one day apart, plus one entry for pet 222 that must not
        // appear in this diary.
        for (i in 1..8) db.addBabyDiary(111L, 1600000000000L + i * 86400000L, "entry $i", "")
        db.addBabyDiary(222L, 1600000000000L, "other pet", "")
        prefs.edit().putLong("babyMilli", 111L).putInt("termsaccept", 1).commit()
        val home = start(HomeActivity::class.java)

        assertEquals("Rex", text(home, R.id.toolbar))
        assertEquals("Rex", text(home, R.id.babyName))
        // dob2020 is shown as day/short month/year.
        assertEquals("Birthday - 01/Jan/2020", text(home, R.id.babyDob))
        assertEquals(9, rows(home, R.id.diaryContentRecyclerview).itemCount) // 8 entries + 1 ad row
        val screens = mapOf(
            R.id.settingsbtn to SettingsActivity::class.java, R.id.toolbar to BabyProfilesActivity::class.java,
            R.id.babyInfoRelativelayout to BabyProfilesActivity::class.java, R.id.offerbtn to PurchaseActivity::class.java,
            R.id.searchbtn to SearchActivity::class.java, R.id.fab to CreateMemoryActivity::class.java,
        )
        // Each click is checked before the next one, because next() consumes the intent it
        // returns.
        for ((id, cls) in screens) {
            click(home, id)
            assertEquals(cls.name, nextClass())
        }
        val nav = home.findViewById<BottomNavigationView>(R.id.nav_view)
        // Setting selectedItemId fires the navigation listener just as a tap would.
        nav.selectedItemId = R.id.account
        assertEquals(AccountActivity::class.java.name, nextClass())
        nav.selectedItemId = R.id.photos
        assertEquals(PhotoMemoriesActivity::class.java.name, nextClass())
    }

    @Test
    fun homeWithoutActivePetGoesToIntroAndWithStalePetToProfiles() {
        // Starts Home with no pets and no babyMilli.
        start(HomeActivity::class.java)
        assertEquals(app.getString(R.string.no_baby_profiles_found), ShadowToast.getTextOfLatestToast())
        assertEquals(IntroAddBabyActivity::class.java.name, nextClass())

        // 999 names no pet row, so Home treats the active pet as stale and sends the user to
        // profiles.
        prefs.edit().putLong("babyMilli", 999L).commit()
        start(HomeActivity::class.java)
        assertEquals(app.getString(R.string.choose_a_profile), ShadowToast.getTextOfLatestToast())
        assertEquals(BabyProfilesActivity::class.java.name, nextClass())
    }

    @Test
    fun homePetPhotoOpensEditorWhenThereIsNoneElseThePreview() {
        db.addBabyInfo(111L, "Rex", dob2020)
        // With the "111" pref at 1 and no cached file, tapping the photo opens AddBabyActivity in
        // edit mode for pet 111.
        prefs.edit().putLong("babyMilli", 111L).putInt("termsaccept", 1).putLong("111", 1).commit()
        click(start(HomeActivity::class.java), R.id.babyImage)
        val edit = next()!!
        assertEquals(AddBabyActivity::class.java.name, edit.component!!.className)
        assertEquals(111L, edit.getLongExtra("babyMilli", 0))
        assertEquals(1, edit.getIntExtra("editFlag", 0))

        File(app.cacheDir, "images").mkdirs()
        // Once images/111.webp exists, the same tap shows a preview dialog and starts no activity.
        FileOutputStream(File(app.cacheDir, "images/111.webp")).use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP_LOSSY, 70, it)
        }
        click(start(HomeActivity::class.java), R.id.babyImage)
        val preview = ShadowDialog.getLatestDialog()
        assertTrue(preview.isShowing)
        val image = preview.findViewById<ImageView>(R.id.previewImageview)
        // The preview image loads asynchronously, so the test waits for its drawable.
        waitFor { image.drawable != null }
        assertNull(next())
    }

    @Test
    fun profilesListPetsAndSwitchEditAdd() {
        db.addBabyInfo(101L, "Young", dob2020)
        // This pet is born 400 days earlier, so it lists first. That matches the ascending
        // birth-date order checked in databasePetQueriesNameCheckOrderDeleteAndPick.
        db.addBabyInfo(102L, "Old", dob2020 - 86400000L * 400)
        prefs.edit().putLong("babyMilli", 101L).putInt("termsaccept", 1).commit()
        val profiles = start(BabyProfilesActivity::class.java)
        val list = profiles.findViewById<RecyclerView>(R.id.babyListRecyclerview)
        // findViewHolderForAdapterPosition finds only rows that are laid out, and !! fails for any
        // other row.
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        assertEquals(listOf("Old", "Young"), (0..1).map { row(it).findViewById<TextView>(R.id.babyName).text.toString() })

        row(0).findViewById<View>(R.id.editBabyProfileImageview).performClick()
        val edit = next()!!
        assertEquals(AddBabyActivity::class.java.name, edit.component!!.className)
        assertEquals(102L, edit.getLongExtra("babyMilli", 0))
        assertEquals(1, edit.getIntExtra("editFlag", 0))
        click(profiles, R.id.fab)
        val add = next()!!
        assertEquals(AddBabyActivity::class.java.name, add.component!!.className)
        // The add path passes no extras at all, unlike the babyMilli and editFlag extras that edit
        // passes.
        assertNull(add.extras)

        // Tapping a card makes that pet active, then the screen moves on to Home.
        row(0).findViewById<View>(R.id.babyInfoCard).performClick()
        assertEquals(102L, prefs.getLong("babyMilli", 0))
        assertEquals("Old", text(AppHost.follow(profiles) as HomeActivity, R.id.babyName))
    }

    @Test
    fun addPetSignedInWithPhotoThenEditIt() {
        val uid = "pets-add-${System.nanoTime()}"
        prefs.edit().putString("uid", uid).putInt("termsaccept", 1).commit()
        // Reaches AddBabyActivity through the profiles fab, so it starts from the intent the app
        // itself builds.
        val add = start(BabyProfilesActivity::class.java).let { click(it, R.id.fab); AppHost.start(next()!!) } as AddBabyActivity
        // The delete button is hidden while adding a new pet.
        assertEquals(View.GONE, add.findViewById<View>(R.id.deleteButton).visibility)
        type(add, "Bella")
        val dob = pickDate(add, 2023, 5, 10)
        val photo = pickPhoto(add, add.babyMilli, 1000, 1000)
        click(add, R.id.save)

        val milli = add.babyMilli
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
        assertEquals(HomeActivity::class.java.name, nextClass())
        assertEquals(milli, prefs.getLong("babyMilli", 0))
        assertEquals("Bella", db.getBabyInfo(milli).single().babyName)
        // After saving, the cloud node uid/milli holds the name and birth date, and no pet is left
        // pending sync.
        assertEquals(mapOf("babyName" to "Bella", "babyDob" to dob), AppHost.cloud("$uid/$milli"))
        assertEquals(emptyList<String>(), db.getSyncPendingBabyInfoMillis())
        assertEquals("700x700", size(photo))

        val edit = start(AddBabyActivity::class.java, Intent().putExtra("babyMilli", milli).putExtra("editFlag", 1))
        assertEquals("Bella", text(edit, R.id.babaynameEdittext))
        type(edit, "Bella Rose")
        click(edit, R.id.save)
        assertEquals("Bella Rose", db.getBabyInfo(milli).single().babyName)
        assertEquals(mapOf("babyName" to "Bella Rose", "babyDob" to dob), AppHost.cloud("$uid/$milli"))
        assertEquals(HomeActivity::class.java.name, nextClass())
    }

    @Test
    fun deletePetGoesHomeToAnotherPetElseToIntro() {
        val uid = "pets-del-${System.nanoTime()}"
        db.addBabyInfo(101L, "Rex", dob2020)
        db.addBabyInfo(102L, "Max", dob2020)
        db.addBabyDiary(101L, 1600000000000L, "rex entry", "")
        db.addBabyDiary(102L, 1600000000000L, "max entry", "")
        // Only pet 101 gets a cloud node, so its removal on delete can be checked.
        FirebaseDatabase.getInstance().getReference("$uid/101").setValue(DataItemBabyInfo("Rex", dob2020))
        prefs.edit().putString("uid", uid).putLong("babyMilli", 101L).putInt("termsaccept", 1).commit()

        // Opens the edit screen for the pet, taps delete, then confirms with the dialog's
        // deletebtn.
        fun delete(milli: Long) {
            val edit = start(AddBabyActivity::class.java, Intent().putExtra("babyMilli", milli).putExtra("editFlag", 1))
            click(edit, R.id.deleteButton)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.deletebtn).performClick()
        }
        delete(101L)
        assertEquals(listOf("Max"), db.getAllBabyInfosDetailed().map { it.babyName })
        // Deleting a pet removes its diary rows but keeps the other pet's rows.
        assertEquals(0, db.getAllBabyDiary(101L).size)
        assertEquals(1, db.getAllBabyDiary(102L).size)
        assertNull(AppHost.cloud("$uid/101"))
        // The remaining pet becomes the active one.
        assertEquals(102L, prefs.getLong("babyMilli", 0))
        assertEquals(HomeActivity::class.java.name, nextClass())

        delete(102L)
        assertEquals(0, db.countBabyTable())
        // The default -1 makes this pass only if 0 was written, not if the key was removed.
        assertEquals(0L, prefs.getLong("babyMilli", -1))
        assertEquals(IntroAddBabyActivity::class.java.name, nextClass())
    }

    @Test
    fun addPetRejectsEmptyNameMissingBirthdayAndDuplicateName() {
        db.addBabyInfo(101L, "Rex", dob2020)
        val add = start(AddBabyActivity::class.java)
        // Checks run in order: empty name first, then missing birthday, then duplicate name. Each
        // fix lets the next check show.
        click(add, R.id.save)
        assertEquals(app.getString(R.string.enter_baby_name), ShadowToast.getTextOfLatestToast())
        type(add, "Rex")
        click(add, R.id.save)
        assertEquals(app.getString(R.string.enter_baby_birthday), ShadowToast.getTextOfLatestToast())
        pickDate(add, 2021, 2, 5)
        click(add, R.id.save)
        // "Rex" already exists, so saving is refused, the table keeps one row and no screen opens.
        assertEquals(app.getString(R.string.baby_name_exists), ShadowToast.getTextOfLatestToast())
        assertEquals(1, db.countBabyTable())
        assertNull(next())
    }

    @Test
    fun homeHeaderAgeTextsSingularPluralAndNewborn() {
        prefs.edit().putInt("termsaccept", 1).commit()
        val today = LocalDate.now()
        fun age(born: LocalDate): String {
            val milli = born.toDate().time
            // Each pet uses its birth millis as both id and birth date, and its name is unique per
            // date.
            db.addBabyInfo(milli, "Pet $milli", milli)
            prefs.edit().putLong("babyMilli", milli).commit()
            return text(start(HomeActivity::class.java), R.id.babyAge)
        }
        // 8 days reads as 1 week 1 day, and the part in parentheses counts whole weeks.
        assertEquals("1 week 1 day  (1 week) old", age(today.minusDays(8)))
        assertEquals("2 weeks 2 days  (2 weeks) old", age(today.minusDays(16)))
        // Going back from the first of the current month avoids short-month clamping. The leftover
        // days change with today's date, hence startsWith.
        assertTrue(age(today.withDayOfMonth(1).minusMonths(1).minusYears(1)).startsWith("1 year 1 month "))
        assertTrue(age(today.withDayOfMonth(1).minusMonths(2).minusYears(2)).startsWith("2 years 2 months "))
        // A pet born today yields only whitespace.
        assertEquals("", age(today).trim())
    }

    @Test
    fun profilesAdRowsOnlyForUsersWhoAreNotPremium() {
        // dob2020 + i gives each pet a different birth time, so the list order is Pet1 to Pet4.
        for (i in 1..4) db.addBabyInfo(100L + i, "Pet$i", dob2020 + i)
        val free = rows(start(BabyProfilesActivity::class.java), R.id.babyListRecyclerview)
        assertEquals(5, free.itemCount)
        // With four pets, a free user gets five rows, and the only ad row sits at position 3.
        assertEquals(listOf(3), (0 until 5).filter { free.getItemViewType(it) == RecyclerAdapterBabyList.VIEW_TYPE_AD })

        // With premiumuser set to 1, the list shows only the four pets.
        prefs.edit().putInt("premiumuser", 1).commit()
        val paid = rows(start(BabyProfilesActivity::class.java), R.id.babyListRecyclerview)
        assertEquals(4, paid.itemCount)
        assertTrue((0 until 4).none { paid.getItemViewType(it) == RecyclerAdapterBabyList.VIEW_TYPE_AD })
    }

    @Test
    fun databasePetQueriesNameCheckOrderDeleteAndPick() {
        db.addBabyInfo(1L, "Rex", 3000L)
        db.addBabyInfo(2L, "Max", 1000L)
        db.addBabyInfo(3L, "Zoe", 2000L)
        // The list is ordered by birth date ascending: Max at 1000, Zoe at 2000, Rex at 3000.
        assertEquals(listOf("Max", "Zoe", "Rex"), db.getAllBabyInfosDetailed().map { it.babyName })
        // The check returns 1 when a pet whose id differs from the second argument has the name.
        // It returns 0 for the pet's own name and for an unused name.
        assertEquals(1, db.isBabyNamePresentInInfo("Rex", 2L))
        assertEquals(0, db.isBabyNamePresentInInfo("Rex", 1L))
        assertEquals(0, db.isBabyNamePresentInInfo("Bob", 2L))

        db.deleteBaby(2L)
        db.deleteBaby(1L)
        assertEquals(listOf(3L), db.getAllBabyInfosDetailed().map { it.babyMilli })
        // Only pet 3 is left, so the random pick has a single choice.
        assertEquals(3L, db.getRandomBabyMilli())
    }

    @Test
    fun reusedProfileRowShowsOnlyItsOwnPetsPhoto() {
        val uid = "pets-rows-${System.nanoTime()}"
        db.addBabyInfo(101L, "Rex", dob2020) // photo only in the cloud
        db.addBabyInfo(102L, "Max", dob2020 + 1) // photo in the cache
        db.addBabyInfo(103L, "Zoe", dob2020 + 2) // known to have no photo
        fun photo(f: File, w: Int, h: Int) = f.apply { parentFile!!.mkdirs() }.outputStream().use {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, it)
        }
        photo(File(app.cacheDir, "images/102.webp"), 60, 20)
        val cloud = File(app.cacheDir, "rex.png").also { photo(it, 40, 30) }
        // Rex's photo is stored only in Firebase Storage under this uid. After sign-in, his row
        // downloads it to images/101.webp.
        FirebaseStorage.getInstance().reference.child("diary/$uid/profilepic/101.webp").putFile(Uri.fromFile(cloud))
        prefs.edit().putLong("103", 1).putInt("termsaccept", 1).commit()
        val list = start(BabyProfilesActivity::class.java).findViewById<RecyclerView>(R.id.babyListRecyclerview)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i) as RecyclerAdapterBabyList.ItemHolder
        // Zoe's row shows the plain image. The comparison uses constantState because drawable
        // instances differ.
        val plain = row(2).babyImage.drawable.constantState

        // Max's row, once his cached photo shows, is reused for Zoe.
        val max = row(1)
        waitFor { max.babyImage.drawable.let { it != null && it.constantState != plain } }
        // Rebinding the holder to Zoe must replace Max's photo with the plain image.
        list.adapter!!.bindViewHolder(max, 2)
        assertEquals(plain, max.babyImage.drawable?.constantState)

        // After sign-in Rex's row asks the cloud for his photo and is reused for Zoe before it arrives.
        prefs.edit().putString("uid", uid).commit()
        val rex = row(0)
        // Binding to Rex starts the cloud load, and rebinding to Zoe happens before it ends. When
        // the download lands, the row must still show Zoe's plain image.
        list.adapter!!.bindViewHolder(rex, 0)
        list.adapter!!.bindViewHolder(rex, 2)
        waitFor { File(app.cacheDir, "images/101.webp").length() > 0 }
        assertEquals(plain, rex.babyImage.drawable?.constantState)
    }
}

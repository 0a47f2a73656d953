/*
 * Drives the diary's screens under Robolectric: writing with the draft buffer, editing, reading,
 * sharing, printing, the recycle bin, search, the photos tab, ad rows, printing a span of days and
 * moving an entry's cloud copy. Helpers add pets and entries straight through DatabaseHandler and
 * place real PNG files in cache/images. They also lay out RecyclerViews so their rows exist. Two
 * nested classes give the host what it lacks: decoding a photo from a file descriptor, and a
 * gallery provider. Some tests make Glide run inline; tearDown after every test restores the
 * default.
 */
package com.elnoto.petphotodiarywithpetcare

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.executor.GlideExecutor
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.common.util.concurrent.MoreExecutors
import com.google.firebase.storage.FirebaseStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.util.Calendar
import java.util.concurrent.ExecutorService

/**
 * FdImageDecoder is installed for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EntriesTest.FdImageDecoder::class])
class EntriesTest {
    private val app get() = AppHost.app
    private val db by lazy { DatabaseHandler(app) }
    /**
     * The active pet's key; entries are stored under it, and pet + 1 serves as a profile that does
     * not exist.
     */
    private val pet = 1_600_000_000_000L
    private val t = 1_705_752_000_000L // 20 Jan 2024 12:00 UTC, far from any DST change

    private fun prefs() = app.getSharedPreferences("pref", 0)

    /** A pet as onboarding leaves it: its row, the active-pet pref, and the terms answered. */
    private fun seedPet() {
        // The birth date is 10 days before t, which is what makes the age shown by
        // ReadMemoryActivity "1 week 3 days".
        db.addBabyInfo(pet, "Rex", t - 10 * DAY)
        prefs().edit().putLong("babyMilli", pet).putInt("termsaccept", 1).commit()
    }

    /**
     * The row id is looked up by pet and time, so two entries of one pet must not share a time; a
     * miss returns 0.
     */
    private fun entry(time: Long, text: String, media: String = ""): Int {
        db.addBabyDiary(pet, time, text, media)
        return db.getJournalPresentId(pet, time)
    }

    private fun photo(name: String): String {
        // The app reads entry photos from cache/images; the share Uri and the saved-file checks
        // rely on this folder.
        val dir = File(app.cacheDir, "images").apply { mkdirs() }
        png(File(dir, name), 40, 30)
        return name
    }

    // A real PNG file, as a gallery would hand over.
    private fun png(f: File, w: Int, h: Int) = javax.imageio.ImageIO.write(java.awt.image.BufferedImage(w, h, 1), "png", f)

    private fun start(cls: Class<*>, id: Int? = null): Activity =
        AppHost.start(Intent(app, cls).apply { if (id != null) putExtra("id", id) })

    /**
     * Each call takes the next started intent off the queue, so the order of calls must match the
     * order in which activities started.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity

    private fun rows(rv: RecyclerView): List<View> {
        // Without a measure and a layout pass, the RecyclerView has no children. The width is
        // fixed at 1080 px, and the height may grow up to 5000 px, so every row of these short
        // lists is laid out.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5000, MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    // The host has no print service: PrintManager.print only logs that, which shows the app asked.
    private fun printRequests() = ShadowLog.getLogsForTag("PrintManager").size

    /**
     * idle() runs the work the click posted to the main looper before the test checks the result.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); AppHost.idle() }
    private fun homeRows(home: Activity) = rows(home.findViewById(R.id.diaryContentRecyclerview))
    private fun host(row: View): View = row.findViewById(R.id.hostRelativelayout)
    private fun dialogButton(which: Int) { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick(); AppHost.idle() }
    private fun menu(item: Int) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly with the item, as a tap on that menu entry would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item)); AppHost.idle()
    }
    /**
     * The app starts a chooser, and the intent it wraps is under EXTRA_INTENT.
     */
    private fun chosen(): Intent = next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    private fun nav(a: Activity, item: Int) { a.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item; AppHost.idle() }
    private fun pickDate(a: Activity, field: Int, y: Int, m: Int, d: Int) {
        click(a, field)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(y, m, d)
        // Pressing OK runs the activity's own date listener with the updated date.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); AppHost.idle()
    }

    /**
     * Local time with a 0-based month; at(0, 12, 23) is 12 Jan 2024 at 23:00 local.
     */
    private fun at(m: Int, d: Int, h: Int) = Calendar.getInstance().apply { clear(); set(2024, m, d, h, 0) }.timeInMillis

    /**
     * The draft text is saved to prefs as it is typed. The first tap on the photo button only
     * requests READ_MEDIA_IMAGES. Once it is granted, the dialog's negative button leads to the
     * pick intent. The picked 1400×1050 PNG is copied into the cache under a new name, stored in
     * the buffer as "name, ". A second CreateMemoryActivity restores both the text and the photo.
     * Saving writes the entry, marks the photo cached, returns to Home and empties the buffer.
     */
    @Test
    fun writeEntryWithPhotoFromHomeFab() {
        seedPet()
        val home = start(HomeActivity::class.java)
        click(home, R.id.fab)
        val write = AppHost.follow(home) as CreateMemoryActivity
        write.findViewById<EditText>(R.id.txtcontent).setText("First walk")
        assertEquals("First walk", prefs().getString("writing_buffer_text", ""))
        click(write, R.id.fabimage)
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), shadowOf(write).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        shadowOf(app).clearNextStartedActivities()
        click(write, R.id.fabimage)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppHost.idle()
        val pick = next()
        val picked = File(app.filesDir, "pick.png")
        png(picked, 1400, 1050)
        shadowOf(write).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The copy finishes off the main thread, so this polls for at most 100 rounds of 20 ms.
        for (i in 0 until 100) { if (write.cacheimagenames.isNotEmpty()) break; AppHost.idle(); Thread.sleep(20) }
        val name = write.cacheimagenames.single()
        assertEquals("$name, ", prefs().getString("writing_buffer_images", ""))
        val again = start(CreateMemoryActivity::class.java) as CreateMemoryActivity
        assertEquals("First walk", again.txtcontent.text.toString())
        assertEquals(listOf(name), again.cacheimagenames)
        click(again, R.id.fabdone)
        val id = db.getJournalPresentId(pet, again.journalMilli)
        assertEquals("First walk", db.getTextContent(id))
        assertEquals("$name, ", db.getMediaContent(id))
        assertEquals(1, db.isImageCachePresent(name))
        assertTrue(File(app.cacheDir, "images/$name").length() > 0)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(HomeActivity::class.java.name, next().component!!.className)
        assertEquals("", prefs().getString("writing_buffer_text", "x"))
    }

    /**
     * A draft photo waiting in the buffer must not join an existing entry being edited. From the
     * long-press menu the text-only entry shows no photos and saves with empty media. Opened from
     * the read screen, the entry with a photo shows only own.webp. Editing never adds a third
     * entry.
     */
    @Test
    fun editEntryFromHomeLongPressAndFromReadKeepsOnlyItsOwnPhotos() {
        seedPet()
        val id = entry(t, "Old text")
        val withPhoto = entry(t - DAY, "Walk", "${photo("own.webp")}, ")
        fun draftWithPhoto() = prefs().edit().putString("writing_buffer_images", "${photo("draft.webp")}, ").commit()
        draftWithPhoto()
        val home = start(HomeActivity::class.java)
        host(homeRows(home)[0]).performLongClick()
        menu(R.id.edit)
        val edit = AppHost.follow(home) as CreateMemoryActivity
        val txt = edit.findViewById<EditText>(R.id.txtcontent)
        assertEquals("Old text", txt.text.toString())
        assertEquals(0, edit.findViewById<RecyclerView>(R.id.images).adapter!!.itemCount)
        txt.setText("New text")
        click(edit, R.id.fabdone)
        assertEquals("New text", db.getTextContent(id))
        assertEquals("", db.getMediaContent(id))
        assertEquals(2, db.countBabyDiary(pet))
        draftWithPhoto()
        shadowOf(app).clearNextStartedActivities()
        click(start(ReadMemoryActivity::class.java, withPhoto), R.id.editNote)
        val i = next()
        assertEquals(CreateMemoryActivity::class.java.name, i.component!!.className)
        assertEquals(withPhoto, i.getIntExtra("id", -1))
        val again = AppHost.start(i) as CreateMemoryActivity
        assertEquals(1, again.findViewById<RecyclerView>(R.id.images).adapter!!.itemCount)
        click(again, R.id.fabdone)
        assertEquals("own.webp, ", db.getMediaContent(withPhoto))
    }

    /**
     * The preview opens at the first of two photos, so previous is hidden; after next, it sits on
     * the last photo and next is hidden. Sharing sends a FileProvider Uri for the shown file.
     * Saving inserts into the gallery under "Pictures", and the bytes land in the file that
     * Gallery maps to insert number 1.
     */
    @Test
    fun readEntryFromHomeWithPhotoPreview() {
        seedPet()
        val a = photo("1.webp"); val b = photo("2.webp")
        val id = entry(t, "Vet visit", "$a, $b, ")
        val home = start(HomeActivity::class.java)
        host(homeRows(home)[0]).performClick()
        val read = AppHost.follow(home) as ReadMemoryActivity
        assertEquals(id, read.idValue)
        assertEquals(java.text.SimpleDateFormat("EEEE, dd MMM yyyy hh:mm aa").format(java.util.Date(t)), read.title.text.toString())
        assertEquals("Vet visit", read.note.text.toString())
        // t minus the birth date at t - 10 days is 10 days, read as 1 week and 3 days.
        assertEquals("1 week 3 days  old", read.daysOldTextview.text.toString())
        val strip = rows(read.images)
        assertEquals(2, strip.size)
        strip[0].findViewById<View>(R.id.diarycard).performClick()
        val preview = read.imagesAdapter
        assertTrue(preview.previewDialog!!.isShowing)
        assertEquals(View.GONE, preview.previousbutton.visibility)
        preview.nextbutton.performClick()
        assertEquals(View.VISIBLE, preview.previousbutton.visibility)
        assertEquals(View.GONE, preview.nextbutton.visibility)
        preview.shareimage.performClick()
        val send = chosen()
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.elnoto.petphotodiarywithpetcare.provider", shared.authority)
        assertTrue(shared.path!!.endsWith("/images/2.webp"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        preview.saveimage.performClick()
        assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast())
        assertEquals("Pictures", gallery.saved.single().getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertTrue(File(app.cacheDir, "gallery1").length() > 0)
    }

    @Test
    fun shareEntryText() {
        seedPet()
        val read = start(ReadMemoryActivity::class.java, entry(t, "Vet visit"))
        click(read, R.id.shareNote)
        val send = chosen()
        assertEquals("text/plain", send.type)
        assertEquals("Vet visit", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())
    }

    /**
     * The note text is HTML-escaped, and each photo is embedded as a base64 PNG. Nothing is
     * printed until the page reports it has finished loading. With premiumuser = 1 the purchase
     * footer is left out.
     */
    @Test
    fun printOneEntryWithFooterOnlyForNonPremium() {
        seedPet()
        val id = entry(t, "Vet <visit>", "${photo("1.webp")}, ")
        val read = start(ReadMemoryActivity::class.java, id) as ReadMemoryActivity
        click(read, R.id.printNote)
        val html = shadowOf(read.mWebView).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("Vet &lt;visit&gt;"))
        assertTrue(html.contains("<img src=\"data:image/png;base64,"))
        assertTrue(html.contains("Please purchase Premium"))
        assertEquals(0, printRequests())
        read.mWebView.webViewClient.onPageFinished(read.mWebView, "about:blank")
        assertEquals(1, printRequests())
        prefs().edit().putInt("premiumuser", 1).commit()
        val paid = start(ReadMemoryActivity::class.java, id) as ReadMemoryActivity
        click(paid, R.id.printNote)
        assertTrue(!shadowOf(paid.mWebView).lastLoadDataWithBaseURL.data.contains("Premium"))
    }

    /**
     * a is marked cached first; deleting its entry moves it from the image cache to the delete
     * cache, and the entry with its media goes to the bin. The remaining "Walk" is then deleted
     * through the home long-press menu. The bin lists the newer one first.
     */
    @Test
    fun deleteEntryFromReadAndFromHomeLongPressMovesItToBin() {
        seedPet()
        val a = photo("1.webp"); db.addImageCache(a)
        val id = entry(t, "Vet visit", "$a, ")
        entry(t + MIN, "Walk")
        click(start(ReadMemoryActivity::class.java, id), R.id.deleteNote)
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(HomeActivity::class.java.name, next().component!!.className)
        assertEquals(0, db.isImageCachePresent(a))
        assertEquals(1, db.isImageDeleteCachePresent(a))
        val home = start(HomeActivity::class.java)
        host(homeRows(home)[0]).performLongClick()
        menu(R.id.delete)
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(0, db.countBabyDiary(pet))
        assertEquals(listOf("Walk" to t + MIN, "Vet visit" to t), db.getAllBabyDiaryBin().map { it.textContent to it.contentTimeMilli })
        assertEquals("$a, ", db.getAllBabyDiaryBin()[1].mediaContent)
    }

    /**
     * Bin rows are newest first, so the first recover takes "C" back at its own time, t + 2
     * minutes. The next bin's first row is "B", which is deleted for good, leaving "A" until the
     * bin is cleared.
     */
    @Test
    fun recycleBinFromSettingsRestoreDeleteAndClear() {
        seedPet()
        listOf("A", "B", "C").forEachIndexed { i, s -> db.addBabyDiaryBin(pet, t + i * MIN, s, "") }
        val settings = start(SettingsActivity::class.java)
        click(settings, R.id.recyclebinlin)
        val bin = AppHost.follow(settings) as RecycleBinActivity
        host(rows(bin.diaryContentRecyclerview)[0]).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.recoverbtn).performClick()
        assertEquals("Recovered", ShadowToast.getTextOfLatestToast())
        assertEquals(HomeActivity::class.java.name, next().component!!.className)
        assertEquals("C", db.getTextContent(db.getJournalPresentId(pet, t + 2 * MIN)))
        val bin2 = start(RecycleBinActivity::class.java) as RecycleBinActivity
        host(rows(bin2.diaryContentRecyclerview)[0]).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.deletebtn).performClick()
        assertEquals(listOf("A"), db.getAllBabyDiaryBin().map { it.textContent })
        val bin3 = start(RecycleBinActivity::class.java)
        click(bin3, R.id.deleteButton)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.clearbinbtn).performClick()
        assertEquals(0, db.getAllBabyDiaryBin().size)
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast())
    }

    /**
     * One bin entry's time is already taken by a diary entry of the same pet, and the other
     * belongs to pet + 1, which has no profile. Both are refused with the same toast, and neither
     * the bin nor the diaries change.
     */
    @Test
    fun recoverRefusedWithoutPetOrWhenTimeTaken() {
        seedPet()
        entry(t, "Here")
        db.addBabyDiaryBin(pet, t, "Same time", "")
        db.addBabyDiaryBin(pet + 1, t + MIN, "No pet", "")
        val bin = start(RecycleBinActivity::class.java) as RecycleBinActivity
        for (row in rows(bin.diaryContentRecyclerview)) {
            host(row).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.recoverbtn).performClick()
            assertEquals("Cannot recover: a memory exists at the same time, or its pet profile is gone.", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(2, db.getAllBabyDiaryBin().size)
        assertEquals(1, db.countBabyDiary(pet))
        assertEquals(0, db.countBabyDiary(pet + 1))
    }

    /**
     * "walk" matches both entries starting with it in either case, but not "Vet visit"; the newer
     * one is first. So found[1] is the park walk, whose id the read screen receives. An empty
     * field leaves no rows.
     */
    @Test
    fun searchFromHomeListsPrefixMatchesAndOpensOne() {
        seedPet()
        val walk = entry(t, "Walk in the park"); entry(t + MIN, "Vet visit"); entry(t + 2 * MIN, "walked again")
        val home = start(HomeActivity::class.java)
        click(home, R.id.searchbtn)
        val search = AppHost.follow(home)
        val field = search.findViewById<EditText>(R.id.searchEdittext)
        val list = search.findViewById<RecyclerView>(R.id.searchRecyclerview)
        field.setText("walk")
        val found = rows(list)
        assertEquals(listOf("walked again", "Walk in the park"), found.map { it.findViewById<TextView>(R.id.diarynote).text.toString() })
        host(found[1]).performClick()
        assertEquals(walk, next().getIntExtra("id", -1))
        field.setText("")
        assertEquals(0, list.adapter!!.itemCount)
    }

    /**
     * getJournalPresentId matches pet and exact time, so t + 1 ms finds nothing. Search and the
     * photo list skip "A walk" and the other pet. getPrintableDates includes both bounds,
     * ascending, even when start equals end. Two bin entries at one time are both kept, the
     * later-added first.
     */
    @Test
    fun databaseQueriesTheJobsRestOn() {
        val other = pet + 1
        db.addBabyDiary(pet, t, "Walk in the park", "a.webp, ")
        db.addBabyDiary(pet, t + MIN, "A walk", "")
        db.addBabyDiary(other, t, "walk of the other pet", "b.webp, ")
        db.addBabyDiary(pet, t + 2 * MIN, "WALKED", "c.webp, ")
        val mine = db.getJournalPresentId(pet, t)
        assertTrue(mine > 0)
        assertTrue(db.getJournalPresentId(other, t) !in listOf(0, mine))
        assertEquals(0, db.getJournalPresentId(pet, t + 1))
        assertEquals(listOf("WALKED", "Walk in the park"), db.getSearchBabyDiary(pet, "walk").map { it.textContent })
        assertEquals(listOf(t + MIN, t + 2 * MIN), db.getPrintableDates(pet, t + MIN, t + 2 * MIN))
        assertEquals(listOf(t), db.getPrintableDates(pet, t, t))
        assertEquals(listOf("WALKED", "Walk in the park"), db.getAllBabyDiaryWithImages(pet).map { it.textContent })
        db.addBabyDiaryBin(pet, t, "first", "")
        db.addBabyDiaryBin(pet, t, "second", "")
        assertEquals(listOf("second", "first"), db.getAllBabyDiaryBin().map { it.textContent })
    }

    /**
     * An empty note is refused. A note at a time already taken asks whether to change the time.
     * The first negative answer declines that and the second discards the draft: the activity
     * finishes, nothing is added and the buffer is emptied.
     */
    @Test
    fun saveRefusesEmptyEntryAndAsksOnSameMinuteThenDiscards() {
        seedPet()
        val write = start(CreateMemoryActivity::class.java) as CreateMemoryActivity
        click(write, R.id.fabdone)
        assertEquals("Please write something", ShadowToast.getTextOfLatestToast())
        assertEquals(0, db.countBabyDiary(pet))
        entry(write.journalMilli, "Taken")
        write.findViewById<EditText>(R.id.txtcontent).setText("Second")
        click(write, R.id.fabdone)
        assertEquals(app.getString(R.string.note_exists_change_time), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(write.isFinishing)
        assertEquals(1, db.countBabyDiary(pet))
        assertEquals("", prefs().getString("writing_buffer_text", "x"))
    }

    /**
     * Times are relative to now so the headers are stable: 430 days back reads "1 year 2 months
     * ago", and the text-only entry is left out. The preview's read button opens that entry by id.
     * The home tab finishes the photos screen.
     */
    @Test
    fun photosTabListsEntriesWithPhotosUnderMonthHeaders() {
        seedPet()
        val now = System.currentTimeMillis()
        entry(now, "Recent", "${photo("1.webp")}, ")
        entry(now - MIN, "Text only")
        val old = entry(now - 430 * DAY, "Old", "${photo("2.webp")}, ")
        val home = start(HomeActivity::class.java)
        nav(home, R.id.photos)
        val photos = AppHost.follow(home) as PhotoMemoriesActivity
        val list = rows(photos.findViewById(R.id.photosRecyclerview))
        assertEquals(listOf("This month", "1 year 2 months ago"), list.map { it.findViewById<TextView>(R.id.dateTextview).text.toString() })
        val strip = list[1].findViewById<RecyclerView>(R.id.imagesRecyclerview)
        rows(strip)[0].findViewById<View>(R.id.diarycard).performClick()
        val preview = strip.adapter as RecyclerAdapterImagesRead
        assertTrue(preview.previewDialog!!.isShowing)
        preview.readjournal.performClick()
        val read = next()
        assertEquals(ReadMemoryActivity::class.java.name, read.component!!.className)
        assertEquals(old, read.getIntExtra("id", -1))
        nav(photos, R.id.account)
        assertEquals(AccountActivity::class.java.name, next().component!!.className)
        nav(photos, R.id.home)
        assertEquals(HomeActivity::class.java.name, next().component!!.className)
        assertTrue(photos.isFinishing)
    }

    /**
     * With 7 entries, a non-premium list gets one ad row at index 6, marked by media "-", making 8
     * rows. Premium leaves the 7 entries alone.
     */
    @Test
    fun adRowsInHomeAndPhotosOnlyForNonPremium() {
        seedPet()
        repeat(7) { entry(t + it * MIN, "e$it", "p$it.webp, ") }
        fun counts() = listOf(
            (start(HomeActivity::class.java).findViewById<RecyclerView>(R.id.diaryContentRecyclerview).adapter as RecyclerAdapterHome).list,
            (start(PhotoMemoriesActivity::class.java).findViewById<RecyclerView>(R.id.photosRecyclerview).adapter as RecyclerAdapterPhotoMemories).list
        ).map { l -> l.count { it.mediaContent == "-" } to l.size }
        assertEquals(listOf(1 to 8, 1 to 8), counts())
        prefs().edit().putInt("premiumuser", 1).commit()
        assertEquals(listOf(0 to 7, 0 to 7), counts())
    }

    /**
     * The span 10 to 12 Jan includes the entry at 12 Jan 23:00, because the end day counts whole.
     * It excludes 13 Jan 00:00, one millisecond past the end bound, and the other pet's entry at
     * the same time. February holds nothing, so a toast shows and the last WebView stays in place.
     */
    @Test
    fun advancedPrintFromSettingsPrintsTheSpanOldestFirst() {
        seedPet()
        entry(at(0, 12, 23), "Second day"); entry(at(0, 10, 0), "First day"); entry(at(0, 13, 0), "Outside")
        db.addBabyDiary(pet + 1, at(0, 10, 0), "Other pet", "")
        val settings = start(SettingsActivity::class.java)
        click(settings, R.id.advancedprintlin)
        val print = AppHost.follow(settings) as AdvancedPrintActivity
        pickDate(print, R.id.startDate, 2024, 0, 10)
        pickDate(print, R.id.endDate, 2024, 0, 12)
        click(print, R.id.print)
        val web = print.mWebView
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(html.indexOf("First day") in 0 until html.indexOf("Second day"))
        assertTrue(!html.contains("Outside") && !html.contains("Other pet"))
        assertTrue(html.contains("Please purchase Premium"))
        web.webViewClient.onPageFinished(web, "about:blank")
        assertEquals(1, printRequests())
        prefs().edit().putInt("premiumuser", 1).commit()
        click(print, R.id.print)
        assertTrue(!shadowOf(print.mWebView).lastLoadDataWithBaseURL.data.contains("Premium"))
        val last = print.mWebView
        pickDate(print, R.id.startDate, 2024, 1, 1)
        pickDate(print, R.id.endDate, 2024, 1, 2)
        click(print, R.id.print)
        assertEquals("No entries between these dates", ShadowToast.getTextOfLatestToast())
        assertTrue(print.mWebView === last)
    }

    /**
     * With a uid in prefs, the entry's cloud copy lives under uid/pet/diary/time. Confirming the
     * date opens the time picker. Saving moves the copy to the new time's key and removes the old
     * one.
     */
    @Test
    fun editEntryTimeMovesItsCloudCopy() {
        seedPet()
        prefs().edit().putString("uid", "move-uid").commit()
        val id = entry(t, "Walk")
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("move-uid/$pet/diary/$t/textContent").setValue("Walk")
        val edit = start(CreateMemoryActivity::class.java, id)
        pickDate(edit, R.id.txtdate, 2024, 0, 21)
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(10, 0)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        click(edit, R.id.fabdone)
        assertEquals(at(0, 21, 10), db.getContentTimeMilli(id))
        assertEquals("Walk", AppHost.cloud("move-uid/$pet/diary/${at(0, 21, 10)}/textContent"))
        assertEquals(null, AppHost.cloud("move-uid/$pet/diary/$t"))
    }

    /**
     * The host's part: on SDK 35 Robolectric's legacy graphics open no ImageDecoder on a file
     * descriptor (a photo Uri); read the descriptor as the stream it decodes elsewhere.
     */
    @Implements(ImageDecoder::class, isInAndroidSdk = false)
    class FdImageDecoder : ShadowImageDecoder() {
        /**
         * Replaces the native creator used for descriptor sources: it wraps the descriptor in a
         * FileInputStream and passes it to the stream-based creator with an 8192-byte scratch
         * buffer.
         */
        companion object {
            @JvmStatic @Implementation
            fun nCreate(fd: FileDescriptor, length: Long, animated: Boolean, source: ImageDecoder.Source): ImageDecoder =
                ImageDecoder_nCreateInputStream(FileInputStream(fd), ByteArray(8192), source)
        }
    }

    /** The host's gallery: it takes what a device's MediaProvider takes (the app sends "image/jpg"). */
    class Gallery : ContentProvider() {
        /**
         * The values of each insert, in order; the test reads RELATIVE_PATH from them.
         */
        val saved = ArrayList<ContentValues>()
        override fun onCreate() = true
        /**
         * The returned Uri ends in the insert count, so the first insert is .../1.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri { saved += values!!; return Uri.withAppendedPath(uri, "${saved.size}") }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "gallery" + uri.lastPathSegment), ParcelFileDescriptor.parseMode(mode))
        /**
         * The app's save path uses only insert and openFile; the other operations answer nothing.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Row 0 shows the cached c.webp. Its holder is then bound to a row whose photo is only in the
     * cloud, and at once to a row whose photo is nowhere. When the first download ends, it must
     * not appear in that holder. Home and the bin list the rows by list item, and the read and
     * edit screens use their photo strips; the bin lists its newest entry, which holds c, first.
     */
    @Test
    fun fastScrollShowsEachRowOnlyItsOwnPhoto() {
        seedPet(); glideInline()
        val c = photo("c.webp")
        entry(t, "C", "$c, "); entry(t - MIN, "R", "r1.webp, "); entry(t - 2 * MIN, "M", "m.webp, ")
        val home = scrolled(start(HomeActivity::class.java).findViewById(R.id.diaryContentRecyclerview), R.id.imgnote, "r1.webp")
        listOf("m.webp", "r2.webp", c).forEachIndexed { i, p -> db.addBabyDiaryBin(pet, t + i * MIN, "$i", "$p, ") }
        val bin = scrolled((start(RecycleBinActivity::class.java) as RecycleBinActivity).diaryContentRecyclerview, R.id.imgnote, "r2.webp")
        val read = start(ReadMemoryActivity::class.java, entry(t + DAY, "Read", "$c, r3.webp, m.webp, ")) as ReadMemoryActivity
        val edit = start(CreateMemoryActivity::class.java, entry(t + 2 * DAY, "Edit", "$c, r4.webp, m.webp, ")) as CreateMemoryActivity
        val strips = listOf(read.images, edit.images).mapIndexed { i, rv -> scrolled(rv, R.id.img, "r${i + 3}.webp") }
        assertEquals(listOf(null, null, null, null), listOf(home, bin) + strips)
    }

    /**
     * r.webp is only in the cloud and m.webp is nowhere; moving to m before r's download ends must
     * leave the preview empty.
     */
    @Test
    fun previewNextBeforeTheDownloadEndsShowsOnlyTheNextPhoto() {
        seedPet(); glideInline()
        val read = start(ReadMemoryActivity::class.java, entry(t, "Read", "r.webp, m.webp, ")) as ReadMemoryActivity
        val card = rows(read.images)[0].findViewById<View>(R.id.diarycard)
        cloudPhoto("r.webp")
        card.performClick()
        read.imagesAdapter.nextbutton.performClick()
        AppHost.idle()
        assertEquals(null, read.imagesAdapter.dialog_imageview.drawable)
    }

    /**
     * Both photos fall in the same month, so the second row hides its header. Binding that holder
     * to position 0 must show the header and separator again.
     */
    @Test
    fun photosTabFirstRowKeepsItsHeaderWhenRecycled() {
        seedPet()
        val now = System.currentTimeMillis()
        entry(now, "A", "${photo("1.webp")}, "); entry(now - MIN, "B", "${photo("2.webp")}, ")
        val list = start(PhotoMemoriesActivity::class.java).findViewById<RecyclerView>(R.id.photosRecyclerview)
        val second = list.getChildViewHolder(rows(list)[1]) as RecyclerAdapterPhotoMemories.ItemHolder
        assertEquals(View.GONE, second.dateTextview.visibility)
        list.adapter!!.onBindViewHolder(second, 0)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(second.dateTextview.visibility, second.separaterView.visibility))
    }

    /**
     * Under a locale with its own digits, the header is still computed and reads "This month".
     */
    @Test
    @Config(qualifiers = "ar-rEG")
    fun photosTabOpensUnderALocaleWithItsOwnDigits() {
        seedPet()
        entry(System.currentTimeMillis(), "A", "${photo("1.webp")}, ")
        val list = rows(start(PhotoMemoriesActivity::class.java).findViewById(R.id.photosRecyclerview))
        assertEquals(listOf("This month"), list.map { it.findViewById<TextView>(R.id.dateTextview).text.toString() })
    }

    /** Glide decodes on the thread that asks, as in its own tests, so an idle() runs each download to its end. */
    private fun glideInline() {
        // The constructor taking an ExecutorService is not public, hence reflection; a direct
        // executor runs each job on the thread that submits it.
        val inline = GlideExecutor::class.java.getDeclaredConstructor(ExecutorService::class.java)
            .apply { isAccessible = true }.newInstance(MoreExecutors.newDirectExecutorService())
        Glide.init(app, GlideBuilder().setSourceExecutor(inline).setDiskCacheExecutor(inline))
    }

    /**
     * Without this, the inline Glide set by one test would carry into the next.
     */
    @After
    fun glideDefault() = Glide.tearDown()

    /** A photo in the cloud of a newly signed-in account, not yet on this device. */
    private fun cloudPhoto(name: String) {
        // A new uid on each call gives each photo a fresh account folder in storage.
        val uid = "u${System.nanoTime()}"
        prefs().edit().putString("uid", uid).commit()
        val f = File(app.filesDir, name).also { png(it, 20, 10) }
        FirebaseStorage.getInstance().reference.child("diary/$uid/$name").putFile(Uri.fromFile(f))
    }

    /**
     * A fast scroll over rows 0 to 2 of [rv] (a cached photo, [remote] only in the cloud, a photo not
     * there yet): the holder showing row 0 is bound to row 1 and at once to row 2, then row 1's
     * download ends. Returns what the holder's [img] shows.
     */
    private fun scrolled(rv: RecyclerView, img: Int, remote: String): Drawable? {
        val row = rows(rv)[0]
        // The cached photo must be shown before the fast scroll, or a null result at the end would
        // prove nothing.
        assertTrue(row.findViewById<ImageView>(img).drawable != null)
        cloudPhoto(remote)
        @Suppress("UNCHECKED_CAST") val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Two binds with no layout or idle in between, as in a fast scroll; only then does idle()
        // let the first download finish.
        adapter.onBindViewHolder(rv.getChildViewHolder(row), 1)
        adapter.onBindViewHolder(rv.getChildViewHolder(row), 2)
        AppHost.idle()
        return row.findViewById<ImageView>(img).drawable
    }

    /**
     * DAY is 24 × 60 × 60 × 1000 ms, and MIN is 60 × 1000 ms.
     */
    companion object { const val DAY = 86_400_000L; const val MIN = 60_000L }
}

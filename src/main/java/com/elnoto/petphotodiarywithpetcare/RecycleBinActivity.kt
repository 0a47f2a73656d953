/*
 * Shows the diary entries held in the recycle bin and lets the user empty it. onCreate reads the
 * theme, babyMilli, uid and premium flag from the "pref" preferences, applies the theme, then
 * loads every bin entry from DatabaseHandler into a one-column list backed by RecyclerAdapterBin.
 * For non-premium users, placeholder items are mixed into that list first. The delete button opens
 * a confirm dialog; confirming wipes the bin table and restarts this activity so the list is
 * rebuilt from the now-empty data.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RecycleBinActivity : AppCompatActivity() {
    lateinit var diaryContentRecyclerview: RecyclerView
    lateinit var gridLayoutManager: GridLayoutManager
    lateinit var prefs: SharedPreferences
    lateinit var emptyDataTextview:TextView

    lateinit var toolbar: Toolbar

    lateinit var deleteButton:ImageView
    lateinit var db: DatabaseHandler
    var babyMilli: Long = 0
    lateinit var uid: String



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)

        val currentTheme = prefs.getInt("theme", R.style.WhiteTheme)
        babyMilli = prefs.getLong("babyMilli", 0L)
        uid = prefs.getString("uid", "").toString()
        val premiumuser = prefs.getInt("premiumuser", 0)

        // The theme must be set before setContentView, or the layout is inflated with the default
        // theme.
        setTheme(currentTheme)
        setContentView(R.layout.activity_recycle_bin)




        db = DatabaseHandler(this@RecycleBinActivity)

        diaryContentRecyclerview = findViewById(R.id.diaryContentRecyclerview)
        emptyDataTextview = findViewById(R.id.emptyDataTextview)
        toolbar = findViewById(R.id.toolbar)
        deleteButton = findViewById(R.id.deleteButton)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }



        if (supportActionBar != null) {
            supportActionBar!!.setTitle(getString(R.string.recyclebin))
        }

        val fetchAllBin = db.getAllBabyDiaryBin()
        // This is checked before any placeholders are added, so the empty message depends only on
        // real bin entries.
        if (fetchAllBin.size == 0) {
            emptyDataTextview.visibility=View.VISIBLE
        }



        if (premiumuser == 0) {
            // The range end is fixed at the starting size, so inserted items do not extend the
            // loop. Each insert shifts later entries right. Example with 7 entries: a placeholder
            // goes in at index 3 (size 8), then another at index 6 (size 9). Lists of 3 or fewer
            // entries get no placeholders.
            for (i in 3 until fetchAllBin.size) {
                if (i % 3 == 0) {
                    fetchAllBin.add(i, DataItemBabyDiary(0, 0L, 0L, "-", "-"))
                }
            }
        }
        // A span count of 1 makes the grid a single-column list.
        gridLayoutManager = GridLayoutManager(this@RecycleBinActivity, 1)
        diaryContentRecyclerview.layoutManager = gridLayoutManager
        val recyclerAdapterBin =
            RecyclerAdapterBin(this, this@RecycleBinActivity, fetchAllBin)
        diaryContentRecyclerview.adapter = recyclerAdapterBin


        deleteButton.setOnClickListener {

            val dialog = Dialog(this@RecycleBinActivity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialogbox_clear_bin)
            dialog.show()

            val clearButton: TextView = dialog.findViewById(R.id.clearbinbtn)
            val cancelButton: TextView = dialog.findViewById(R.id.cancelbtn)

            cancelButton.setOnClickListener {
                dialog.dismiss()
            }

            clearButton.setOnClickListener {
                dialog.dismiss()
                // Only the bin table is cleared. The list held by the adapter is not touched, so
                // the activity is finished and relaunched to show the empty state.
                db.deleteAllBabyDiaryBin()
                finish()
                startActivity(Intent(this, RecycleBinActivity::class.java))
                Toast.makeText(this, this.getString(R.string.cleared_success), Toast.LENGTH_SHORT)
                    .show()
            }
        }

    }

    /**
     * The toolbar's up arrow behaves like the back button. The super result is still returned for
     * every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}

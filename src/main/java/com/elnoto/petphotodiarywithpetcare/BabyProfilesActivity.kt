/*
 * Shows every stored baby profile from DatabaseHandler in a one-column RecyclerView and opens
 * AddBabyActivity from the floating button. onCreate reads the theme and premium state from the
 * "pref" preferences and applies the theme before inflating the layout. For non-premium users it
 * splices placeholder items into the list before handing it to RecyclerAdapterBabyList.
 */
package com.elnoto.petphotodiarywithpetcare

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class BabyProfilesActivity : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var db: DatabaseHandler
    lateinit var babyListRecyclerview:RecyclerView
    var babyMilli:Long = 0
    lateinit var uid:String
    lateinit var fab:FloatingActionButton
    lateinit var gridLayoutManager:GridLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sp = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val selectedTheme = sp.getInt("theme", R.style.WhiteTheme)
        babyMilli = sp.getLong("babyMilli", 0)
        uid = sp.getString("uid", "").toString()
        val premiumUser = sp.getInt("premiumuser", 0)
        // The theme has to be applied before setContentView, otherwise the inflated views keep the
        // default theme.
        setTheme(selectedTheme)
        setContentView(R.layout.activity_baby_profiles)
        db = DatabaseHandler(this)
        toolbar = findViewById(R.id.toolbar)
        babyListRecyclerview = findViewById(R.id.babyListRecyclerview)
        fab = findViewById(R.id.fab)

        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = getString(R.string.manage_baby_profiles)
        }

        //list of all the baby profiles created
        val babyInfoList = db.getAllBabyInfosDetailed()

        //For non-premium users, insert placeholder items among the baby profiles
        if (premiumUser==0) {
            // The range is fixed from the original size while the list grows, so with 7 profiles i
            // runs 3 to 6 and items are inserted at 3 and 6, giving 9 entries; fewer than four
            // profiles get no placeholders.
            for (i in 3 until babyInfoList.size) {
                if (i %3==0) {
                    val listItem = DataItemBabyInfoDetailed(
                        0,
                        0,
                        "-",
                        0
                    )
                    babyInfoList.add(i, listItem)
                }
            }
        }

        //configure recycler with the GridLayoutManager
        gridLayoutManager = GridLayoutManager(this, 1)
        babyListRecyclerview.layoutManager = gridLayoutManager
        val recyclerAdapterBabyList =
            RecyclerAdapterBabyList(this, this, babyInfoList)
        babyListRecyclerview.adapter = recyclerAdapterBabyList

        fab.setOnClickListener {
            val i = Intent(this, AddBabyActivity::class.java)
            startActivity(i)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The up arrow is treated as back, and the call still falls through to super.
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}

package com.elnoto.petphotodiarywithpetcare

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The photos tab: the active profile's entries that hold photos, newest first, under month-age
 * headers drawn by RecyclerAdapterPhotoMemories.
 */
class PhotoMemoriesActivity : AppCompatActivity() {
    lateinit var bottomNavigationView: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        setTheme(prefs.getInt("theme", R.style.WhiteTheme))
        setContentView(R.layout.activity_photo_memories)

        val list = DatabaseHandler(this).getAllBabyDiaryWithImages(prefs.getLong("babyMilli", 0))
        // Ad placeholders go in as on the home screen, every 6th row from 6 on, so the adapter's
        // look back two rows past an ad always finds an entry.
        if (prefs.getInt("premiumuser", 0) == 0) {
            for (index in 6 until list.size step 6) list.add(index, DataItemBabyDiary(0, 0, 0, "-", "-"))
        }
        val photosRecyclerview = findViewById<RecyclerView>(R.id.photosRecyclerview)
        photosRecyclerview.layoutManager = LinearLayoutManager(this)
        photosRecyclerview.adapter = RecyclerAdapterPhotoMemories(this, this, list)

        bottomNavigationView = findViewById(R.id.nav_view)
        bottomNavigationView.selectedItemId = R.id.photos
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.home -> {
                    val i = Intent(this, HomeActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(i)
                    finishAffinity()
                }
                R.id.account -> startActivity(Intent(this, AccountActivity::class.java))
            }
            true
        }
    }

    override fun onResume() {
        super.onResume()
        bottomNavigationView.menu.findItem(R.id.photos).isChecked = true
    }
}

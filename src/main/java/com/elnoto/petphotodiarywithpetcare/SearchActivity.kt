/*
 * Searches the active profile's diary as the user types. On each text change the whole result list
 * is fetched again, and a new home-style adapter is set on a one-column grid. Font and size come
 * from the same prefs as the rest of the app.
 */
package com.elnoto.petphotodiarywithpetcare

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the active profile's entries whose text starts with what is typed; an empty field lists
 * nothing. The rows behave as on the home screen.
 */
class SearchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val babyMilli = prefs.getLong("babyMilli", 0)
        setTheme(prefs.getInt("theme", R.style.WhiteTheme))
        setContentView(R.layout.activity_search)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.search))

        val db = DatabaseHandler(this)
        val searchEdittext = findViewById<EditText>(R.id.searchEdittext)
        searchEdittext.typeface = ResourcesCompat.getFont(this, prefs.getInt("fontname", R.font.lato_regular))
        // TextView.setTextSize(float) reads the value as sp; the default is 16.
        searchEdittext.textSize = prefs.getInt("fontsize", 16).toFloat()
        val searchRecyclerview = findViewById<RecyclerView>(R.id.searchRecyclerview)
        searchRecyclerview.layoutManager = GridLayoutManager(this, 1)

        searchEdittext.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // An empty field gives an empty list without querying, so deleting the last
                // character clears the results. Otherwise EntriesTest shows the query matching
                // case-insensitively at the start of the text, for this profile only, newest
                // first.
                val results = if (s.isEmpty()) ArrayList() else db.getSearchBabyDiary(babyMilli, s.toString())
                // A new adapter replaces the old one on each change, instead of the old list being
                // updated.
                searchRecyclerview.adapter = RecyclerAdapterHome(this@SearchActivity, this@SearchActivity, results)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Prints the active profile's entries from a chosen start day to a chosen end day. Each date
 * picker turns the day picked into a millisecond bound. printSpan then collects the matching
 * entries, joins their HTML into one page, loads it into a new WebView and starts the print job
 * once the page has loaded. Until a date is picked, its bound stays 0.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Prints the active profile's entries between a start and an end date, both days included, oldest
 * first, as one page built the way ReadMemoryActivity prints a single entry.
 */
class AdvancedPrintActivity : AppCompatActivity() {
    /**
     * Opened once in onCreate and queried again on every print.
     */
    lateinit var db: DatabaseHandler
    lateinit var startDate: TextView
    lateinit var endDate: TextView
    lateinit var mWebView: WebView
    /**
     * The active profile's key, read from prefs once in onCreate; printed entries must carry this
     * value.
     */
    var babyMilli: Long = 0
    /**
     * Inclusive bounds in epoch milliseconds: local midnight of the start day, and the last
     * millisecond of the end day.
     */
    var startMilli: Long = 0
    var endMilli: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        babyMilli = prefs.getLong("babyMilli", 0)
        // The theme must be set before setContentView, or the inflated views keep the default
        // theme.
        setTheme(prefs.getInt("theme", R.style.WhiteTheme))
        setContentView(R.layout.activity_advanced_print)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.advanced_print))

        db = DatabaseHandler(this)
        startDate = findViewById(R.id.startDate)
        endDate = findViewById(R.id.endDate)
        startDate.setOnClickListener { pickDate(startDate) { startMilli = it.timeInMillis } }
        endDate.setOnClickListener {
            pickDate(endDate) {
                // The end day counts whole, up to its last millisecond.
                it.add(Calendar.DAY_OF_MONTH, 1)
                // Picking 12 Jan gives local midnight of 13 Jan, minus 1 ms, which is 12 Jan
                // 23:59:59.999; an entry at 12 Jan 23:00 is then inside the span.
                endMilli = it.timeInMillis - 1
            }
        }
        findViewById<Button>(R.id.print).setOnClickListener { printSpan() }
    }

    /** Opens the picker on today's date and hands on local midnight of the day picked. */
    private fun pickDate(dateTextview: TextView, picked: (Calendar) -> Unit) {
        val c = Calendar.getInstance()
        DatePickerDialog(this, { _, year, monthOfYear, dayOfMonth ->
            val day = Calendar.getInstance()
            // Calendar.getInstance carries the current hour, minute and millisecond; clearing them
            // first makes the picked day start at exactly 00:00:00.000.
            day.clear()
            day.set(year, monthOfYear, dayOfMonth)
            dateTextview.text = SimpleDateFormat("dd-MMM-yyyy").format(day.time)
            picked(day)
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * The dates come back oldest first and are made distinct, so each time is looked up only once;
     * a time repeated in the list would print its entries twice. When nothing matches, the toast
     * is shown and mWebView keeps the previous page.
     */
    fun printSpan() {
        // getBabyDiaryonDate matches every profile at that time, so only the active one's are kept.
        val entries = db.getPrintableDates(babyMilli, startMilli, endMilli).distinct()
            .flatMap { db.getBabyDiaryonDate(it) }.filter { it.babyMilli == babyMilli }
        if (entries.isEmpty()) {
            Toast.makeText(this, getString(R.string.nothing_to_print), Toast.LENGTH_SHORT).show()
            return
        }
        // A stored media string such as "a.webp, b.webp, " splits into [a.webp, b.webp, ""], and
        // dropLast removes the empty tail; an empty string gives an empty list. The footer follows
        // the last entry.
        val htmlDocument = "<html><body>\n" +
                entries.joinToString("") { diaryEntryHtml(it.contentTimeMilli, it.textContent, it.mediaContent.split(", ").dropLast(1)) } +
                printFooterHtml() +
                "</body></html>"
        val webView = WebView(this)
        // The client is set before loading, so onPageFinished fires on this page and only then
        // hands it to createWebPrintJob.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                createWebPrintJob(view)
            }
        }
        webView.loadDataWithBaseURL(null, htmlDocument, "text/HTML", "UTF-8", null)
        // Kept in a field so the loaded page can be reached after printSpan returns.
        mWebView = webView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}

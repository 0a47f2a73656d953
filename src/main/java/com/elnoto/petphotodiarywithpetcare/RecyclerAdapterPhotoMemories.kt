/*
 * Shows the diary entries as a vertical list in which entries whose mediaContent is "-" become
 * native ad rows and all others become photo rows. Photo rows get a relative month header, shown
 * only when their month count differs from the nearest photo row above, plus a nested horizontal
 * list of image names read from DatabaseHandler. Ad rows start a new AdLoader on each bind, and
 * its callback fills the row through populateNativeAdView. Font size, font and terms choice are
 * read from preferences once, when the adapter is built.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import java.text.SimpleDateFormat
import java.util.Locale

import org.joda.time.LocalDate
import org.joda.time.Months

/**
 * Entries in list with mediaContent "-" are ad placeholders; every other entry must have an id
 * that db can resolve to its media names.
 */
class RecyclerAdapterPhotoMemories(val activity: Activity, val context: Context, val list: ArrayList<DataItemBabyDiary>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_AD = 1
    }

    /**
     * Both lateinit fields are reassigned on every photo bind, so they only ever hold the objects
     * made for the most recently bound row.
     */
    lateinit var imagesAdapter: RecyclerAdapterImagesRead
    lateinit var linearLayoutManager: LinearLayoutManager
    val db: DatabaseHandler = DatabaseHandler(activity)
    val prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * Read once here, so a changed preference only shows once a new adapter is created.
     */
    val fontsize = prefs.getInt("fontsize", 16)
    val fontname = prefs.getInt("fontname", R.font.lato_regular)
    var cacheimagenames = ArrayList<String>()
    /**
     * A value of 2 makes onBindViewHolder request non-personalized ads.
     */
    val termsaccept = prefs.getInt("termsaccept", 0)
    /**
     * Also used by populateNativeAdView, so ad headlines match the diary font.
     */
    var typeface = ResourcesCompat.getFont(activity, fontname)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_ITEM) {
            val      view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo_memories, parent, false)
            return ItemHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo_memories_ad, parent, false)
            return ItemAdHolder(view)
        }
    }

    /**
     * Holds one photo row: a month header and separator that may be hidden, and a nested list for
     * the entry's images.
     */
    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val hostLinearlayout: LinearLayout = view.findViewById(R.id.hostLinearlayout)
        val imagesRecyclerview: RecyclerView = view.findViewById(R.id.imagesRecyclerview)
        val dateTextview: TextView = view.findViewById(R.id.dateTextview)
        val separaterView: View =view.findViewById(R.id.separaterView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

// This is the code to add logic to have both AD and REGULAR ITEM

    override fun getItemViewType(position: Int): Int {
        // The mediaContent field decides the row type, so only the exact string "-" gives an ad
        // row.
        return if (list[position].mediaContent == "-")   VIEW_TYPE_AD  else VIEW_TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM -> {
                holder as ItemHolder



                val diaryitem = list[position]

                typeface = ResourcesCompat.getFont(activity, fontname)



                val dateformat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                // Formatting in the default time zone and reparsing drops the time of day, so only
                // calendar dates are compared. Locale.US keeps the ISO digits and calendar that
                // LocalDate.parse reads, whatever the device locale.
                val itemdate = LocalDate.parse(dateformat.format(diaryitem.contentTimeMilli))


                val currentdate = LocalDate.now()
                // Counts whole months from the entry's date to today, so an entry from later this
                // month gives 0 and a future entry gives a negative number.
                val months = Months.monthsBetween(itemdate, currentdate).months


                // The first row has no predecessor, so it skips the comparison and always shows its
                // header.
                if (position != 0) {
                    // When the row just above is an ad, the row above that supplies the date, so a
                    // month group keeps a single header across an ad.
                    val previousDate = if (list[position-1].mediaContent=="-") LocalDate.parse(dateformat.format(list[position-2].contentTimeMilli)) else LocalDate.parse(dateformat.format(list[position-1].contentTimeMilli))
                    val previousMonths = Months.monthsBetween(previousDate, currentdate).months

                    // Rows in the same month bucket share the header of the first one, and each
                    // header and separator pair is shown or hidden as a unit.
                    if (months == previousMonths) {
                        holder.dateTextview.visibility = View.GONE
                        holder.separaterView.visibility = View.GONE
                    }
                    else {
                        holder.dateTextview.visibility = View.VISIBLE
                        holder.separaterView.visibility = View.VISIBLE
                    }

                } else {
                    holder.dateTextview.visibility = View.VISIBLE
                    holder.separaterView.visibility = View.VISIBLE
                }

                // Stays empty for a negative month count, where the header is also hidden.
                var textdate = ""

                when {
                    months==0 -> {
                        textdate = activity.getString(R.string.this_month)
                    }
                    months>0 -> {

                        // For 14 months this gives 1 year and 2 extra months, which reads as "1
                        // year 2 months ago" through the string resources. For 12 months the zero
                        // extra months add nothing, which gives "1 year ago".
                        val years = months / 12
                        val extramonth = months % 12

                        when  {
                            years == 1 -> textdate = years.toString()+ " "+activity.getString(R.string.year)+" "
                            years != 0 -> textdate = years.toString()+ " "+activity.getString(R.string.years)+" "
                        }

                        when  {
                            extramonth == 1 -> textdate += extramonth.toString()+ " "+activity.getString(R.string.month)+" "
                            extramonth != 0 -> textdate += extramonth.toString()+ " "+activity.getString(R.string.months)+" "
                        }
                        textdate += activity.getString(R.string.ago)
                    }
                    else -> holder.dateTextview.visibility = View.GONE
                }
                holder.dateTextview.text = textdate
                holder.dateTextview.setTypeface(typeface, Typeface.BOLD)

                // The header is drawn 5 larger than the chosen base size, in the default sp unit
                // of setTextSize.
                holder.dateTextview.setTextSize(fontsize + 5f)

// CONFIGURING CONTENT IMAGES
                // convert the string into the array



                val images = db.getMediaContent(diaryitem.id)

                // The stored names are joined with ", " and end with one, so "a.jpg, b.jpg, "
                // splits into a.jpg, b.jpg and an empty last entry that the next line drops. An
                // empty string gives one empty entry and so an empty list.
                cacheimagenames = ArrayList(images.split(", ").toList())
                // Remove the last empty object
                cacheimagenames.removeLast()

                // setup the recycleview


                linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

                // Each row gets its own horizontal layout manager, because a RecyclerView cannot
                // share its layout manager with another one.
                holder.imagesRecyclerview.layoutManager = linearLayoutManager

                // The entry id is passed along with the names, so the image adapter can link back
                // to this diary entry.
                imagesAdapter = RecyclerAdapterImagesRead(activity, context, cacheimagenames, diaryitem.id)

                holder.imagesRecyclerview.adapter= imagesAdapter


            }

            VIEW_TYPE_AD -> {
                holder as ItemAdHolder

                // A new loader and request are made every time an ad row is bound, so a row that
                // scrolls back into view loads a fresh ad. The callback fills whichever view this
                // holder has at that moment.
                val builder = AdLoader.Builder(activity, activity.getString(R.string.native_ad_unit_content))
                        .forNativeAd { nativeAd ->
                            populateNativeAdView(nativeAd, holder.nativeadview)
                        }

                val adLoader = builder.build()
                // Request non-personalized ads when the user chose so
                if (termsaccept == 2) {
                    // The "npa" extra with value "1" asks AdMob for non-personalized ads.
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    adLoader.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
                } else {
                    adLoader.loadAd(AdRequest.Builder().build())
                }
            }
        }


    }



    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: NativeAdView) {
        // The child views are registered on the NativeAdView before the ad is set, so the SDK can
        // tie clicks on them to the ad.
        adView.headlineView=adView.findViewById(R.id.contentad_headline)
        adView.mediaView=adView.findViewById<MediaView>(R.id.contentad_image)
        adView.callToActionView=adView.findViewById(R.id.contentad_call_to_action)

        val headlineView = adView.headlineView as TextView
        headlineView.setTypeface(typeface, Typeface.BOLD)
        headlineView.setTextSize(fontsize + 5f)
        headlineView.text = nativeContentAd.headline

        val mediaView = adView.mediaView
        val mediaContent = nativeContentAd.mediaContent
        // An ad may come without media content, and then the media view is left as it was.
        if (mediaContent != null) {
            mediaView?.setMediaContent(mediaContent)
        }


// The call to action may be missing, so check it before displaying it.

        if (nativeContentAd.callToAction == null) {
            // INVISIBLE rather than GONE keeps the button's space, so the ad layout does not
            // shift.
            adView.callToActionView?.visibility = View.INVISIBLE
        } else {
            adView.callToActionView?.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeContentAd.callToAction
        }



        // Assign native ad object to the native view.
        adView.nativeAd = nativeContentAd
    }

    /**
     * Holds the NativeAdView from the ad row layout, which populateNativeAdView fills once an ad
     * has loaded.
     */
    class ItemAdHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nativeadview: NativeAdView = view.findViewById(R.id.nativeadview)

    }
}

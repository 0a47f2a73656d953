/*
 * Shows a list of baby profiles mixed with native ad rows in a RecyclerView; an entry whose name
 * is "-" and whose id is 0 becomes an ad row, and every other entry shows name, birth date, age
 * and profile picture. Font size, font and the terms choice are read once from the "pref"
 * preferences when the adapter is built and applied to every row. A profile picture is taken from
 * a file under cacheDir/images named by babyMilli; otherwise it is downloaded from Firebase
 * Storage, shown, and saved to that same file. A download that finds no object is remembered in
 * the preferences so later binds skip the network.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.Period

/**
 * The list holds real entries and ad marker entries together, and adapter positions index straight
 * into it, so the order of the list decides where ads appear.
 */
class RecyclerAdapterBabyList(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<DataItemBabyInfoDetailed>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getItemViewType returns one of these two values, and both onCreateViewHolder and
     * onBindViewHolder switch on them.
     */
    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_AD = 1
    }

    /**
     * These values are read only here, so a change to fontsize or fontname made after the adapter
     * is created shows up only in a new adapter.
     */
    val prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    val fontsize = prefs.getInt("fontsize", 16)
    /**
     * This is a font resource id, not a name; when none is stored it falls back to lato_regular.
     */
    val fontname = prefs.getInt("fontname", R.font.lato_regular)
    /**
     * Only the value 2 changes anything here: it makes ad requests carry the non-personalized flag
     * further down.
     */
    val termsaccept = prefs.getInt("termsaccept", 0)

    /**
     * One typeface is loaded for the adapter and shared by all item rows and ad views.
     */
    val typeface = ResourcesCompat.getFont(activity, fontname)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any viewType other than VIEW_TYPE_ITEM inflates the ad layout.
        return when (viewType) {
            VIEW_TYPE_ITEM -> {
                val v = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_baby_info,
                    parent, false
                )
                ItemHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_baby_info_ad,
                    parent, false
                )
                ItemAdHolder(v)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.count()
    }

    override fun getItemViewType(position: Int): Int {
        // Both conditions are needed: a name of "-" with id 0 gives an ad row, while "-" with id 5
        // is still shown as an ordinary baby entry.
        return if (list[position].babyName.equals("-") && list[position].id == 0) {
            VIEW_TYPE_AD
        } else VIEW_TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts below are only valid because this repeats the view type that
        // onCreateViewHolder used to build the holder.
        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM -> {
                holder as ItemHolder
                val detailedBabyInfoItem = list[position]
                // Selecting the TextViews lets long text scroll where the layout uses marquee
                // ellipsizing.
                holder.babyName.isSelected = true
                holder.babyDob.isSelected = true
                holder.babyAge.isSelected = true
                holder.babyName.setTypeface(typeface, Typeface.BOLD)
                // The name is drawn 2 larger than the other texts, so the default fontsize of 16
                // gives 18.
                holder.babyName.textSize = (fontsize + 2).toFloat()
                holder.babyDob.typeface = typeface
                holder.babyDob.textSize = fontsize.toFloat()
                holder.babyAge.typeface = typeface
                holder.babyAge.textSize = fontsize.toFloat()
                holder.babyName.text = detailedBabyInfoItem.babyName

                //babyage
                val dob = SimpleDateFormat("dd/MMM/yyyy").format(detailedBabyInfoItem.babyDob)
                // The date uses the dd/MMM/yyyy pattern, so the month appears as a short name in
                // the default locale.
                holder.babyDob.text = activity.getString(R.string.birthday) + " - " + dob
                var yearString = ""
                var monthString = ""
                var weekString = ""
                var dayString = ""
                // The standard Joda Period splits the time from birth until now into years,
                // months, weeks and days; smaller fields are ignored here.
                val now: Long = Date().time
                val period: Period = Period(detailedBabyInfoItem.babyDob, now)
                // Each unit is left out when it is zero and takes the singular string only when it
                // is exactly 1. For a baby born today all four strings stay empty.
                if (period.years != 0) {
                    if (period.years == 1) {
                        yearString = period.years.toString() + " " + activity.getString(R.string.year) + " "
                    } else {
                        yearString = period.years.toString() + " " + activity.getString(R.string.years) + " "
                    }
                }
                if (period.months != 0) {
                    if (period.months == 1) {
                        monthString = period.months.toString() + " " + activity.getString(R.string.month) + " "
                    } else {
                        monthString = period.months.toString() + " " + activity.getString(R.string.months) + " "
                    }
                }
                if (period.weeks != 0) {
                    if (period.weeks == 1) {
                        weekString = period.weeks.toString() + " " + activity.getString(R.string.week) + " "
                    } else {
                        weekString = period.weeks.toString() + " " + activity.getString(R.string.weeks) + " "
                    }
                }
                if (period.days != 0) {
                    if (period.days == 1) {
                        dayString = period.days.toString() + " " + activity.getString(R.string.day) + " "
                    } else {
                        dayString = period.days.toString() + " " + activity.getString(R.string.days) + " "
                    }
                }
                // The total weeks are worked out separately, from whole calendar days: the birth
                // value is formatted in the default time zone and parsed back as a date. Integer
                // division drops the remainder, so 20 days gives 2.
                val formatter = SimpleDateFormat("yyyy-MM-dd")
                val birthday = LocalDate.parse(formatter.format(detailedBabyInfoItem.babyDob))
                val today = LocalDate.now()
                val weeks = Days.daysBetween(birthday, today).getDays() / 7
                // For a baby born 20 days ago the Period gives 2 weeks and 6 days, and the text
                // reads "2 weeks 6 days  (2 weeks)"; the trailing space of the last unit doubles
                // the space before the bracket.
                holder.babyAge.text =
                    yearString + monthString + weekString + dayString + " (" + weeks + " " + activity.getString(
                        R.string.weeks
                    ) + ")"

                // commit() writes synchronously, so the chosen babyMilli is stored before
                // HomeActivity is started.
                holder.babyInfoCard.setOnClickListener {
                    val editor = activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                    editor.putLong("babyMilli", detailedBabyInfoItem.babyMilli)
                    editor.commit()
                    // finishAffinity closes this activity and the ones below it in the task that
                    // share its affinity, and only then is HomeActivity started.
                    activity.finishAffinity()
                    val intent = Intent(activity, HomeActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    activity.startActivity(intent)
                }

                // AddBabyActivity receives the baby's babyMilli and editFlag 1, which put it in
                // edit mode for that profile.
                holder.editBabyProfileImageview.setOnClickListener {
                    val editIntent = Intent(activity, AddBabyActivity::class.java)
                    editIntent.putExtra("babyMilli", detailedBabyInfoItem.babyMilli)
                    editIntent.putExtra("editFlag", 1)
                    activity.startActivity(editIntent)
                }

                // The key is the babyMilli as a string. A value of 1 means the remote picture is
                // known to be missing; it is written by the failure listener below. The default 0
                // means that is not known.
                val profilePicNotExist =
                    prefs.getLong(detailedBabyInfoItem.babyMilli.toString(), 0)

                // This path must match the file that onResourceReady writes, or the downloaded
                // picture would never be found again.
                val cachedImagePath =
                    "${activity.application.cacheDir}/images/${detailedBabyInfoItem.babyMilli}.webp"
                val cachedImageFile = File(cachedImagePath)
                // A reused row first drops the previous baby's picture and any load still pending
                // for it; the tag names the baby whose download may fill this row.
                holder.babyImage.tag = detailedBabyInfoItem.babyMilli
                // Clearing only cancels requests that target the ImageView itself. The Storage
                // download below uses a CustomTarget, so it is not cancelled here, and the tag
                // check guards it instead.
                Glide.with(activity).clear(holder.babyImage)
                holder.babyImage.setImageResource(R.mipmap.ic_launcher)
                // Glide's disk and memory caches are turned off, so the file is read again on each
                // bind, even after it has been rewritten under the same path.
                if (cachedImageFile.exists()) {
                    Glide.with(activity)
                        .load(
                            Uri.fromFile(
                                File(
                                    activity.application.cacheDir,
                                    "/images/${detailedBabyInfoItem.babyMilli}.webp"
                                )
                            )
                        )
                        .diskCacheStrategy(DiskCacheStrategy.NONE).circleCrop().skipMemoryCache(true)
                        .into(holder.babyImage)
                } else if (profilePicNotExist != 1.toLong()) {
                    // A blank uid, a missing uid or the literal string "null" skips the download,
                    // and the launcher icon stays in place.
                    val uid = prefs.getString("uid", "")
                    if(!uid.isNullOrBlank() && uid != "null") {
                        val storage: FirebaseStorage = FirebaseStorage.getInstance()
                        // The download URL arrives asynchronously, so by the time it does the row
                        // may already be bound to another baby.
                        storage.reference.child("diary/${uid}/profilepic/${detailedBabyInfoItem.babyMilli}.webp")
                                .downloadUrl.addOnSuccessListener { uri ->
                                    Glide.with(activity.applicationContext)
                                        .asBitmap()
                                        .load(uri)
                                        .centerCrop()
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .into(object : CustomTarget<Bitmap>() {
                                            override fun onResourceReady(
                                                resource: Bitmap,
                                                transition: Transition<in Bitmap>?
                                            ) {
                                                try {
                                                    // The bitmap is shown first, unless the row now shows
                                                    // another baby. Saving it to disk runs off the main
                                                    // thread, and any failure there is swallowed, so the
                                                    // image is still displayed.
                                                    if (holder.babyImage.tag == detailedBabyInfoItem.babyMilli) holder.babyImage.setImageBitmap(resource)
                                                    // A new single-thread executor is made for each
                                                    // image. Calling shutdown right after submitting the
                                                    // write lets its thread end once the write is done.
                                                    val executor = Executors.newSingleThreadExecutor()
                                                    val handler = Handler(Looper.getMainLooper())
                                                    executor.execute {
                                                        try {
                                                            val imageDir =
                                                                File(activity.application.cacheDir, "images")
                                                            // mkdirs does nothing when the folder already
                                                            // exists.
                                                            imageDir.mkdirs()
                                                            val imagePath =
                                                                imageDir.toString() + "/${detailedBabyInfoItem.babyMilli}" + ".webp"
                                                            val imageFile = File(imagePath)
                                                            FileOutputStream(imageFile).use { fos ->
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                                    // Lossy WebP needs API level 30. Below that, PNG
                                                                    // data is written under the .webp name, and the
                                                                    // quality value of 70 has no effect on PNG.
                                                                    resource.compress(
                                                                        Bitmap.CompressFormat.WEBP_LOSSY,
                                                                        70,
                                                                        fos
                                                                    )
                                                                } else {
                                                                    resource.compress(
                                                                        Bitmap.CompressFormat.PNG,
                                                                        70,
                                                                        fos
                                                                    )
                                                                }
                                                            }
                                                        } catch (_: Exception) {
                                                            // A partly written file would pass as the cached picture.
                                                            File(activity.application.cacheDir, "images/${detailedBabyInfoItem.babyMilli}.webp").delete()
                                                        }

                                                        handler.post {}
                                                    }
                                                    executor.shutdown()
                                                } catch (_: Exception) {
                                                }
                                            }

                                            override fun onLoadCleared(placeholder: Drawable?) {
                                            }
                                        })
                                }.addOnFailureListener { exception ->
                                    val errorCode = (exception as StorageException).errorCode
                                    // Only a not-found error is recorded. Other failures, such as
                                    // network errors, leave the flag unset, so the next bind tries
                                    // again.
                                    if (errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                                        val editor = activity.getSharedPreferences(
                                            "pref",
                                            Context.MODE_PRIVATE
                                        ).edit()
                                        // Once this is 1, later binds skip Storage for this baby;
                                        // a cached file is still checked first and would be shown.
                                        editor.putLong(detailedBabyInfoItem.babyMilli.toString(), 1)
                                        editor.commit()
                                    }
                                }
                    }
                }
            }
            // Each bind builds a new AdLoader and sends a new request, so an ad row that scrolls
            // back into view loads a fresh ad.
            VIEW_TYPE_AD -> {
                holder as ItemAdHolder
                val builder = AdLoader.Builder(activity, "${activity.getString(R.string.native_ad_unit_content)}")
                val adLoader = builder.forNativeAd {
                        nativeContentAd -> populateNativeAdView(nativeContentAd, holder.nativeadview)
                }.build()
                // When termsaccept is 2, the AdMob adapter receives the extra npa set to "1",
                // which asks for non-personalized ads.
                if(termsaccept == 2) {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    adLoader.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
                } else {
                    adLoader.loadAd(AdRequest.Builder().build())
                }
            }
        }
    }

    /**
     * The asset views are registered on the NativeAdView before setNativeAd is called, and they
     * are styled with the same typeface and sizes as the baby rows.
     */
    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.bodyView = adView.findViewById(R.id.contentad_description)
        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)

        (adView.headlineView as TextView).setTypeface(typeface, Typeface.BOLD)
        (adView.headlineView as TextView).textSize = (fontsize + 2).toFloat()
        (adView.headlineView as TextView).isSelected = true
        (adView.bodyView as TextView).typeface = typeface
        (adView.bodyView as TextView).textSize = fontsize.toFloat()
        (adView.bodyView as TextView).isSelected = true

        (adView.headlineView as TextView).text = nativeContentAd.headline
        (adView.bodyView as TextView).text = nativeContentAd.body

        val mediaContent = nativeContentAd.mediaContent
        // Media is attached only when the ad provides some; otherwise the media view keeps
        // whatever it held before.
        if(mediaContent != null) adView.mediaView?.setMediaContent(mediaContent)

        // INVISIBLE hides the button but keeps its space, so the layout does not shift between ads
        // that have a call to action and ads that don't.
        if (nativeContentAd.callToAction == null) adView.callToActionView?.visibility = View.INVISIBLE
        else {
            adView.callToActionView?.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeContentAd.callToAction
        }
        // This comes last so that the registered views and filled texts are in place when the ad
        // is attached.
        adView.setNativeAd(nativeContentAd)
    }

    /**
     * The child views are looked up once per inflated row and reused each time the row is bound
     * again.
     */
    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val babyInfoCard: CardView = view.findViewById(R.id.babyInfoCard)
        val babyImage: ImageView = view.findViewById(R.id.babyImage)
        val babyName: TextView = view.findViewById(R.id.babyName)
        val babyDob: TextView = view.findViewById(R.id.babyDob)
        val babyAge: TextView = view.findViewById(R.id.babyAge)
        val editBabyProfileImageview: ImageView = view.findViewById(R.id.editBabyProfileImageview)
    }

    /**
     * The NativeAdView is looked up once when the ad row is inflated.
     */
    class ItemAdHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nativeadview: NativeAdView = view.findViewById(R.id.nativeadview)
    }
}

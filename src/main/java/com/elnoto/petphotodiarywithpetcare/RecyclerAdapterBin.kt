/*
 * Binds recycle-bin diary entries to a RecyclerView and mixes them with native ad slots, choosing
 * the row type per position in getItemViewType. For a diary row, onBindViewHolder formats the date
 * and time and looks at neighbouring entries to decide whether the date header and separator show.
 * It loads the first attached image from the app cache directory, or, if the file is missing, from
 * Firebase Storage, and writes the downloaded bitmap back into that cache. Tapping a row opens a
 * dialog that either deletes the entry from the bin or recovers it into the diary table and
 * Realtime Database through DatabaseHandler, then starts another activity. Ad rows build an
 * AdLoader on every bind and fill their NativeAdView through populateNativeAdView, using the font
 * settings read from the "pref" SharedPreferences when the adapter is created.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.concurrent.Executors

/**
 * The list is read by index and never copied or sorted here, so its order decides which rows show
 * a date header and which ad slot precedes which entry.
 */
class RecyclerAdapterBin(val activity:Activity,val context: Context, val list : ArrayList<DataItemBabyDiary>):RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Shared by the delete and recover buttons of every dialog this adapter opens.
     */
    val db=DatabaseHandler(activity)
    val prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * TextView.textSize takes scaled pixels; diary text uses this value and the date header adds
     * 5, so the default 16 gives 21.
     */
    val fontsize = prefs.getInt("fontsize", 16)
    /**
     * Stores a font resource id rather than a name; it falls back to R.font.lato_regular.
     */
    val fontname = prefs.getInt("fontname", R.font.lato_regular)
    /**
     * The string template turns the nullable getString result into a non-null String; this value
     * is the top-level key of the Realtime Database path written on recover.
     */
    val uid = "${prefs.getString("uid","")}"
    /**
     * Compared with 2 when an ad is requested, to choose between the two request forms.
     */
    val termsaccept = prefs.getInt("termsaccept",0)

    /**
     * Reloaded on every diary row bind and also applied to the ad headline and body.
     */
    var typeface = ResourcesCompat.getFont(activity, fontname)
    /**
     * Assigned only when a recovery passes its checks, so reading it earlier throws an
     * uninitialized-property exception.
     */
    lateinit var database: DatabaseReference


    /**
     * Caches the item_home views so a recycled row skips the findViewById lookups.
     */
    class ItemHolder(view:View) : RecyclerView.ViewHolder(view) {
        val hostRelativelayout: RelativeLayout =view.findViewById(R.id.hostRelativelayout)
        val dateTextview: TextView =view.findViewById(R.id.dateTextview)
        val timeTextview: TextView =view.findViewById(R.id.timeTextview)
        val diarynote: TextView =view.findViewById(R.id.diarynote)
        val separaterView: View =view.findViewById(R.id.separaterView)
        val cardimg: CardView =view.findViewById(R.id.cardimg)
        val imgnote: ImageView =view.findViewById(R.id.imgnote)

    }
    /**
     * Wraps the item_home_ad layout, whose NativeAdView is filled later by populateNativeAdView.
     */
    class ItemHomeAdHolder(view:View) : RecyclerView.ViewHolder(view) {
        val nativeadview: NativeAdView =view.findViewById(R.id.nativeadview)

    }
    /**
     * getItemViewType returns these codes, and onCreateViewHolder and onBindViewHolder branch on
     * them.
     */
    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_AD = 1
    }

    /**
     * Any view type other than VIEW_TYPE_ITEM gets the ad layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == VIEW_TYPE_ITEM){
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_home,parent,false)
            ItemHolder(v)
        } else{
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_home_ad,parent,false)
            ItemHomeAdHolder(v)
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }
    // Entries whose media content is "-" are placeholders for native ads
    override fun getItemViewType(position: Int): Int {
        return if (list[position].mediaContent == "-") {
            VIEW_TYPE_AD
        } else {
            VIEW_TYPE_ITEM
        }
    }
    /**
     * The holder cast in each branch depends on getItemViewType returning the same code that
     * onCreateViewHolder used for this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(getItemViewType(position)){
            VIEW_TYPE_ITEM -> {
                holder as ItemHolder
                val item =list[position]
                typeface = ResourcesCompat.getFont(activity, fontname)
                // Two entries match when they fall on the same calendar day, whatever their times,
                // because whole formatted strings are compared.
                val dateFormat = SimpleDateFormat("dd MMM yyyy, EEEE")
                val dateText = dateFormat.format(list[position].contentTimeMilli)

                // Show the date header only when it differs from the previous diary entry (skipping an ad slot)
                if(position != 0) {
                    // When the row just above is an ad slot, the entry two rows up is used; with
                    // an entry at 3, an ad at 4 and an entry at 5, row 5 is compared with row 3.
                    val previousDate = if(list[position-1].mediaContent!="-"){
                        dateFormat.format(list[position-1].contentTimeMilli)
                    } else{
                        dateFormat.format(list[position-2].contentTimeMilli)
                    }
                    if (dateText == previousDate) {
                        holder.dateTextview.visibility = View.GONE
                    } else {
                        holder.dateTextview.visibility = View.VISIBLE
                    }
                } else {
                    holder.dateTextview.visibility = View.VISIBLE
                }
                // Only the last row in the list hides its separator.
                if(position+1 == list.size){
                    holder.separaterView.visibility=View.GONE
                } else {
                    holder.separaterView.visibility=View.VISIBLE
                }

                // Uses a 12-hour clock with an AM/PM marker.
                val timeFormat = SimpleDateFormat("hh:mm aa")
                val timeText = timeFormat.format(list[position].contentTimeMilli)

                holder.dateTextview.text = dateText
                holder.dateTextview.setTypeface(typeface,Typeface.BOLD)
                holder.dateTextview.textSize = (fontsize + 5).toFloat()
                holder.timeTextview.text = timeText
                holder.timeTextview.setTypeface(typeface)
                holder.timeTextview.textSize = fontsize.toFloat()
                holder.diarynote.text = item.textContent
                holder.diarynote.setTypeface(typeface)
                holder.diarynote.textSize = fontsize.toFloat()

                // An empty string means the entry has no image, so the whole image card is hidden.
                if(item.mediaContent == "") {
                    holder.cardimg.visibility=View.GONE
                } else{
                    holder.cardimg.visibility=View.VISIBLE
                    // mediaContent holds names separated by a comma and a space, and only the
                    // first is shown; "a.jpg, b.jpg" shows a.jpg.
                    val imageNames = item.mediaContent.split(", ")
                    val imageName=imageNames[0]
                    // This is the same cacheDir/images location that the download branch writes
                    // to, so a file saved once is read locally on later binds.
                    val path = "${this.activity.application.cacheDir}/images/$imageName"
                    val fileExists = File(path).exists()
                    // The tag names the image this holder shows now, so a download that ends after
                    // the holder is rebound to another entry is not shown.
                    holder.imgnote.tag = imageName
                    if (fileExists) {
                        val uri = Uri.fromFile(
                            File(
                                this.activity.application.cacheDir,
                                "/images/$imageName"
                            )
                        )
                        // With the application context, the request follows the application's
                        // lifecycle rather than the activity's.
                        Glide.with(context.applicationContext)
                            .load(uri)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .centerCrop()
                            .into(holder.imgnote)
                    } else {
                        // A recycled holder drops the previous entry's image and any load into it.
                        Glide.with(context.applicationContext).clear(holder.imgnote)
                        holder.imgnote.setImageDrawable(null)
                        val sharedPreferences =
                            context.getSharedPreferences("pref", Context.MODE_PRIVATE)
                        // Reads uid again at bind time; a blank value or the literal text "null"
                        // skips the download and leaves the image empty.
                        val uid = sharedPreferences.getString("uid", "")
                        if (!uid.isNullOrBlank() && uid != "null") {
                            val storageRef =
                                FirebaseStorage.getInstance().getReference()
                            // Images are looked up under diary/<uid>/<image name> in Storage.
                            val fileRef = storageRef.child("diary/${uid}/$imageName")
                            // Only success is handled; if the URL lookup fails the row keeps the
                            // empty image it was given above.
                            fileRef.downloadUrl.addOnSuccessListener { uriRef ->
                                Glide.with(context.applicationContext)
                                    .asBitmap()
                                    .load(uriRef)
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(object : CustomTarget<Bitmap>() {
                                        override fun onResourceReady(
                                            resource: Bitmap,
                                            transition: Transition<in Bitmap>?
                                        ) {
                                            try {
                                                // The bitmap is shown only if the holder still
                                                // carries this image's tag, but the bitmap is saved
                                                // to disk either way.
                                                if (holder.imgnote.tag == imageName) {
                                                    holder.imgnote.setImageBitmap(resource)
                                                }
                                                // A new single-thread executor is made for every
                                                // download; shutdown right after execute still lets
                                                // the queued save finish.
                                                val executor =
                                                    Executors.newSingleThreadExecutor()
                                                val handler =
                                                    Handler(Looper.getMainLooper())
                                                // Save the downloaded image into the local cache on a background thread
                                                executor.execute {
                                                    try {
                                                        val dir = File(
                                                            activity.application.cacheDir,
                                                            "images"
                                                        )
                                                        dir.mkdirs()
                                                        // use closes the stream even when compress throws,
                                                        // before the catch deletes the file.
                                                        FileOutputStream("$dir/$imageName").use { out ->
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                                resource.compress(
                                                                    Bitmap.CompressFormat.WEBP_LOSSY,
                                                                    70,
                                                                    out
                                                                )
                                                            } else {
                                                                resource.compress(
                                                                    Bitmap.CompressFormat.PNG,
                                                                    70,
                                                                    out
                                                                )
                                                            }
                                                        }
                                                    } catch (e: Exception) {
                                                        // A partial file would pass as cached later.
                                                        File(activity.application.cacheDir, "images/$imageName").delete()
                                                    }
                                                    handler.post {}
                                                }
                                                executor.shutdown()
                                            } catch (e: Exception) {
                                            }
                                        }

                                        override fun onLoadCleared(placeholder: Drawable?) {}
                                    })
                            }
                        }
                    }
                }

                // The listener captures this bind's item, so a rebound holder replaces it with the
                // new entry's listener.
                holder.hostRelativelayout.setOnClickListener {
                    val dialog = Dialog(activity)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(R.layout.dialogbox_recycle_bin)
                    dialog.show()
                    val recoverbtn = dialog.findViewById<TextView>(R.id.recoverbtn)
                    val deletebtn = dialog.findViewById<TextView>(R.id.deletebtn)

                    // After removing the row from the bin table, the screen is refreshed by
                    // finishing the activity and starting RecycleBinActivity again, not by
                    // notifying the adapter.
                    deletebtn.setOnClickListener {
                        db.deleteBabyDiaryBin(item.id)
                        activity.finish()
                        val intent = Intent(context, RecycleBinActivity::class.java)
                        context.startActivity(intent)
                        dialog.dismiss()
                        Toast.makeText(activity, activity.getString(R.string.deleted), Toast.LENGTH_SHORT)
                            .show()
                    }
                    recoverbtn.setOnClickListener {
                            // Recover only if the profile still exists and no entry has the same time
                            if(db.isBabyMilliPresentInInfo(item.babyMilli)!=0 && db.getJournalPresentId(item.babyMilli,item.contentTimeMilli)==0){
                                // The bin row is removed before the diary row is added, and the
                                // local insert happens before the remote write.
                                db.deleteBabyDiaryBin(item.id)
                                db.addBabyDiary(item.babyMilli,item.contentTimeMilli,item.textContent!!,item.mediaContent!!)

                                val diaryContent =DataItemBabyDiaryContent(item.textContent!!,item.mediaContent!!)
                                database = Firebase.database.reference
                                // The remote path is uid, then babyMilli, then "diary", then
                                // contentTimeMilli, so a recovered entry is keyed by its original
                                // time.
                                database.child(uid).child(item.babyMilli.toString()).child("diary").child(item.contentTimeMilli.toString())
                                    .setValue(diaryContent).addOnSuccessListener {
                                        // The local row is marked as synced only when the remote
                                        // write succeeds; a failed write leaves it unmarked.
                                        db.BabyDiarySyncStatusDone(item.babyMilli,item.contentTimeMilli)
                                    }
                                // finishAffinity closes every activity in this task before
                                // HomeActivity starts.
                                activity.finishAffinity()
                                val  intent= Intent(context,HomeActivity::class.java)
                                context.startActivity(intent)
                                dialog.dismiss()
                                Toast.makeText(activity, activity.getString(R.string.recovered), Toast.LENGTH_SHORT)
                                    .show()
                            }else{
                                // In this branch neither table changes; the dialog just closes and
                                // a message explains why.
                                dialog.dismiss()

                                Toast.makeText(
                                    activity,
                                    context.getString(R.string.same_time_exists_or_no_baby_profile),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }


                    }
                }
            }
            VIEW_TYPE_AD -> {
                holder as ItemHomeAdHolder
                // A new AdLoader and ad request are made on every bind of an ad row, so scrolling
                // an ad slot back into view requests another ad.
                val builder =
                    AdLoader.Builder(
                        activity,
                        activity.getString(R.string.native_ad_unit_content)
                    )

                // The callback fills the NativeAdView of the holder bound at request time, even if
                // that holder has since been recycled.
                builder.forNativeAd { nativeAd ->
                    populateNativeAdView(nativeAd, holder.nativeadview)
                }
                val adLoader = builder.build()

                // Request non-personalized ads when the user chose that option
                if(termsaccept==2){
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    adLoader.loadAd(AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build())

                }else{
                    adLoader.loadAd(AdRequest.Builder().build())
                }
            }
        }
    }
    /**
     * Asset views are registered before any content is set, and setNativeAd comes last so the ad
     * is attached after all its views are in place.
     */
    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: NativeAdView) {
        // Registering these views tells the Mobile Ads SDK which views belong to the ad's
        // headline, body, media and button.
        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.bodyView = adView.findViewById(R.id.contentad_description)
        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)

        (adView.headlineView as TextView).typeface = typeface
        (adView.headlineView as TextView).textSize = fontsize.toFloat()
        (adView.bodyView as TextView).typeface = typeface
        (adView.bodyView as TextView).textSize = fontsize.toFloat()


        (adView.headlineView as TextView).text = nativeContentAd.headline
        (adView.bodyView as TextView).text = nativeContentAd.body


        val mediaContent = nativeContentAd.mediaContent
        // The media view is fed only when the ad carries media content.
        if (mediaContent != null) {
            adView.mediaView?.setMediaContent(mediaContent)
        }

        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an ad has no call to action.
        if (nativeContentAd.callToAction == null) {
            adView.callToActionView?.visibility = View.INVISIBLE
        } else {
            adView.callToActionView?.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeContentAd.callToAction
        }


        // From here the SDK handles clicks and impressions for the registered views.
        adView.setNativeAd(nativeContentAd)

    }
}

/*
 * Shows a mixed list of diary entries and native ad rows, where an entry whose mediaContent is "-"
 * stands for an ad slot. Diary rows show a date header only when the day differs from the previous
 * diary row. The first attached image comes from the app cache directory, or is downloaded from
 * Firebase Storage and then written into that cache. A tap opens the reading screen, sometimes
 * after an interstitial held in mInterstitialAd, which loadAd fills at construction and again
 * after each show. A long press offers edit, or delete, which removes the remote node, records
 * image names locally, moves the entry to the bin and restarts HomeActivity.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Random
import java.util.concurrent.Executors

/**
 * The adapter reads list directly and never copies it, so positions always match the caller's
 * list, and any change to it needs a notify call from outside.
 */
class RecyclerAdapterHome(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<DataItemBabyDiary>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Local database used only by deleteNoteFunction, to record image names and move deleted
     * entries into the bin.
     */
    val db: DatabaseHandler = DatabaseHandler(activity)

    //preference
    val prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * Preferences are read once when the adapter is built, so later changes to font size or font
     * only apply to a new adapter; 16 is the default text size.
     */
    val fontsize = prefs.getInt("fontsize", 16)
    val fontname = prefs.getInt("fontname", R.font.lato_regular)
    /**
     * getString returns a nullable value, and toString on null gives the text "null", which is why
     * the uid checks below also reject "null".
     */
    val uid: String = prefs.getString("uid", "").toString()

    /**
     * Null until a load succeeds, and set back to null once an ad has been shown, so each loaded
     * ad is shown at most once.
     */
    var mInterstitialAd: InterstitialAd? = null

    /**
     * Assigned only inside deleteNoteFunction, right before it is used.
     */
    lateinit var database: DatabaseReference
    /**
     * premiumuser 0 enables the interstitial load, termsaccept 2 selects non-personalized ad
     * requests, and babyMilli is a key in the remote diary path.
     */
    val premiumuser = prefs.getInt("premiumuser", 0)
    val termsaccept = prefs.getInt("termsaccept", 0)
    val babyMilli = prefs.getLong("babyMilli", 0)



    /**
     * Overwritten on each delete with the image names taken from the entry being deleted.
     */
    var cacheimagenames = ArrayList<String>()

    var typeface : Typeface? = ResourcesCompat.getFont(activity, fontname)


    init {

        // Runs after the property initializers above, because Kotlin runs initializers and init
        // blocks in declaration order, so premiumuser and termsaccept are already read here.
        loadAd()
    }

    /**
     * The view type comes from getItemViewType, so any value other than VIEW_TYPE_ITEM gets the ad
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if (viewType == VIEW_TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home, parent, false)

            ItemHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_ad, parent, false)

            ItemHomeAdHolder(view)
        }

    }


    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Only the exact value "-" makes an ad row; an empty mediaContent is still a diary row, just
     * one without an image.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list[position].mediaContent == "-") {
            VIEW_TYPE_AD
        } else {
            VIEW_TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (getItemViewType(position)) {

            VIEW_TYPE_ITEM -> {

                val itemHolder = holder as ItemHolder

                val diary = list[position]

                // The font is looked up again on every bind and stored in the shared field, which
                // populateNativeAdView also reads.
                typeface = ResourcesCompat.getFont(activity, fontname)


                // Day, short month name, year and weekday; comparing two of these strings tests
                // for the same calendar day in the device's default time zone.
                val simpleDateFormat = SimpleDateFormat("dd MMM yyyy, EEEE")
                val date = simpleDateFormat.format(list[position].contentTimeMilli)


                // The first row always shows its date header, since there is nothing before it to
                // compare with.
                if (position!=0) {

                    // skip over an ad row when comparing with the previous entry's date
                    val olddate = if (list[position - 1].mediaContent == "-") {
                        // When the row above is an ad, the entry two rows up is used, so an entry
                        // at position 5 with an ad at 4 is compared with position 3.
                        simpleDateFormat.format(list[position - 2].contentTimeMilli)
                    } else {
                        simpleDateFormat.format(list[position - 1].contentTimeMilli)
                    }

                    // Two entries written at 09:00 and 18:00 on the same day format to the same
                    // string, so the second hides its header and they read as one group.
                    if (date == olddate) {
                        itemHolder.dateTextview.visibility = View.GONE
                    } else {
                        itemHolder.dateTextview.visibility = View.VISIBLE
                    }

                } else {
                    itemHolder.dateTextview.visibility = View.VISIBLE
                }

                // The last row hides its separator so no divider is drawn under the list.
                if (position + 1 == list.size) {
                    itemHolder.separaterView.visibility = View.GONE
                } else {
                    itemHolder.separaterView.visibility = View.VISIBLE
                }


                // Twelve-hour clock with an AM/PM marker.
                val timeformat = SimpleDateFormat("hh:mm aa")
                val time = timeformat.format(list[position].contentTimeMilli)

                itemHolder.dateTextview.text = date
                itemHolder.dateTextview.setTypeface(typeface, Typeface.BOLD)
                // The date header is drawn 5 units larger than the body text, so the default 16
                // gives 21.
                itemHolder.dateTextview.textSize = (fontsize + 5).toFloat()

                itemHolder.timeTextview.text = time
                itemHolder.timeTextview.typeface = typeface
                itemHolder.timeTextview.textSize = fontsize.toFloat()

                itemHolder.diarynote.text = diary.textContent
                itemHolder.diarynote.typeface = typeface
                itemHolder.diarynote.textSize = fontsize.toFloat()



                // An empty mediaContent means the entry has no images, so the whole image card is
                // hidden.
                if (diary.mediaContent == "") {
                    itemHolder.cardimg.visibility = View.GONE
                } else {
                    itemHolder.cardimg.visibility = View.VISIBLE


                    // Names are stored as one string joined by ", ", so "a.jpg, b.jpg" becomes two
                    // names, and only the first is shown in the list.
                    val imageNames = diary.mediaContent.let {
                        it?.split(", ")?.toTypedArray()?.toList()
                    } as ArrayList<String>

                    val imgname = imageNames[0]

                    // A file that exists under cacheDir/images counts as cached, which is why a
                    // failed write below deletes its partial file.
                    val isCacheImg = File("${activity.application.cacheDir}/images/$imgname").exists()

                    // The tag names the image this holder shows now, so a download that ends
                    // after the holder is rebound to another entry is not shown.
                    itemHolder.imgnote.tag = imgname
                    if (isCacheImg) {

                        val imageUri = Uri.fromFile(
                            File(
                                activity.application.cacheDir,
                                "/images/$imgname"
                            )
                        )

                        Glide.with(context.applicationContext).load(imageUri)
                            .transition(DrawableTransitionOptions.withCrossFade()).centerCrop()
                            .into(itemHolder.imgnote)

                    } else {

                        // A recycled holder drops the previous entry's image and any load into it.
                        Glide.with(context.applicationContext).clear(itemHolder.imgnote)
                        itemHolder.imgnote.setImageDrawable(null)

                        // The uid is read again from preferences at bind time rather than taken
                        // from the uid field, so a sign-in after construction is picked up here.
                        val signedInUid = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
                            .getString("uid", "")


                        // Without a signed-in uid there is no remote folder to read from, so the
                        // image view stays empty.
                        if (signedInUid != null && !signedInUid.isBlank() && signedInUid != "null") {

                            val storage = FirebaseStorage.getInstance()
                            val storageRef = storage.reference

                            // Remote images are stored per user under diary/<uid>/<image name>.
                            val imgRef: StorageReference = storageRef.child("diary/$signedInUid/$imgname")

                            // The URL lookup and the download are both asynchronous; Glide's own
                            // disk cache is turned off because the bitmap is written into the app
                            // cache directory below.
                            imgRef.downloadUrl.addOnSuccessListener { uri ->

                                Glide.with(context.applicationContext).asBitmap().load(uri)
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(object : CustomTarget<Bitmap>() {
                                        override fun onResourceReady(
                                            resource: Bitmap,
                                            transition: Transition<in Bitmap>?
                                        ) {


                                            //cache start
                                            try {
                                                // The holder may have been rebound while the
                                                // download ran, so the bitmap is shown only when the
                                                // tag still names this image; it is written to the
                                                // cache either way.
                                                if (itemHolder.imgnote.tag == imgname) {
                                                    itemHolder.imgnote.setImageBitmap(resource)
                                                }
                                                // Each download gets its own single-thread executor,
                                                // and shutdown right after execute lets the queued
                                                // write finish before the thread ends.
                                                val executor =
                                                    Executors.newSingleThreadExecutor()
                                                val handler = Handler(Looper.getMainLooper())
                                                executor.execute {


                                                    try {
                                                        val dir =
                                                            File(
                                                                activity.application.cacheDir,
                                                                "images"
                                                            )
                                                        // Creates cacheDir/images on the first write; it
                                                        // does nothing when the directory already exists.
                                                        dir.mkdirs()
                                                        // use closes the stream even when compress throws,
                                                        // so the catch below can delete the file.
                                                        FileOutputStream("$dir/$imgname").use { fileout ->
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                                                                // From Android 11 the bitmap is saved as lossy WebP
                                                                // at quality 70; the PNG branch is lossless and
                                                                // ignores the quality value.
                                                                resource.compress(
                                                                    Bitmap.CompressFormat.WEBP_LOSSY,
                                                                    70,
                                                                    fileout
                                                                )
                                                            } else {
                                                                resource.compress(
                                                                    Bitmap.CompressFormat.PNG,
                                                                    70,
                                                                    fileout
                                                                )
                                                            }
                                                        }
                                                    } catch (_: Exception) {
                                                        // A partial file would pass as cached later.
                                                        File(activity.application.cacheDir, "images/$imgname").delete()
                                                    }

                                                    handler.post {


                                                    }
                                                }
                                                executor.shutdown()
                                            } catch (_: Exception) {
                                            }

                                            //cache end


                                        }

                                        override fun onLoadCleared(placeholder: Drawable?) {

                                        }
                                    })
                            }

                        }
                    }

                }

                // A tap opens ReadMemoryActivity with the entry id, either straight away or once
                // an interstitial closes.
                itemHolder.hostRelativelayout.setOnClickListener {


                    // nextInt(5) gives 0 to 4, so rand is 1 to 5, and the ad branch is taken for
                    // one value in five, about 20% of taps.
                    val rand = Random().nextInt(5) + 1
                    if (rand == 3) {

                        if (mInterstitialAd != null) {



                            mInterstitialAd?.show(activity)


                            // Navigation for the ad case happens only in this callback, when the
                            // ad is dismissed or fails to show, so the reading screen opens after
                            // the ad.
                            mInterstitialAd?.fullScreenContentCallback =
                                object : FullScreenContentCallback() {
                                    override fun onAdDismissedFullScreenContent() {
                                        val intent = Intent(context, ReadMemoryActivity::class.java)
                                        intent.putExtra("id", diary.id)
                                        context.startActivity(intent)
                                    }

                                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {

                                        val intent = Intent(context, ReadMemoryActivity::class.java)
                                        intent.putExtra("id", diary.id)
                                        context.startActivity(intent)
                                    }

                                    override fun onAdShowedFullScreenContent() {
                                        // Clearing the reference before loading again keeps a
                                        // shown ad from being shown a second time, and the next
                                        // one is fetched in the background.
                                        mInterstitialAd = null
                                        loadAd()
                                    }
                                }

                        } else {
                            // No interstitial is ready, so the tap opens the entry without
                            // waiting.
                            val intent = Intent(context, ReadMemoryActivity::class.java)
                            intent.putExtra("id", diary.id)
                            context.startActivity(intent)
                        }

                    } else {
                        val intent = Intent(context, ReadMemoryActivity::class.java)
                        intent.putExtra("id", diary.id)
                        context.startActivity(intent)
                    }

                }

                // A long press opens a menu with edit and delete for this entry.
                itemHolder.hostRelativelayout.setOnLongClickListener {

                    // The menu is anchored to the row and aligned to its end edge.
                    val popupMenu = PopupMenu(context, itemHolder.hostRelativelayout,  Gravity.END)
                    popupMenu.inflate(R.menu.options_menu)

                    popupMenu.setOnMenuItemClickListener { item: MenuItem? ->
                        when (item!!.itemId) {
                            // Edit reuses CreateMemoryActivity, given the id of the existing
                            // entry.
                            R.id.edit -> {

                                val intent = Intent(context, CreateMemoryActivity::class.java)
                                intent.putExtra("id", diary.id)
                                context.startActivity(intent)
                            }
                            R.id.delete -> {

                                // Delete is on the negative button and Cancel on the positive one;
                                // setCancelable(true) also lets a tap outside close the dialog
                                // without deleting.
                                val mbuilder =
                                    AlertDialog.Builder(activity)
                                        .setMessage(R.string.sure_to_delete)
                                        .setCancelable(true)
                                        .setNegativeButton(
                                            R.string.delete
                                        ) { _, _ ->

                                            deleteNoteFunction(diary.id,
                                                diary.contentTimeMilli,
                                                diary.textContent.let { it!! },
                                                diary.mediaContent.let { it!! },
                                                uid,
                                                babyMilli
                                            )


                                        }
                                        .setPositiveButton(
                                            R.string.cancel
                                        ) { _, _ ->


                                        }
                                        .create()

                                mbuilder.show()


                            }

                        }
                        // Returning true tells the popup that the item was handled.
                        true
                    }
                    popupMenu.show()


                    // Consuming the long press keeps a normal click from firing after it.
                    true
                }


            }
            // A new ad is requested on every bind, so scrolling an ad row back into view loads a
            // fresh native ad.
            VIEW_TYPE_AD -> {


                val adHolder = holder as ItemHomeAdHolder


                // The native ad is written into this holder's view as soon as it arrives.
                val adLoader = AdLoader.Builder(activity, activity.getString(R.string.native_ad_unit_content))
                    .forNativeAd { nativeAd ->
                        populateNativeAdView(nativeAd, adHolder.nativeadview)

                    }
                    .build()
                // termsaccept 2 adds the npa=1 extra, which asks AdMob for non-personalized ads.
                if (termsaccept == 2) {

                    val extras = Bundle()
                    extras.putString("npa", "1")
                    adLoader.loadAd(
                        AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                            .build()
                    )
                } else {
                    adLoader.loadAd(AdRequest.Builder().build())
                }


            }
        }


    }

    /**
     * Removes the entry remotely when signed in, records its image names locally, moves the entry
     * into the local bin, then rebuilds the home screen from scratch.
     */
    private fun deleteNoteFunction(
        id: Int,
        contentTimeMilli: Long,
        textContent: String,
        mediaContent: String,
        uid: String,
        babyMilli: Long
    ) {

        // The remote copy lives at <uid>/<babyMilli>/diary/<contentTimeMilli>, so it is keyed by
        // creation time and not by the local id.
        if (!uid.isBlank() && uid != "null") {

            database = Firebase.database.reference

            database.child(uid).child(babyMilli.toString()).child("diary")
                .child(contentTimeMilli.toString())
                .removeValue()

        }

        if (mediaContent != "" && mediaContent != null) {

            // Splits on the same ", " separator the binding code uses.
            val imageNames = mediaContent.split(", ")

            cacheimagenames = imageNames.toTypedArray().toList() as ArrayList<String>

            // The last element of the split is dropped before the loop, so pieces [a, b, c] leave
            // only a and b to be processed.
            cacheimagenames.removeLast()

            for (i in 0 until cacheimagenames.size) {

                // Each name is handled in its own try, so one failure does not skip the names
                // after it.
                try {

                    // Each name is removed from the image cache table and then added to the
                    // delete-cache table through the DatabaseHandler calls.
                    db.deleteImageCache(cacheimagenames[i])
                    db.addImageDeleteCache(cacheimagenames[i])

                } catch (_: Exception) {

                }
            }
        }

        // The local row is deleted by id, and its fields are written again into the bin table with
        // the baby key, keeping the full media string.
        db.deleteBabyDiary(id)
        db.addBabyDiaryBin(babyMilli, contentTimeMilli, textContent, mediaContent)


        Toast.makeText(activity, context.getString(R.string.deleted), Toast.LENGTH_SHORT).show()
        val intent = Intent(activity, HomeActivity::class.java)
        // Instead of removing the row from list and notifying the adapter, every activity in the
        // task is finished and HomeActivity is started again to reload the list.
        activity.finishAffinity()
        activity.startActivity(intent)

    }


    /**
     * Holds the views of one diary row; they are looked up once per holder and then reused on
     * every rebind.
     */
    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        val hostRelativelayout: RelativeLayout = view.findViewById(R.id.hostRelativelayout)
        val dateTextview: TextView = view.findViewById(R.id.dateTextview)
        val timeTextview: TextView = view.findViewById(R.id.timeTextview)
        val diarynote: TextView = view.findViewById(R.id.diarynote)
        val separaterView: View = view.findViewById(R.id.separaterView)
        val cardimg: CardView = view.findViewById(R.id.cardimg)
        val imgnote: ImageView = view.findViewById(R.id.imgnote)

    }


    /**
     * Holds the single NativeAdView of an ad row, which populateNativeAdView fills in.
     */
    class ItemHomeAdHolder(view: View) : RecyclerView.ViewHolder(view) {

        val nativeadview: NativeAdView = view.findViewById(R.id.nativeadview)

    }

    /**
     * Registers the asset views with the NativeAdView, gives the text the same font and size as
     * diary rows, fills them from the ad, and then attaches the ad.
     */
    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: NativeAdView) {

        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.bodyView = adView.findViewById(R.id.contentad_description)
        // The headline and body are cast to TextView below, so the ad layout must use text views
        // for those ids.
        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)

        ((adView.headlineView) as TextView).typeface = typeface
        (adView.headlineView as TextView).textSize = fontsize.toFloat()

        ((adView.bodyView) as TextView).typeface = typeface
        (adView.bodyView as TextView).textSize = fontsize.toFloat()




        (adView.headlineView as TextView).text = nativeContentAd.headline

        (adView.bodyView as TextView).text = nativeContentAd.body

        // Media is assigned only when the ad has some, so the media view otherwise stays as it
        // was.
        val mediaView = adView.mediaView
        val mediaContent = nativeContentAd.mediaContent
        if (mediaContent != null) {
            mediaView?.mediaContent = mediaContent
        }

        // INVISIBLE hides a missing call-to-action button but keeps its space, so the layout does
        // not shift.
        if (nativeContentAd.callToAction == null) {
            adView.callToActionView?.visibility = View.INVISIBLE
        } else {
            adView.callToActionView?.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeContentAd.callToAction
        }


        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.nativeAd = nativeContentAd
    }

    /**
     * Values returned by getItemViewType and checked in onCreateViewHolder and onBindViewHolder.
     */
    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_AD = 1


    }


    /**
     * Loads one interstitial into mInterstitialAd, and only when premiumuser is 0; it is called
     * from init and again after each shown ad.
     */
    fun loadAd() {

        if (premiumuser == 0) {

            var adRequest = AdRequest.Builder().build()

            // termsaccept 2 replaces the plain request with one that carries the npa=1 extra for
            // non-personalized ads.
            if (termsaccept == 2) {

                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest =
                    AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
            }

            InterstitialAd.load(
                activity, activity.getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback() {
                    // A failed load leaves no ad, so later taps open entries directly until
                    // another load succeeds.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        mInterstitialAd = null

                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {


                        // The loaded ad is kept until a tap with the 1-in-5 chance shows it.
                        mInterstitialAd = interstitialAd
                    }
                })

        }
    }


}

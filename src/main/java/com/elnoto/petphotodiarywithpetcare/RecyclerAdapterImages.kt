/*
 * Shows each image name in the given list as a thumbnail, loading it from an images folder under
 * the app cache directory when that file exists and otherwise from Firebase Storage under the user
 * id kept in shared preferences. A downloaded bitmap is shown and then written into that same
 * cache folder on a background thread, so later binds of the same name read the local file. The
 * ImageView tag links each download to the name it was started for. Tapping a card asks for
 * confirmation before passing the bound position to CreateMemoryActivity's imageItemRemove.
 */
package com.elnoto.petphotodiarywithpetcare

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

class RecyclerAdapterImages(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<String>,
) : RecyclerView.Adapter<RecyclerAdapterImages.ItemHolder>() {

    /**
     * The cast runs when the adapter is built, so passing any other Activity type throws
     * ClassCastException at construction.
     */
    val createMemoryActivity = (activity as CreateMemoryActivity)

    /**
     * The card takes the remove click and the image view receives the thumbnail.
     */
    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val diarycard: CardView = view.findViewById(R.id.diarycard)
        val img: ImageView = view.findViewById(R.id.img)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false)
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: ItemHolder, @SuppressLint("RecyclerView") position: Int) {

        val imageName = list[position]

        // The tag names the image this holder shows now, so a download that ends after the
        // holder is rebound to another item is not shown.
        holder.img.tag = imageName

        // The path is the same one the download step writes to, for example cacheDir/images/a.jpg
        // for the name a.jpg.
        if (File(activity.application.cacheDir.toString() + "/images/" + imageName).exists()) {
            Glide.with(context.applicationContext)
                .load(Uri.fromFile(File(activity.application.cacheDir, "/images/" + imageName)))
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop().into(holder.img)
        } else {
            // A recycled holder drops the previous item's image and any load into it.
            Glide.with(context.applicationContext).clear(holder.img)
            holder.img.setImageDrawable(null)
            // An empty string is returned when no uid has been stored.
            val userid =
                context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("uid", "")

            // A null, blank or literal "null" uid leaves the image empty and starts no download.
            if (userid == null || userid.isBlank() || userid == "null") {

            } else {
                val storageRef = FirebaseStorage.getInstance().reference
                // The object is looked up at diary/<uid>/<name>; only a success listener is
                // attached, so a failed lookup leaves the image empty.
                storageRef.child("diary/$userid/$imageName").downloadUrl.addOnSuccessListener {
                    // Glide's own disk cache is turned off because the adapter keeps its own copy
                    // in the cache folder.
                    Glide.with(context.applicationContext).asBitmap().load(it).centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?,
                            ) {
                                try {

                                    // The holder may have been rebound while the download ran, so
                                    // the bitmap is set only if the tag still holds this name.
                                    if (holder.img.tag == imageName) {
                                        holder.img.setImageBitmap(resource)
                                    }

                                    // Save the downloaded image to the local cache off the main thread
                                    val executor = Executors.newSingleThreadExecutor()
                                    val handler = Handler(Looper.getMainLooper())
                                    executor.execute {
                                        try {
                                            val imagesDir =
                                                File(activity.application.cacheDir, "images")
                                            // mkdirs does nothing when the folder already exists,
                                            // so repeated downloads are fine.
                                            imagesDir.mkdirs()
                                            FileOutputStream(imagesDir.toString() + "/" + imageName).use { outputStream ->
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                    resource.compress(
                                                        Bitmap.CompressFormat.WEBP_LOSSY,
                                                        70,
                                                        outputStream
                                                    )
                                                } else {
                                                    resource.compress(
                                                        Bitmap.CompressFormat.PNG,
                                                        70,
                                                        outputStream
                                                    )
                                                }
                                            }
                                        } catch (_: Exception) {
                                            // A partial file would pass as cached later.
                                            File(activity.application.cacheDir, "images/$imageName").delete()
                                        }
                                        handler.post {

                                        }
                                    }
                                    // shutdown lets the queued write finish and then ends the
                                    // thread, as no further tasks are sent.
                                    executor.shutdown()
                                } catch (_: Exception) {
                                }

                            }

                            override fun onLoadCleared(placeholder: Drawable?) {

                            }
                        })
                }
            }
        }

        // The position is captured when the holder is bound.
        holder.diarycard.setOnClickListener {
            // The negative button is the one labeled remove and calls the activity with this
            // position; the positive button only closes the dialog.
            AlertDialog.Builder(activity).setMessage(R.string.sure_to_remove).setCancelable(true)
                .setNegativeButton(R.string.remove) { _, _ ->
                    createMemoryActivity.imageItemRemove(position)
                }.setPositiveButton(R.string.no) { _, _ ->

                }.create().show()
        }

    }

    /**
     * The count comes straight from the list, so the activity must notify the adapter whenever it
     * changes that list.
     */
    override fun getItemCount(): Int {
        return list.size
    }

}

/*
 * Shows diary photos, given as file names, as a grid of image cells, with one full-screen preview
 * dialog shared by all of them. onBindViewHolder and photoPreview first look for the name under
 * the app cache's images folder. Otherwise they ask Firebase Storage for a download URL under
 * diary/<uid>/<name>, show the bitmap, and write it into that cache on a background thread. The
 * dialog, its views and its buttons are built once per adapter, and photoPreview binds the button
 * listeners to the shown index each time it runs. Save and share work only on the cached file, so
 * until it exists they show a wait toast.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.button.MaterialButton
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.Executors

/**
 * Each entry of list is a bare file name, used both as the cache file name and as the last segment
 * of the storage path. journalid goes to ReadMemoryActivity as the "id" extra, and -1 hides that
 * button.
 */
class RecyclerAdapterImagesRead(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<String>,
    val journalid: Int
) :
    RecyclerView.Adapter<RecyclerAdapterImagesRead.ItemHolder>() {

    /**
     * The preview layout is inflated once with no parent when the adapter is created, so every
     * preview reuses these same views and the dialog built on them.
     */
    val inflater: LayoutInflater = activity.layoutInflater
    val layout: View = inflater.inflate(R.layout.dialogbox_image_preview, null)

    // start to assign id's
    // dialogbox resources
    val dialog_imageview: ImageView = layout.findViewById(R.id.dialog_imageview)
    /**
     * The visibility of previousbutton and nextbutton is set by photoPreview from the index and
     * toggled by taps on the preview image.
     */
    val previousbutton: ImageView = layout.findViewById(R.id.previousbutton)
    val nextbutton: ImageView = layout.findViewById(R.id.nextbutton)
    val saveimage: MaterialButton = layout.findViewById(R.id.saveimage)
    val shareimage: MaterialButton = layout.findViewById(R.id.shareimage)
    val readjournal: MaterialButton = layout.findViewById(R.id.readjournal)

    /**
     * Tapping this container closes the dialog, as its listener in photoPreview shows.
     */
    val linholder: LinearLayout = layout.findViewById(R.id.linholder)

    // end to assign id's

    // alert dialog
    var previewDialog: AlertDialog? = AlertDialog.Builder(context)
        .setView(layout)
        .setCancelable(true)
        .create()

    /**
     * journalid is a val, so the read-journal button's visibility is decided once here for the
     * adapter's whole life.
     */
    init {
        if (journalid == -1) {
            readjournal.visibility = View.GONE
        } else {
            readjournal.visibility = View.VISIBLE
        }
    }

    /**
     * Looks up the two views once per inflated item_image and exposes them through read-only
     * getters over private fields.
     */
    class ItemHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        private val imageView: ImageView = ItemView.findViewById(R.id.img)
        private val cardView: CardView = ItemView.findViewById(R.id.diarycard)

        val img: ImageView
            get() = imageView

        val diarycard: CardView
            get() = cardView
    }

    /**
     * attachToRoot is false because RecyclerView attaches the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        return ItemHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false)
        )
    }

    /**
     * One cell per file name, so an empty list shows no cells.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * For an item "a.jpg", a cached copy at cacheDir/images/a.jpg is loaded directly. Without one,
     * the image comes from storage path diary/<uid>/a.jpg and is then written to that cache path,
     * so later binds take the fast branch.
     */
    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = list[position]

        // check if the image exists in the cache

        val file =
            File(activity.application.cacheDir.toString() + "/images/" + item)

        // The tag names the image this cell shows now, so a download that ends after the holder
        // is rebound to another item is not shown.
        holder.img.tag = item

        // Cached branch: Glide loads the local file with a cross-fade and centre crop, and Glide
        // replaces any earlier request on the same view.
        if (file.exists()) {

            Glide
                .with(context.applicationContext)
                .load(
                    Uri.fromFile(File(activity.application.cacheDir, "/images/" + item))
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .into(holder.img)

        } else {

            // A recycled holder drops the previous item's image and any load into it.
            Glide.with(context.applicationContext).clear(holder.img)
            // Empties the cell at once, so a recycled holder doesn't show another photo while the
            // download runs.
            holder.img.setImageDrawable(null)

            val pref =
                context.getSharedPreferences(
                    "pref",
                    Context.MODE_PRIVATE
                )
            // Reads the uid from the private "pref" file, with an empty string as the default when
            // none was stored.
            val uid = pref.getString("uid", "")

            // Without a stored uid there is no storage path, so the cell stays empty. The literal
            // text "null" counts as no uid.
            if (uid != null && uid.isNotBlank() && uid != "null") {

                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                // For example, uid "u1" and item "a.jpg" give "diary/u1/a.jpg".
                val imagePath = "diary/" + uid + "/" + item

                val photoReference = storageRef.child(imagePath)

                // Only success is handled. A failed URL lookup or download leaves the cell empty.
                photoReference.downloadUrl.addOnSuccessListener { uri ->

                    Glide
                        .with(context.applicationContext)
                        .asBitmap()
                        .load(uri)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(object : CustomTarget<Bitmap?>() {
                            // The bitmap is shown only if the holder's tag still names this item.
                            // It is cached either way, so a later bind of this item finds the
                            // file.
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap?>?
                            ) {
                                // Any exception here is swallowed, so a failed display or cache
                                // step leaves the cell as it is, with no error shown.
                                try {

                                    if (holder.img.tag == item) {
                                        holder.img.setImageBitmap(resource)
                                    }

                                    // save the photo in cache

                                    val executor = Executors.newSingleThreadExecutor()
                                    val handler = Handler(Looper.getMainLooper())
                                    // Compressing and writing happen off the main thread, because
                                    // encoding a full bitmap can take long enough to stall
                                    // scrolling.
                                    executor.execute {

                                        try {

                                            val images = File(activity.application.cacheDir, "images")
                                            // Creates the images folder on the first save; when it
                                            // already exists this does nothing.
                                            images.mkdirs()
                                            // The file takes exactly the item's name, because that
                                            // is the path the file.exists() checks build, whatever
                                            // format is written into it.
                                            FileOutputStream(images.toString() + "/" + item).use { outputStream ->
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                    // On API 30 and up, the cache copy is lossy WEBP at
                                                    // quality 70, which keeps cache files small.
                                                    resource.compress(
                                                        Bitmap.CompressFormat.WEBP_LOSSY,
                                                        70,
                                                        outputStream
                                                    )
                                                } else {
                                                    // Below API 30 the copy is PNG, which is lossless,
                                                    // so the quality value of 70 has no effect on it.
                                                    resource.compress(
                                                        Bitmap.CompressFormat.PNG,
                                                        70,
                                                        outputStream
                                                    )
                                                }
                                            }

                                        } catch (_: Exception) {
                                            // A partial file would pass as cached later.
                                            File(activity.application.cacheDir, "images/" + item).delete()
                                        }

                                        handler.post {
                                        }

                                    }
                                    // shutdown() lets the single queued write finish, then lets
                                    // the thread end, so each download gets its own short-lived
                                    // executor.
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

        // photo preview of image on click event

        holder.diarycard.setOnClickListener {
            // The position is captured when the cell is bound, and photoPreview indexes list with
            // it.
            photoPreview(position)
        }
    }

    /**
     * Shows list[index] in the shared dialog, using the same cache-or-storage lookup as
     * onBindViewHolder but targeting dialog_imageview. It then re-binds every dialog listener to
     * this index, so the navigation, save and share buttons act on the photo now shown.
     */
    fun photoPreview(index: Int) {

        // Clears the previous photo so it doesn't stay on screen while this one loads, and tags
        // the dialog with this photo so an earlier photo's late download is not shown.
        Glide.with(context.applicationContext).clear(dialog_imageview)
        dialog_imageview.setImageDrawable(null)
        dialog_imageview.tag = list[index]
        // The window exists once create() has run. The 0.85 dim and the transparent background
        // leave only the preview layout visible over a darkened screen.
        previewDialog?.window!!.setDimAmount(0.85f)
        previewDialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog opens before the image loads, so a slow download shows an empty dialog first.
        previewDialog!!.show()

        // check if the image exists in the cache

        val file =
            File(activity.application.cacheDir.toString() + "/images/" + list[index])

        // This file object is also captured by the save and share listeners. They call exists()
        // again at click time, so a download that finishes after the dialog opened still counts.
        if (file.exists()) {

            Glide
                .with(context.applicationContext)
                .load(
                    Uri.fromFile(File(activity.application.cacheDir, "/images/" + list[index]))
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .into(dialog_imageview)

        } else {

            val pref =
                context.getSharedPreferences(
                    "pref",
                    Context.MODE_PRIVATE
                )
            val uid = pref.getString("uid", "")

            // Same uid rule as in onBindViewHolder: an empty value, a blank value or the text
            // "null" means no download and an empty preview.
            if (uid != null && uid.isNotBlank() && uid != "null") {

                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                // Same path rule as the grid cells, so the dialog and a cell loading one name
                // fetch the same object.
                val imagePath = "diary/" + uid + "/" + list[index]

                val photoReference = storageRef.child(imagePath)

                photoReference.downloadUrl.addOnSuccessListener { uri ->

                    Glide
                        .with(context.applicationContext)
                        .asBitmap()
                        .load(uri)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(object : CustomTarget<Bitmap?>() {
                            // The tag was set to the current photo when photoPreview ran. After
                            // next/previous, a late result for the earlier index fails this check
                            // but is still written to the cache.
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap?>?
                            ) {
                                try {

                                    if (dialog_imageview.tag == list[index]) {
                                        dialog_imageview.setImageBitmap(resource)
                                    }

                                    // save the photo in cache

                                    val executor = Executors.newSingleThreadExecutor()
                                    val handler = Handler(Looper.getMainLooper())
                                    executor.execute {

                                        try {

                                            val images = File(activity.application.cacheDir, "images")
                                            images.mkdirs()
                                            // Writes under the same name the grid uses, so a photo
                                            // fetched here later shows from cache in its cell too.
                                            FileOutputStream(images.toString() + "/" + list[index]).use { outputStream ->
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
                                            File(activity.application.cacheDir, "images/" + list[index]).delete()
                                        }

                                        handler.post {
                                        }

                                    }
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

        // Arrows show only where a neighbour exists. With 3 photos, index 0 shows only next, index
        // 2 shows only previous, and index 1 shows both. A single photo skips this block.
        if (list.size > 1) {

            when (index) {
                0 -> {
                    nextbutton.visibility = View.VISIBLE
                    previousbutton.visibility = View.GONE
                }
                // Since list.size is above 1 here, this branch can't overlap with 0.
                list.size - 1 -> {
                    previousbutton.visibility = View.VISIBLE
                    nextbutton.visibility = View.GONE
                }
                else -> {
                    previousbutton.visibility = View.VISIBLE
                    nextbutton.visibility = View.VISIBLE
                }
            }
        }

        // The listeners are set again on each call so that they capture the current index.
        // Cancelling and then calling photoPreview shows the same dialog again with the
        // neighbouring photo.
        nextbutton.setOnClickListener {
            previewDialog!!.cancel()
            // The guard keeps index + 1 inside the list, even if the button is tapped while it
            // stands on the last photo.
            if (index < list.size - 1) {
                photoPreview(index + 1)
            }
        }

        previousbutton.setOnClickListener {
            previewDialog!!.cancel()
            // This guard stops index - 1 from going below 0.
            if (index != 0) {
                photoPreview(index - 1)
            }
        }

        linholder.setOnClickListener {
            previewDialog!!.cancel()
        }

        // Tapping the image hides any arrow that is visible and restores an arrow only where a
        // neighbour exists. For example, at index 0 previous stays gone.
        dialog_imageview.setOnClickListener {

            if (nextbutton.visibility == View.VISIBLE) {
                nextbutton.visibility = View.GONE
            } else {
                if (index != list.size - 1) {
                    nextbutton.visibility = View.VISIBLE
                }
            }

            if (previousbutton.visibility == View.VISIBLE) {
                previousbutton.visibility = View.GONE
            } else {
                if (index != 0) {
                    previousbutton.visibility = View.VISIBLE
                }
            }
        }

        // Saving needs storage permission, asked for with request code 2, and proceeds only when
        // PermissionUtils.requestPermission returns true in this click.
        saveimage.setOnClickListener {

            // API 33 and up asks for READ_MEDIA_IMAGES, while older versions ask for read and
            // write external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (PermissionUtils.requestPermission(
                        activity,
                        2,
                        android.Manifest.permission.READ_MEDIA_IMAGES
                    )
                ) {

                    // The gallery copy is decoded from the cached file, so nothing is saved until
                    // the download has been cached.
                    if (file.exists()) {
                        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            val source = ImageDecoder.createSource(
                                activity.contentResolver,
                                Uri.fromFile(File(activity.application.cacheDir, "/images/" + list[index]))
                            )
                            // On API 28 and up, ImageDecoder reads the cached file and detects its
                            // format from the data, so a WEBP or PNG body under a ".jpg" name
                            // still decodes.
                            ImageDecoder.decodeBitmap(source)
                        } else {
                            MediaStore.Images.Media.getBitmap(
                                activity.contentResolver,
                                Uri.fromFile(File(activity.application.cacheDir, "/images/" + list[index]))
                            )
                        }

                        // The decoded bitmap is re-encoded as JPEG by saveMediaToStorage.
                        bitmap?.let { saveMediaToStorage(it) }
                    } else {
                        // A missing cache file means the photo is still loading or failed, so the
                        // user is asked to wait.
                        Toast.makeText(
                            context,
                            context.getString(R.string.photo_loading_wait),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
            } else {
                // Same steps as the branch above, but behind the two legacy storage permissions.
                if (PermissionUtils.requestPermission(
                        activity,
                        2,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    if (file.exists()) {
                        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            val source = ImageDecoder.createSource(
                                activity.contentResolver,
                                Uri.fromFile(File(activity.application.cacheDir, "/images/" + list[index]))
                            )
                            ImageDecoder.decodeBitmap(source)
                        } else {
                            MediaStore.Images.Media.getBitmap(
                                activity.contentResolver,
                                Uri.fromFile(File(activity.application.cacheDir, "/images/" + list[index]))
                            )
                        }

                        bitmap?.let { saveMediaToStorage(it) }
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(R.string.photo_loading_wait),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        // Sharing sends the cached file itself through a content URI, so the receiving app reads
        // it without any storage permission of its own.
        shareimage.setOnClickListener {

            if (file.exists()) {

                // The authority string has to match the FileProvider the app declares, or
                // getUriForFile throws.
                val uri = FileProvider.getUriForFile(
                    context,
                    "com.elnoto.petphotodiarywithpetcare.provider",
                    file
                )
                val shareIntent = Intent()

                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, "")
                // Grants the chosen app read access to this one URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The MIME type is taken from the provider for this file, so the share target sees
                // the file's type.
                shareIntent.setDataAndType(uri, context.contentResolver.getType(uri))
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                context.startActivity(
                    Intent.createChooser(
                        shareIntent,
                        context.getString(R.string.send)
                    )
                )
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.photo_loading_wait),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Opens the journal entry this image set belongs to. The button is reachable only when
        // journalid is not -1, because init hides it otherwise.
        readjournal.setOnClickListener {
            val intent = Intent(context, ReadMemoryActivity::class.java)
            intent.putExtra("id", journalid)
            context.startActivity(intent)
        }

    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the shared Pictures folder, under a name
     * built from the current time in milliseconds. If no output stream can be opened, nothing is
     * written and no toast shows.
     */
    fun saveMediaToStorage(bitmap: Bitmap) {
        val filename = "${System.currentTimeMillis()}.jpg"
        var fos: OutputStream? = null
        // On API 29 and up the file goes through MediaStore, because scoped storage blocks direct
        // paths. Older versions write the file into the public Pictures folder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            context.contentResolver?.also { resolver ->
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg")
                    // RELATIVE_PATH puts the new row in the Pictures collection, under the name
                    // and MIME type set above.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                val imageUri: Uri? =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                // insert may return null, which leaves fos null and skips the write below.
                fos = imageUri?.let { resolver.openOutputStream(it) }
            }
        } else {
            val imagesDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val image = File(imagesDir, filename)
            // This pre-API 29 path writes straight into the public Pictures folder, which needs
            // the storage permission asked for in the save listener.
            fos = FileOutputStream(image)
        }
        // use closes the stream even if compress throws. The success toast shows only after
        // compress returns.
        fos?.use {
            //Finally writing the bitmap to the output stream that we opened
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            Toast.makeText(activity, context.getString(R.string.saved_to_gallery), Toast.LENGTH_SHORT).show()
        }
    }
}

package com.elnoto.petphotodiarywithpetcare

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

/**
 * Glide target that shows the loaded bitmap in activity.babyImage and writes a copy into the app
 * cache.
 */
class BabyImageTarget(private val activity: HomeActivity) : CustomTarget<Bitmap>() {
    override fun onLoadCleared(placeholder: Drawable?) {
    }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        try {
            activity.babyImage.setImageBitmap(resource)
            val executor = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            val babyMilli = activity.babyMilli

            // Cache the loaded bitmap as images/<babyMilli>.webp off the main thread
            executor.execute {
                try {
                    val directory = File(activity.application.cacheDir, "images")
                    // Creates images/ when absent, since FileOutputStream cannot create missing
                    // parent directories.
                    directory.mkdirs()

                    // babyMilli is read when loading finished, not when the background task runs;
                    // an existing file with that name is overwritten.
                    val imagePath = "${directory}/${babyMilli}.webp"
                    FileOutputStream(imagePath).use { outputStream ->
                        // WEBP_LOSSY exists from API 30; older devices write PNG, which ignores the
                        // quality 70.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            resource.compress(Bitmap.CompressFormat.WEBP_LOSSY, 70, outputStream)
                        } else {
                            resource.compress(Bitmap.CompressFormat.PNG, 70, outputStream)
                        }
                    }
                } catch (_: Exception) {
                    // A partly written file would pass as the cached picture.
                    File(activity.application.cacheDir, "images/$babyMilli.webp").delete()
                }

                handler.post {
                }
            }
            executor.shutdown()

        } catch (_: Exception) {
        }
    }
}

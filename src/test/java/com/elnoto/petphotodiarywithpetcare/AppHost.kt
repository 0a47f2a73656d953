package com.elnoto.petphotodiarywithpetcare

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part under Robolectric: starts an activity from an intent, and starts in turn each
 * activity that the app asks for, as Android would.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        forgetFileProviderRoots()
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    /**
     * FileProvider keeps each authority's folders in a static map, made once per process; each
     * test's app has folders of its own, as a new install would.
     */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** The launcher, from the launch intent. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Starts what the app asked for, again and again, and returns the last screen reached. */
    fun follow(from: Activity): Activity {
        var activity = from
        while (true) {
            idle()
            val next = shadowOf(app).nextStartedActivity ?: return activity
            if (next.component?.packageName != app.packageName) return activity
            activity = start(next)
        }
    }

    /** The value the database stand-in holds at a path, read as the app reads it. */
    fun cloud(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    /** The texts of the visible views of a screen, in layout order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun screen(activity: Activity): String =
        activity.javaClass.simpleName + "\n" + texts(activity.window.decorView).joinToString("\n") { "  $it" }
}

/*
 * Lists entries by babyName and lets the user pick one. Tapping a row saves that entry's babyMilli
 * under the same "babyMilli" key that other screens read from the "pref" preferences. It then
 * finishes the activities in the current task and opens HomeActivity, which shows the newly
 * selected entry.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class RecyclerAdapterBabies(
    val activity: Activity, val context: Context,
    val list: ArrayList<DataItemBabyInfoDetailed>
) :
    RecyclerView.Adapter<RecyclerAdapterBabies.ItemHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = inflater.inflate(R.layout.item_baby, parent, false)
        return ItemHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = list[position]
        holder.babyName.text = item.babyName



        // Each bind sets a new listener that captures this position's item, so recycled rows never
        // keep a stale selection.
        holder.hostRelativelayout.setOnClickListener {


            val prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putLong("babyMilli", item.babyMilli)
            // commit writes synchronously, so the new value is stored before the activities are
            // torn down.
            editor.commit()

            // This finishes this activity and those below it with the same affinity before
            // HomeActivity starts.
            activity.finishAffinity()
            val intent = Intent(activity, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            activity.startActivity(intent)


        }
    }


    /**
     * The views are looked up once when a row is inflated and reused on every bind.
     */
    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val babyName: TextView = view.findViewById(R.id.babyName)
        val hostRelativelayout: RelativeLayout = view.findViewById(R.id.hostRelativelayout)


    }
}

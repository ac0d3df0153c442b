/*
 * Builds the picker list once in onCreate from every installed app that has a launch intent,
 * sorted by label. Each row uses AppAdapter's binding plus a tick view. The chosen list taken from
 * the incoming extra is edited in place by taps and is returned as it stands; newly chosen apps
 * are appended at its end.
 */
package com.drabevo.ingenico.android.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the installed apps that can be launched, with the chosen ones ticked. A tap toggles an
 * app; Done returns the chosen package names in the "selectedApps" extra.
 */
class AppSelectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_selection)

        // A missing extra starts the screen with nothing chosen.
        val chosen = intent.getStringArrayListExtra("selectedApps") ?: arrayListOf()
        // Sorting on the lowercased label puts "alpha" before "Zeta", which a plain String
        // comparison would reverse because 'Z' sorts before 'a'.
        val launchableApps = packageManager.getInstalledApplications(0)
            .map { it.packageName }
            .filter { packageManager.getLaunchIntentForPackage(it) != null }
            .sortedBy { AppAdapter.appLabel(packageManager, it).lowercase() }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = object : RecyclerView.Adapter<AppAdapter.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AppAdapter.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
            )

            override fun getItemCount() = launchableApps.size

            override fun onBindViewHolder(holder: AppAdapter.ViewHolder, position: Int) {
                val packageName = launchableApps[position]
                AppAdapter.bindApp(holder.itemView, packageName)
                // INVISIBLE rather than GONE keeps the tick's space in the row layout.
                holder.itemView.findViewById<View>(R.id.tick).visibility =
                    if (packageName in chosen) View.VISIBLE else View.INVISIBLE
                holder.itemView.setOnClickListener {
                    // remove returns false when the app was not chosen, so one tap adds it and the
                    // next tap removes it.
                    if (!chosen.remove(packageName)) chosen.add(packageName)
                    // Rebinds only this row, which redraws its tick from the updated list.
                    notifyItemChanged(holder.bindingAdapterPosition)
                }
            }
        }

        findViewById<Button>(R.id.btnDone).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra("selectedApps", chosen))
            finish()
        }
    }
}

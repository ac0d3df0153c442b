package com.drabevo.ingenico.android.home

import android.app.Activity
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The launcher grid over the package names that MainActivity holds. The list is changed in place
 * by MainActivity, which then calls notifyDataSetChanged; the search filter is applied again then.
 */
class AppAdapter(
    private val activity: Activity,
    private val apps: MutableList<String>
) : RecyclerView.Adapter<AppAdapter.ViewHolder>() {

    private var query = ""
    private var shownApps: List<String> = apps.toList()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    init {
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                shownApps = apps.filter { appLabel(activity.packageManager, it).contains(query, ignoreCase = true) }
            }
        })
    }

    /** Shows the apps whose label contains the text, ignoring case; an empty text shows all. */
    fun filter(text: String) {
        query = text
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.app_item, parent, false))

    override fun getItemCount() = shownApps.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val packageName = shownApps[position]
        bindApp(holder.itemView, packageName)
        holder.itemView.setOnClickListener {
            // The result comes back to MainActivity.onActivityResult, which drops uninstalled apps.
            activity.packageManager.getLaunchIntentForPackage(packageName)?.let {
                activity.startActivityForResult(it, 1003)
            }
        }
    }

    companion object {
        /** The app's label, or its package name when it is no longer installed. */
        fun appLabel(packageManager: PackageManager, packageName: String): String = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            packageName
        }

        /** Fills a row or cell that has the views appIcon and appName. */
        fun bindApp(view: View, packageName: String) {
            val packageManager = view.context.packageManager
            view.findViewById<TextView>(R.id.appName).text = appLabel(packageManager, packageName)
            val icon = view.findViewById<ImageView>(R.id.appIcon)
            try {
                icon.setImageDrawable(packageManager.getApplicationIcon(packageName))
            } catch (e: PackageManager.NameNotFoundException) {
                icon.setImageResource(R.drawable.ic_launcher_foreground)
            }
        }
    }
}

/*
 * Supplies the rows of a list widget from a list of build component entries. Each row shows the
 * entry's name, its full version and, when present, its build time formatted for the device
 * locale. The adapter keeps its own list of entries, and updateElements replaces that list
 * wholesale and notifies attached views. getView recycles rows through a ViewHolder kept in each
 * row's tag, so the TextView lookups run only when a row is first inflated.
 */
package com.belrivio.core.android.about

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.belrivio.android.R
import com.belrivio.core.shared.platform.BuildInfo
import com.soywiz.klock.jvm.toDate
import java.text.SimpleDateFormat
import java.util.LinkedList

/**
 * [android.widget.Adapter] for the list of [BuildInfo.ComponentInfo]s shown in the about screen.
 */
class AboutAdapter(context: Context, aboutInfoData: List<BuildInfo.ComponentInfo>) : BaseAdapter() {

    private val mInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * The list is copied here, but the entries in it are not, so later changes to the caller's
     * list do not show until updateElements is called.
     */
    private val aboutInfo: MutableList<BuildInfo.ComponentInfo> = LinkedList()

    init {
        aboutInfo.addAll(aboutInfoData)
        notifyDataSetChanged()
    }

    fun getInfo(position: Int) = aboutInfo[position]

    override fun getCount() = aboutInfo.size

    override fun getItem(i: Int) = aboutInfo[i]

    /**
     * Clearing before adding makes this a full replacement, and an empty list leaves zero rows.
     */
    fun updateElements(infos: List<BuildInfo.ComponentInfo>) {
        aboutInfo.clear()
        aboutInfo.addAll(infos)
        notifyDataSetChanged()
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        lateinit var holder: ViewHolder
        lateinit var localView: View

        // A null view means no row is available for reuse, so one is inflated and its views are
        // cached; otherwise the holder stored in the tag is reused.
        if (view == null) {
            localView = mInflater.inflate(R.layout.belrivio_listitem_about, null)
            holder = ViewHolder()
            holder.appName = localView.findViewById(R.id.app_name) as TextView
            holder.appInfo = localView.findViewById(R.id.info) as TextView
            holder.buildDate = localView.findViewById(R.id.build_date) as TextView
            localView.tag = holder
        } else {
            localView = view
            holder = view.tag as ViewHolder
        }

        val info = aboutInfo[i]
        holder.appName?.text = info.name
        holder.appInfo?.text = info.fullVersion
        // A reused row may still show an older date, so a null buildTime clears the field
        // explicitly.
        info.buildTime?.let {
            holder.buildDate?.text = SimpleDateFormat.getDateTimeInstance().format(it.toDate())
        } ?: run { holder.buildDate?.text = "" }
        return localView
    }

    /**
     * The id equals the position, so position 3 gives id 3, and ids follow positions across
     * updates.
     */
    override fun getItemId(i: Int) = i.toLong()

    class ViewHolder {
        var appName: TextView? = null
        var appInfo: TextView? = null
        var buildDate: TextView? = null
    }

}

/*
 * Lists FileInfo upgrade packages in a RecyclerView and plugs the rows into the androidx selection
 * library using Long keys. Assigning packages replaces the list and redraws every row. Each row
 * shows the package name, its install version and a status label taken from the version flags. The
 * tracker is assigned from outside after construction. UpgradePackageDetailsLookup finds the row
 * under a touch, and that row's ViewHolder reports its position and key, which are the same number
 * because getItemId returns the position.
 */
package com.belrivio.core.android.firmwareupgrade

import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView

import com.belrivio.android.R
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.FileInfo

import java.util.ArrayList

class SoftwareUpgradeListAdapter: RecyclerView.Adapter<SoftwareUpgradeListAdapter.ViewHolder>() {

	class UpgradePackageDetailsLookup(private val recyclerView: RecyclerView) :
		ItemDetailsLookup<Long>() {
		override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
			// Returns null when the touch is not over a row or the child is not this adapter's
			// ViewHolder, so the selection library ignores that event.
			recyclerView.findChildViewUnder(event.x, event.y)?.let { view ->
				return (recyclerView.getChildViewHolder(view) as? ViewHolder)?.getItemDetails()
			}
			return null
		}
	}

	inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		private val update_name: TextView = view.findViewById(R.id.update_name)
		private val update_version: TextView = view.findViewById(R.id.update_version)
		private val update_status: TextView = view.findViewById(R.id.update_status)

		fun bind(value: FileInfo, isActivated: Boolean =false) {
			itemView.isActivated = isActivated
			update_name.text = value.name
			// Unsupported packages are still listed, but their names are greyed.
			update_name.setTextColor(if(value.isSupported) Color.BLACK else Color.GRAY)
			update_version.text = value.installVersion.toString()
			// isNewerVersion is tested first, so a package with both flags set shows "Update";
			// with neither flag set it shows "Already installed".
			update_status.text = when {
				value.isNewerVersion -> "Update"
				value.isDowngrade -> "Downgrade"
				else -> "Already installed"
			}
		}

		fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
			object : ItemDetailsLookup.ItemDetails<Long>() {
				override fun getPosition(): Int = adapterPosition
				// itemId equals the position here, because stable ids are on and getItemId returns
				// the position.
				override fun getSelectionKey(): Long? = itemId
			}
	}

	var packages: List<FileInfo> = ArrayList()
		set(value){
			field = value
			notifyDataSetChanged()
		}

	var tracker: SelectionTracker<Long>? = null

	init {
		// Needed so that itemId in getItemDetails returns the position-based id from getItemId
		// rather than NO_ID.
		setHasStableIds(true)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.belrivio_software_list_item, parent, false)
		return ViewHolder(view)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item = packages[position]
		// A row is bound only once a tracker has been assigned, and it is drawn as activated when
		// the key for its position is selected.
		tracker?.let{ holder.bind(item, it.isSelected(position.toLong())) }
	}


	override fun getItemCount(): Int = packages.size

	override fun getItemId(position: Int): Long { return position.toLong() }
}

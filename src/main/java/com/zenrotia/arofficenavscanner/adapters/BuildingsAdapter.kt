/*
 * Fills a RecyclerView with Building rows and hands the tapped row's Building to the callback
 * given to the constructor. Each bind sets the name, id, description, server ID and publish
 * status, using placeholder text for blank values. updateBuildings swaps in a whole new list and
 * redraws every row.
 */
package com.zenrotia.arofficenavscanner.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenrotia.arofficenavscanner.R
import com.zenrotia.arofficenavscanner.models.Building

/**
 * buildings is a var so that updateBuildings can replace it; onSelectBuildingClick gets the
 * Building of the row whose select button was pressed.
 */
class BuildingsAdapter(
    private var buildings: List<Building>,
    private val onSelectBuildingClick: (Building) -> Unit
) : RecyclerView.Adapter<BuildingsAdapter.BuildingViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuildingViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_building, parent, false)
        return BuildingViewHolder(view)
    }

    override fun onBindViewHolder(holder: BuildingViewHolder, position: Int) {
        val building = buildings[position]

        // Set building name
        holder.buildingNameText.text = building.name

        // Set building ID
        holder.buildingIdText.text = building.id

        // Set building description
        val description = building.internalDescription
        // Null, empty and whitespace-only descriptions all show "No description"; for example, "
        // " fails isNotBlank.
        holder.buildingDescriptionText.text = if (description?.isNotBlank() == true) {
            building.internalDescription
        } else {
            "No description"
        }

        // Set server ID
        val serverId = building.serverProfileId
        // The same blank test applies to serverProfileId, so both null and "" show "Server ID:
        // None".
        holder.serverIdText.text = if (serverId?.isNotBlank() == true) {
            "Server ID: ${building.serverProfileId}"
        } else {
            "Server ID: None"
        }

        // Set publish status
        if (building.isPublished) {
            // Each branch sets both the text and the icon, so a recycled holder never keeps the
            // previous row's status.
            holder.publishStatusText.text = "Published"
            holder.publishStatusText.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_check, 0, 0, 0
            )
        } else {
            holder.publishStatusText.text = "Not Published"
            holder.publishStatusText.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_close, 0, 0, 0
            )
        }
        // The value is in pixels, not dp.
        holder.publishStatusText.compoundDrawablePadding = 8

        // Set click listener for select button
        holder.selectBuildingButton.setOnClickListener {
            onSelectBuildingClick(building)
        }
    }

    override fun getItemCount(): Int = buildings.size

    fun updateBuildings(newBuildings: List<Building>) {
        buildings = newBuildings
        // Rebinds every visible row, because no per-item change ranges are reported.
        notifyDataSetChanged()
    }

    /**
     * Looks up each row's views once, when the holder is created, so onBindViewHolder only assigns
     * values.
     */
    class BuildingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val buildingNameText: TextView = itemView.findViewById(R.id.buildingNameText)
        val buildingIdText: TextView = itemView.findViewById(R.id.buildingIdText)
        val buildingDescriptionText: TextView = itemView.findViewById(R.id.buildingDescriptionText)
        val serverIdText: TextView = itemView.findViewById(R.id.serverIdText)
        val publishStatusText: TextView = itemView.findViewById(R.id.publishStatusText)
        val selectBuildingButton: Button = itemView.findViewById(R.id.selectBuildingButton)
    }
}

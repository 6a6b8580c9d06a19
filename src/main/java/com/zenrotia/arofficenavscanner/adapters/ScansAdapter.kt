/*
 * Binds a list of ScanStats to rows inflated from item_scan, showing each scan's id, a duration
 * and size summary, and a main button with two modes. The main button calls the upload callback
 * when the scan has a positive byte size, and the start-scan callback otherwise. The delete button
 * always calls the delete callback. updateScans swaps the whole list and redraws every row.
 */
package com.zenrotia.arofficenavscanner.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenrotia.arofficenavscanner.R
import com.zenrotia.arofficenavscanner.models.ScanStats

/**
 * scans is a var so that updateScans can replace it; the three callbacks receive the ScanStats of
 * the row that was tapped.
 */
class ScansAdapter(
    private val context: Context,
    private val buildingId: String,
    private var scans: List<ScanStats>,
    private val onSelectScanClick: (ScanStats) -> Unit,
    private val onDeleteScanClick: (ScanStats) -> Unit,
    private val onUploadScanClick: (ScanStats) -> Unit
) : RecyclerView.Adapter<ScansAdapter.ScanViewHolder>() {
    
    /**
     * Looks up the four child views once per inflated row, so binding a recycled row does not
     * search the view tree again.
     */
    class ScanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val scanIdText: TextView = itemView.findViewById(R.id.scanIdText)
        val frameCountText: TextView = itemView.findViewById(R.id.frameCountText)
        val selectScanButton: Button = itemView.findViewById(R.id.selectScanButton)
        val deleteScanButton: Button = itemView.findViewById(R.id.deleteScanButton)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout params from item_scan apply.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_scan, parent, false)
        return ScanViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: ScanViewHolder, position: Int) {
        val scan = scans[position]
        
        holder.scanIdText.text = scan.id
        
        // Show duration and size
        if (scan.durationSeconds <= 0 && scan.sizeBytes <= 0) {
            holder.frameCountText.text = "No video yet"
        } else {
            val durationText = formatDuration(scan.durationSeconds)
            val sizeText = formatBytes(scan.sizeBytes)
            holder.frameCountText.text = "$durationText • $sizeText"
        }
        
        // Change button behavior and appearance based on whether video exists
        if (scan.sizeBytes > 0) {
            // Video exists - show Upload button
            holder.selectScanButton.isEnabled = true
            // Rows are recycled, so both branches set every button property (text, tint, icon,
            // listener). Otherwise a row reused from the other mode would keep stale values.
            holder.selectScanButton.text = "Upload"
            holder.selectScanButton.alpha = 1.0f
            holder.selectScanButton.setTextColor(Color.WHITE)
            holder.selectScanButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#388E3C")) // Green
            holder.selectScanButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_upload,
                0,
                0,
                0
            )
            holder.selectScanButton.compoundDrawablePadding = 8
            // The lambda captures the scan of this binding, and the next bind replaces it, so a
            // recycled row never reports an earlier item.
            holder.selectScanButton.setOnClickListener {
                onUploadScanClick(scan)
            }
        } else {
            // No video - show Start Scan button
            holder.selectScanButton.isEnabled = true
            holder.selectScanButton.text = "Start Scan"
            holder.selectScanButton.alpha = 1.0f
            holder.selectScanButton.setTextColor(Color.WHITE)
            holder.selectScanButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1976D2")) // Blue
            holder.selectScanButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_scan,
                0,
                0,
                0
            )
            holder.selectScanButton.compoundDrawablePadding = 8
            holder.selectScanButton.setOnClickListener {
                onSelectScanClick(scan)
            }
        }
        
        // Delete is offered in both modes, whether or not the scan has a video.
        holder.deleteScanButton.setOnClickListener {
            onDeleteScanClick(scan)
        }
    }
    
    override fun getItemCount(): Int = scans.size
    
    /**
     * The adapter keeps a reference to the given list. notifyDataSetChanged rebinds every visible
     * row, with no per-item animations.
     */
    fun updateScans(newScans: List<ScanStats>) {
        scans = newScans
        notifyDataSetChanged()
    }
    
    /**
     * Seconds are dropped once the value reaches an hour: 3725 gives "1h 2m", 125 gives "2m 5s",
     * and 120 gives "2m".
     */
    private fun formatDuration(seconds: Int): String {
        if (seconds == 0) return "0s"
        if (seconds < 60) return "${seconds}s"
        if (seconds < 3600) {
            val mins = seconds / 60
            val secs = seconds % 60
            return if (secs == 0) "${mins}m" else "${mins}m ${secs}s"
        }
        val hours = seconds / 3600
        val mins = (seconds % 3600) / 60
        return if (mins == 0) "${hours}h" else "${hours}h ${mins}m"
    }
    
    /**
     * KB and MB use integer division, so 1,572,864 bytes shows as "1 MB". GB keeps one decimal,
     * formatted in the default locale.
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes == 0L) return "0 B"
        if (bytes < 1024) return "$bytes B"
        if (bytes < 1024 * 1024) return "${bytes / 1024} KB"
        if (bytes < 1024 * 1024 * 1024) return "${bytes / (1024 * 1024)} MB"
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
    }
}

/*
 * Describes one captured scan and stores it as metadata.json inside that scan's directory, using
 * one shared Gson instance. Both save and load catch every exception, print its stack trace, and
 * report failure as false or null instead of throwing.
 */
package com.zenrotia.arofficenavscanner.models

import com.google.gson.Gson

import java.io.File

data class ScanMetadata(
    val scanId: String,
    val buildingId: String,
    val captureTimestamp: Long,
    val deviceModel: String,
    val appVersion: String,
    val videoDurationSeconds: Int,
    val videoSizeBytes: Long,
    val videoResolution: String,
    val videoFps: Int,
    val sensorSampleCount: Int = 0,
    val notes: String = ""
) {
    companion object {
        private val gson = Gson()
        
        /**
         * Replaces any existing metadata.json. scanDir must already exist; if it does not,
         * writeText throws and the method returns false.
         */
        fun save(metadata: ScanMetadata, scanDir: File): Boolean {
            return try {
                val metadataFile = File(scanDir, "metadata.json")
                val json = gson.toJson(metadata)
                metadataFile.writeText(json)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
        
        /**
         * Returns null for a missing file and also for a file that cannot be read or parsed, so a
         * caller cannot tell these cases apart.
         */
        fun load(scanDir: File): ScanMetadata? {
            return try {
                val metadataFile = File(scanDir, "metadata.json")
                if (!metadataFile.exists()) return null
                val json = metadataFile.readText()
                gson.fromJson(json, ScanMetadata::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}

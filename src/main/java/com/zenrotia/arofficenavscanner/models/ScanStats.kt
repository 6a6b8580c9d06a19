package com.zenrotia.arofficenavscanner.models

/**
 * One row of a building's local scans list; a scan without frames keeps the zero defaults.
 */
data class ScanStats(
    val id: String,
    val frames: Int = 0,
    val durationSeconds: Int = 0,
    val sizeBytes: Long = 0L
)

/*
 * Builds absolute server URLs by joining the base URL set at build time with fixed relative
 * endpoint paths.
 */
package com.zenrotia.arofficenavscanner.config

import com.zenrotia.arofficenavscanner.BuildConfig

object ServerConfig {
    private val BASE_URL_BASE = BuildConfig.BASE_URL
    /**
     * A trailing slash is added only when missing, so a base of "x" or "x/" both give "x/".
     */
    val BASE_URL = if (BASE_URL_BASE.endsWith("/")) BASE_URL_BASE else "$BASE_URL_BASE/"
    
    const val VIDEO_STREAM_ENDPOINT = "stream/video"
    const val IMU_DATA_ENDPOINT = "stream/imu"
    const val SENSOR_DATA_ENDPOINT = "stream/sensors"
    const val BUILDINGS_ENDPOINT = "buildings"
    const val SCANS_ENDPOINT = "scans"
    
    /**
     * Each getter concatenates on every read with no separator, which relies on BASE_URL ending in
     * a slash.
     */
    val videoStreamUrl: String
        get() = "$BASE_URL$VIDEO_STREAM_ENDPOINT"
    
    val imuDataUrl: String
        get() = "$BASE_URL$IMU_DATA_ENDPOINT"
    
    val sensorDataUrl: String
        get() = "$BASE_URL$SENSOR_DATA_ENDPOINT"
    
    val buildingsUrl: String
        get() = "$BASE_URL$BUILDINGS_ENDPOINT"
    
    val scansUrl: String
        get() = "$BASE_URL$SCANS_ENDPOINT"
    
    /**
     * Reports both the normalized and the raw base so they can be compared.
     */
    fun getCurrentConfig(): String {
        return "Base URL: $BASE_URL (BuildConfig: $BASE_URL_BASE)"
    }
}

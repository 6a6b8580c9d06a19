/*
 * Gson model of a building record. Each SerializedName maps a PascalCase JSON key to a Kotlin
 * property.
 */
package com.zenrotia.arofficenavscanner.models

import com.google.gson.annotations.SerializedName

/**
 * The default values apply only when this class is constructed from Kotlin code.
 */
data class Building(
    @SerializedName("BuildingId")
    val id: String,
    @SerializedName("BuildingName")
    val name: String,
    @SerializedName("InternalDescription")
    val internalDescription: String? = null,
    @SerializedName("IsPublished")
    val isPublished: Boolean = false,
    @SerializedName("PublicDescription")
    val publicDescription: String? = null,
    @SerializedName("Lat")
    val lat: Double? = null,
    @SerializedName("Lon")
    val lon: Double? = null,
    @SerializedName("ServerProfileId")
    val serverProfileId: String? = null
)

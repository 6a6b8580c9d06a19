/*
 * Reports progress while gps.csv is sent, reading the running byte count from a shared LongRef.
 */
package com.zenrotia.arofficenavscanner.upload

import kotlin.jvm.internal.Ref

private fun reportGpsProgress(
    onProgress: ((ScanUploadService.UploadProgress) -> Unit)?,
    totalSize: Long,
    uploadedSize: Ref.LongRef,
)
{
    onProgress?.invoke(
        ScanUploadService.UploadProgress(
            totalBytes = totalSize,
            uploadedBytes = uploadedSize.element,
            percentComplete = (uploadedSize.element * 100 / totalSize).toInt(),
            currentFile = "gps.csv"
        )
    )
}

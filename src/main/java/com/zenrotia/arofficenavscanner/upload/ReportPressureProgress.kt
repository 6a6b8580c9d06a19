/*
 * Reports progress while pressure.csv is sent; nothing happens when the callback is null.
 */
package com.zenrotia.arofficenavscanner.upload

import kotlin.jvm.internal.Ref

private fun reportPressureProgress(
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
            currentFile = "pressure.csv"
        )
    )
}

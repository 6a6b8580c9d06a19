/*
 * Reports progress for one batch of depth files, using running counts shared through a LongRef and
 * an IntRef.
 */
package com.zenrotia.arofficenavscanner.upload

import java.io.File
import kotlin.jvm.internal.Ref

private fun reportDepthProgress(
    onProgress: ((ScanUploadService.UploadProgress) -> Unit)?,
    totalSize: Long,
    uploadedSize: Ref.LongRef,
    depthUploaded: Ref.IntRef,
    batch: List<File>,
    depthFiles: List<File>)
{
    onProgress?.invoke(
        ScanUploadService.UploadProgress(
            totalBytes = totalSize,
            uploadedBytes = uploadedSize.element,
            percentComplete = (uploadedSize.element * 100 / totalSize).toInt(),
            currentFile = "depth (${depthUploaded.element + 1}-${depthUploaded.element + batch.size}/${depthFiles.size})"
        )
    )
}

/*
 * Sends a final progress update marking all bytes uploaded at 100 percent, when a callback exists.
 */
package com.zenrotia.arofficenavscanner.upload

private fun reportCompleteProgress(
    onProgress: ((ScanUploadService.UploadProgress) -> Unit)?,
    totalSize: Long)
{
    onProgress?.invoke(ScanUploadService.UploadProgress(totalBytes = totalSize, uploadedBytes = totalSize, percentComplete = 100, currentFile = "Complete"))
}

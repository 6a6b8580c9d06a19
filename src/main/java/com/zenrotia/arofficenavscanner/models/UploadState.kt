package com.zenrotia.arofficenavscanner.models

/**
 * Where a scan stands in UploadQueueManager's queue.
 */
enum class UploadState {
    /**
     * Declaration order sets ordinal and compareTo, so reordering entries changes any comparison
     * or stored ordinal.
     */
    NONE,
    QUEUED,
    UPLOADING,
    COMPLETED,
    FAILED
}

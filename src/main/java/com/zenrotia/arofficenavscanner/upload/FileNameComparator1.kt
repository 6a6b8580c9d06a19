/*
 * Orders files by plain name only, so parent directories never affect ordering.
 */
package com.zenrotia.arofficenavscanner.upload

import java.io.File

private class FileNameComparator1<in T> : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o1.name, o2.name)
    }
}

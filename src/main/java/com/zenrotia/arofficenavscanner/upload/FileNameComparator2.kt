/*
 * Sorts files by name with case-sensitive String ordering, so "B" precedes "a".
 */
package com.zenrotia.arofficenavscanner.upload

import java.io.File

private class FileNameComparator2<in T> : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o1.name, o2.name)
    }
}

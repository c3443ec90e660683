package com.allero.privatebrowser.domain.util

import java.io.File

/**
 * Purpose: Provide util functions for working with files
 */

fun logAllFilesInDir(dir: File, onFile: (File) -> Unit) {
    // Visits dir itself first, then everything beneath it, top-down.
    dir.walk().forEach(onFile)
}

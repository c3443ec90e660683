/*
 * Media update progress: finished counts completed media files, out of total.
 */
package com.allero.privatebrowser.domain

data class InProgress(var finished: Int, val total: Int) : MediaUpdateState()

/*
 * Closed set of media update states: NotStarted, InProgress and Finished.
 */
package com.allero.privatebrowser.domain

sealed class MediaUpdateState

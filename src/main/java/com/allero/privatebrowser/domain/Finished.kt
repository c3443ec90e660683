/*
 * Final media update state, set once decryption ends or was already recorded.
 */
package com.allero.privatebrowser.domain

object Finished : MediaUpdateState()

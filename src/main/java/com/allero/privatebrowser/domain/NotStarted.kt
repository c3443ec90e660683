/*
 * Initial media update state, held until work starts or finishes.
 */
package com.allero.privatebrowser.domain

object NotStarted : MediaUpdateState()

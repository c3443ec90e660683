/*
 * Typed key-value store, read and written with Kotlin's index operator syntax.
 */
package com.allero.privatebrowser.domain

interface IDao {
    operator fun <T> get(key : String, ofClass : Class<T>) : T?
    operator fun <T> set(key : String, value: T)
}

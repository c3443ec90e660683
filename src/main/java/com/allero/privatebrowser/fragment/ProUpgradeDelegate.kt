/*
 * Callback the host activity implements to learn that the pro upgrade is owned.
 */
package com.allero.privatebrowser.fragment

interface ProUpgradeDelegate {
    fun onProUpgradeBought()
}

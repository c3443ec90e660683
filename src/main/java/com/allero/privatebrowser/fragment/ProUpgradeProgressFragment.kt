/*
 * Fragment showing the pro upgrade progress layout, with no behavior of its own.
 */
package com.allero.privatebrowser.fragment

import com.allero.privatebrowser.R

class ProUpgradeProgressFragment : SimpleLayoutFragment(R.layout.fragment_pro_upgrade_fragment_progress)

package com.allero.privatebrowser.fragment

import android.os.Bundle
import android.view.View

import com.allero.privatebrowser.R

/**
 * A step of the launcher hider flow; its buttons report to the host activity's onClick.
 */
open class LauncherHiderStepFragment(layoutRes: Int, private vararg val buttonIds: Int) : SimpleLayoutFragment(layoutRes) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        buttonIds.forEach { view.findViewById<View>(it).setOnClickListener(activity as View.OnClickListener) }
    }
}

class LauncherHiderIntroFragment : LauncherHiderStepFragment(R.layout.fragment_launcher_hider_intro,
        R.id.button_add_to_contacts, R.id.button_already_added_to_contacts, R.id.button_cancel)

class LauncherHiderPermissionFragment : LauncherHiderStepFragment(R.layout.fragment_launcher_hider_permission,
        R.id.button_grant_permissions, R.id.button_cancel)

class LauncherHiderEnableFragment : LauncherHiderStepFragment(R.layout.fragment_launcher_hider_enable,
        R.id.button_launcher_enable, R.id.button_cancel)

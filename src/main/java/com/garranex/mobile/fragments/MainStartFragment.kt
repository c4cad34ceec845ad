/*
 * Declares a fragment that gives TermaFragment its layout, its own class and a navigation
 * destination, and does nothing when shown.
 */
package com.garranex.mobile.fragments

import com.garranex.mobile.R
import com.garranex.mobile.view.components.TermaFragment

class MainStartFragment : TermaFragment<MainStartFragment>() {
    override val viewIdentifier: Int = R.layout.fragment_main_start

    override val className = MainStartFragment::class

    override val navigationId: Int? = R.id.mainStartFragment

    override fun onVisibleToUser() {
    }

}

/*
 * Returns the fragment with the given tag among those the manager currently holds. When several
 * match, the last one in the list wins, and no match gives null.
 */
package net.fenvavo.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object FragmentFinder {

    fun findByTag(fragmentManager: FragmentManager, tag: String): Fragment? {
        var fragment: Fragment? = null
        val fragments = fragmentManager.fragments
        for (f in fragments) {
            if (f != null && f.tag == tag) {
                fragment = f
            }
        }
        return fragment
    }
}

/*
 * Long arithmetic keeps large areas from overflowing, and signum turns the difference into -1, 0
 * or 1.
 */
package net.fenvavo.views

import android.util.Size
import java.lang.Long.signum

// Orders sizes by their area
class CompareSizesByArea : Comparator<Size> {

    override fun compare(lhs: Size, rhs: Size): Int {
        return signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
    }
}

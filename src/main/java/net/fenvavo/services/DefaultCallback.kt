/*
 * A TapTargetView listener that overrides nothing, so all base-class behaviour applies.
 */
package net.fenvavo.services

import com.getkeepsafe.taptargetview.TapTargetView

class DefaultCallback
internal constructor() : TapTargetView.Listener()

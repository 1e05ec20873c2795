/*
 * Declares one callback through which implementers receive an Intent.
 */
package net.fenvavo.callbacks;

import android.content.Intent;

public interface IntentCallback {
    public void onIntentReceived(final Intent intent);
}

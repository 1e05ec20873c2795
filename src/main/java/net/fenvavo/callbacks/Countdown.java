/*
 * A contract: start takes an action and a seconds count, and isRunning reports whether it is
 * active.
 */
package net.fenvavo.callbacks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface Countdown {
    public boolean isRunning();
    
    public void start(final Function0<Unit> action, final int seconds);
}

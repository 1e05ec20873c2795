package net.fenvavo.callbacks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface SubscriptionGate {
    public boolean isAvailable();
    
    public void requireSubscription(final Function0<Unit> action, final int requestCode);
}

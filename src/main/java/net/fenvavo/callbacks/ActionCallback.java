/*
 * Declares one no-argument callback, onComplete, that implementers receive.
 */
package net.fenvavo.callbacks;

public interface ActionCallback {
    public void onComplete();
}

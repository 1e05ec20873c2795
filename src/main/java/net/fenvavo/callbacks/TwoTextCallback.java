/*
 * Declares two String callbacks, a primary one and a secondary one.
 */
package net.fenvavo.callbacks;

public interface TwoTextCallback {
    public void onPrimaryText(final String text);
    
    public void onSecondaryText(final String text);
}

/*
 * Declares one callback that passes a single entered String.
 */
package net.fenvavo.callbacks;

public interface TextCallback {
    public void onTextEntered(final String text);
}

/*
 * Declares an empty interface with no methods for implementers to supply.
 */
package kotlinx.coroutines.y1;

public interface a_2 {}

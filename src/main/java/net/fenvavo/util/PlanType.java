/*
 * Enumerates plans SOLO then GROWTH; ordinals 0 and 1 index switch maps.
 */
package net.fenvavo.util;

public enum PlanType
{
    SOLO, 
    GROWTH
}

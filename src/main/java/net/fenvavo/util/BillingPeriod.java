/*
 * Enumerates two billing periods, MONTHLY and YEARLY.
 */
package net.fenvavo.util;

public enum BillingPeriod
{
    MONTHLY, 
    YEARLY
}

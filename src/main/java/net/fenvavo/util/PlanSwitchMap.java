package net.fenvavo.util;

// Maps PlanType constants to switch case indices.
public final class PlanSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[PlanType.values().length];

    static {
        $EnumSwitchMapping$0[PlanType.GROWTH.ordinal()] = 1;
        $EnumSwitchMapping$0[PlanType.SOLO.ordinal()] = 2;
    }
}

// Stand-in for the AWS SDK's Region.
package com.amazonaws.regions;

public final class Region {
    private Region() {
    }

    /**
     * Ignores the argument, unlike the AWS SDK, which returns that region's own object.
     */
    public static Region getRegion(Regions region) {
        return new Region();
    }
}

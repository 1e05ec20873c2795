// Stand-in for the AWS SDK's ObjectListing: one batch of a listing; truncated when a next marker is set.
package com.amazonaws.services.s3.model;

import java.util.List;

public class ObjectListing {
    private final String bucketName;
    private final String prefix;
    private final List<S3ObjectSummary> objectSummaries;
    private final String nextMarker;

    public ObjectListing(String bucketName, String prefix, List<S3ObjectSummary> objectSummaries, String nextMarker) {
        this.bucketName = bucketName;
        this.prefix = prefix;
        this.objectSummaries = objectSummaries;
        this.nextMarker = nextMarker;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public List<S3ObjectSummary> getObjectSummaries() {
        return objectSummaries;
    }

    /**
     * Truncation is derived from the marker here; the SDK keeps it as a separate flag.
     */
    public boolean isTruncated() {
        return nextMarker != null;
    }

    public String getNextMarker() {
        return nextMarker;
    }
}

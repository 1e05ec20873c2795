// Stand-in for the AWS SDK's ListObjectsRequest.
package com.amazonaws.services.s3.model;

/**
 * Holds only bucket name and prefix, unlike the AWS class, which also takes a marker, a delimiter
 * and max keys.
 */
public class ListObjectsRequest {
    private String bucketName;
    private String prefix;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}

// Stand-in for the AWS SDK's CannedAccessControlList (the file-backed S3 stand-in has no access control).
package com.amazonaws.services.s3.model;

public enum CannedAccessControlList {
    PublicRead
}

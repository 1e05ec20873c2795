// Stand-in for the AWS SDK's AmazonS3Client: objects are files <s3_folder>/<bucket>/<key>, s3_folder a system property (default java.io.tmpdir/s3).
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AmazonS3Client {
    private static final int MAX_KEYS = 1000;

    /**
     * Credentials and region are ignored; the real client signs its requests with them.
     */
    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider, Region region) {
    }

    public static File objectFile(String bucket, String key) {
        return new File(new File(System.getProperty("s3_folder", System.getProperty("java.io.tmpdir") + "/s3"), bucket), key);
    }

    public ObjectListing listObjects(ListObjectsRequest request) {
        // Only bucket and prefix are read, so a delimiter or key limit on the request has no
        // effect, unlike S3. A missing bucket gives an empty listing, where S3 fails.
        return list(request.getBucketName(), request.getPrefix(), null);
    }

    public ObjectListing listNextBatchOfObjects(ObjectListing previous) {
        if (!previous.isTruncated()) return new ObjectListing(previous.getBucketName(), previous.getPrefix(), List.of(), null);
        return list(previous.getBucketName(), previous.getPrefix(), previous.getNextMarker());
    }

    public void deleteObject(String bucket, String key) {
        objectFile(bucket, key).delete();
    }

    private ObjectListing list(String bucket, String prefix, String marker) {
        Path bucketDir = objectFile(bucket, "").toPath();
        List<S3ObjectSummary> summaries;
        if (!Files.isDirectory(bucketDir)) {
            summaries = List.of();
        } else {
            try (Stream<Path> files = Files.walk(bucketDir)) {
                summaries = files.filter(Files::isRegularFile)
                        .map(file -> new S3ObjectSummary(bucketDir.relativize(file).toString().replace(File.separatorChar, '/'),
                                file.toFile().length()))
                        .filter(summary -> prefix == null || summary.getKey().startsWith(prefix))
                        .filter(summary -> marker == null || summary.getKey().compareTo(marker) > 0)
                        .sorted((a, b) -> a.getKey().compareTo(b.getKey()))
                        .collect(Collectors.toList());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (summaries.size() <= MAX_KEYS) return new ObjectListing(bucket, prefix, summaries, null);
        summaries = summaries.subList(0, MAX_KEYS);
        return new ObjectListing(bucket, prefix, summaries, summaries.get(MAX_KEYS - 1).getKey());
    }
}

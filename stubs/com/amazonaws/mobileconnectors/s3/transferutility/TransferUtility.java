// Stand-in for the AWS Mobile SDK's TransferUtility: an upload copies the file to the S3 stand-in's folder, noting the progress.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private TransferUtility() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The whole file is copied before this returns, so the observer already holds every progress
     * step. The real upload runs in the background and returns its observer at once. The access
     * list is ignored here.
     */
    public TransferObserver upload(String bucket, String key, File file, CannedAccessControlList cannedAcl) {
        int id = nextId.getAndIncrement();
        List<Long> progress = new ArrayList<>();
        File target = AmazonS3Client.objectFile(bucket, key);
        try (InputStream in = new FileInputStream(file)) {
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[1 << 20];
                long copied = 0;
                progress.add(copied);
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    copied += n;
                    progress.add(copied);
                }
            }
        } catch (IOException e) {
            return new TransferObserver(id, file.length(), progress, e);
        }
        return new TransferObserver(id, file.length(), progress, null);
    }

    public static class Builder {
        private Builder() {
        }

        public Builder context(Context context) {
            return this;
        }

        public Builder s3Client(AmazonS3Client s3Client) {
            return this;
        }

        public Builder defaultBucket(String bucket) {
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility();
        }
    }
}

// Stand-in for the AWS Mobile SDK's TransferObserver: the transfer is done when the observer is made; a listener set on it gets its progress and end state.
package com.amazonaws.mobileconnectors.s3.transferutility;

import java.util.List;

public class TransferObserver {
    private final int id;
    private final long bytesTotal;
    private final List<Long> progress;
    private final Exception error;

    TransferObserver(int id, long bytesTotal, List<Long> progress, Exception error) {
        this.id = id;
        this.bytesTotal = bytesTotal;
        this.progress = progress;
        this.error = error;
    }

    public void setTransferListener(TransferListener listener) {
        if (error != null) {
            listener.onError(id, error);
            listener.onStateChanged(id, TransferState.FAILED);
            return;
        }
        listener.onStateChanged(id, TransferState.IN_PROGRESS);
        for (long bytesCurrent : progress) listener.onProgressChanged(id, bytesCurrent, bytesTotal);
        listener.onStateChanged(id, TransferState.COMPLETED);
    }
}

/*
 * Retries only HTTP data-source load failures, waiting 5 seconds between tries and never running
 * out of retries; every other load error is final at once.
 */
package app.player.media;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class RetryPolicy extends DefaultLoadErrorHandlingPolicy {

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        // Only HttpDataSourceException failures get 5000 ms; C.TIME_UNSET makes anything else final.
        return loadErrorInfo.exception instanceof HttpDataSource.HttpDataSourceException ? 5000 : C.TIME_UNSET;
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return Integer.MAX_VALUE;
    }
}

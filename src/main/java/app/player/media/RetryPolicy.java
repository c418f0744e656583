package app.player.media;

import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class RetryPolicy extends DefaultLoadErrorHandlingPolicy {

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        // Only z.b failures get 5000 ms; anything else returns Long.MIN_VALUE + 1.
        return loadErrorInfo.exception instanceof HttpDataSource.HttpDataSourceException ? 5000 : -9223372036854775807L;
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return Integer.MAX_VALUE;
    }
}

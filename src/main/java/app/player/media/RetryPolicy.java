package app.player.media;

import g.e.a.b.o1.w;
import g.e.a.b.o1.z;

import java.io.IOException;

public final class RetryPolicy extends w {

    @Override
    public long b(int dataType, long loadDurationMs, IOException exception, int errorCount) {
        // Only z.b failures get 5000 ms; anything else returns Long.MIN_VALUE + 1.
        return exception instanceof z.b ? 5000 : -9223372036854775807L;
    }

    @Override
    public int a(int dataType) {
        return Integer.MAX_VALUE;
    }
}

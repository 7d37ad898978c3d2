package app.pool;

/**
 * Whether a pooled object is currently back in its pool (recycled) or held by a caller.
 */
public final class PoolState {
    private volatile boolean recycled;

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }
}

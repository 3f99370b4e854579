// Host stand-in: counts used bytes against a limit.
package org.opensearch.core.common.breaker;

public class CircuitBreaker {

    private final long limit;
    private long used;

    public CircuitBreaker(long limit) {
        this.limit = limit;
    }

    public void addEstimateBytesAndMaybeBreak(long bytes, String label) {
        if (used + bytes > limit) {
            // Throws IllegalStateException; OpenSearch throws CircuitBreakingException.
            throw new IllegalStateException("[" + label + "] over the limit of " + limit + " bytes");
        }
        used += bytes;
    }

    public void addWithoutBreaking(long bytes) {
        used += bytes;
    }

    public long getUsed() {
        return used;
    }
}

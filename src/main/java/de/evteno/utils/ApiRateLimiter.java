package de.evteno.utils;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Lets at most requestsPerPeriod requests go within any period, and never two within minimumGap.
 */
public class ApiRateLimiter {

    private final int requestsPerPeriod;
    private final Duration minimumGap;
    private Duration period;
    /**
     * Start times in nanos of the last requestsPerPeriod requests, oldest first.
     */
    private final Deque<Long> lastRequests = new ArrayDeque<>();

    public ApiRateLimiter(int requestsPerPeriod, Duration period, Duration minimumGap) {
        this.requestsPerPeriod = requestsPerPeriod;
        this.period = period;
        this.minimumGap = minimumGap;
    }

    /**
     * Blocks the calling thread until the next request may go.
     */
    public synchronized void acquireWait() {
        long next = System.nanoTime();
        if (!lastRequests.isEmpty()) {
            next = Math.max(next, lastRequests.peekLast() + minimumGap.toNanos());
            if (lastRequests.size() >= requestsPerPeriod)
                next = Math.max(next, lastRequests.peekFirst() + period.toNanos());
        }
        long wait;
        while ((wait = next - System.nanoTime()) > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        lastRequests.addLast(next);
        while (lastRequests.size() > requestsPerPeriod)
            lastRequests.removeFirst();
    }

    /**
     * Lengthens the period by the given percent.
     */
    public synchronized void slowdown(int percent) {
        period = period.plus(period.multipliedBy(percent).dividedBy(100));
    }
}

/*
 * Times real ApiRateLimiter acquisitions on the wall clock, allowing about 10 ms under each bound
 * for sleep and timer granularity.
 */
package de.evteno.utils;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiRateLimiterTest {

    private static long[] acquireTimes(ApiRateLimiter limiter, int count) {
        long[] times = new long[count];
        for (int i = 0; i < count; i++) {
            limiter.acquireWait();
            times[i] = System.nanoTime();
        }
        return times;
    }

    @Test
    void keepsThePeriodAndTheMinimumGap() {
        // Two per 500 ms with a 100 ms gap: the second call waits about 100 ms, the third until
        // 500 ms after the first, so the period exceeds three gaps.
        var limiter = new ApiRateLimiter(2, Duration.ofMillis(500), Duration.ofMillis(100));
        long[] times = acquireTimes(limiter, 3);
        long gap = times[1] - times[0];
        long period = times[2] - times[0];
        assertTrue(gap >= 90_000_000L, "never two requests within the minimum gap");
        assertTrue(period >= 490_000_000L, "at most two requests within the period");
        assertTrue(period > 3 * gap, "the second request waits for the gap only: " + gap + " " + period);
    }

    @Test
    void slowdownLengthensThePeriodByThePercent() {
        var limiter = new ApiRateLimiter(1, Duration.ofMillis(400), Duration.ZERO);
        long[] before = acquireTimes(limiter, 2);
        // One per 400 ms: slowdown(50) adds 200 ms, so the pair after it is 600 ms apart, a ratio
        // near 1.5.
        limiter.slowdown(50);
        long[] after = acquireTimes(limiter, 2);
        double ratio = (double) (after[1] - after[0]) / (before[1] - before[0]);
        assertTrue(ratio > 1.3 && ratio < 1.7, "ratio " + ratio);
    }
}

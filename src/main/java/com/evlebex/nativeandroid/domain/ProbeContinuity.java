/*
 * Flags a probe as interrupted when the idle epoch changed or elapsed time outran uptime by 1000
 * or more.
 */
package com.evlebex.nativeandroid.domain;

public record ProbeContinuity(long idleEpoch, long elapsedStart, long uptimeStart) {
    public boolean interrupted(long idleEpoch, long elapsed, long uptime) {
        return this.idleEpoch != idleEpoch || elapsed - elapsedStart - (uptime - uptimeStart) >= 1_000;
    }
}

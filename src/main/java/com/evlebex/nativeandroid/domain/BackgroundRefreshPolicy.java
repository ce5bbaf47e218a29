/*
 * Decides when a background refresh is due by adding monotonic elapsed time to the wall-clock age
 * seen at observation, with a 30-second cooldown between attempts. Callers feed publish stamps
 * through observe or refreshed, ask due, then call begin before trying.
 */
package com.evlebex.nativeandroid.domain;

/** 后台刷新预算按观测时的年龄累计，时钟回拨不会永久封锁查询；失败后有冷却期。 */
public final class BackgroundRefreshPolicy {
  private static final long FAILURE_COOLDOWN = 30_000L;
  private long observedStamp = Long.MIN_VALUE;
  private long observedAt;
  private long ageAtObservation;
  private long lastAttempt;
  private boolean attempted;

  public void observe(long publishedAt, long currentTime, long elapsedRealtime) {
    if (publishedAt == observedStamp) return;
    observedStamp = publishedAt;
    observedAt = elapsedRealtime;
    // A non-positive stamp counts as very old, so any positive interval is due at once; halving
    // MAX_VALUE leaves room to add elapsed time without overflow.
    ageAtObservation = publishedAt <= 0 ? Long.MAX_VALUE / 2 : Math.max(0, currentTime - publishedAt);
  }

  public boolean due(long elapsedRealtime, long interval) {
    if (interval <= 0) return false;
    // A clock moved backwards adds nothing, so age never drops below its observed value.
    long age = ageAtObservation + Math.max(0, elapsedRealtime - observedAt);
    return age >= interval && (!attempted || elapsedRealtime - lastAttempt >= FAILURE_COOLDOWN);
  }

  public boolean begin(long elapsedRealtime) {
    if (attempted && elapsedRealtime - lastAttempt < FAILURE_COOLDOWN) return false;
    // attempted is never cleared, so even after a successful refresh the next begin waits 30
    // seconds from the last.
    attempted = true;
    lastAttempt = elapsedRealtime;
    return true;
  }

  public void refreshed(long publishedAt, long elapsedRealtime) {
    observedStamp = publishedAt;
    observedAt = elapsedRealtime;
    ageAtObservation = 0;
  }
}

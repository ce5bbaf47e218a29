package com.evlebex.nativeandroid.domain;

/** 后台刷新预算按观测时的年龄累计，时钟回拨不会永久封锁查询；失败后有冷却期。 */
public final class BackgroundRefreshPolicy {
  private static final long FAILURE_COOLDOWN = 30_000L;
  private long observedStamp = Long.MIN_VALUE;
  private long observedAt;
  private long ageAtObservation;
  private long lastAttempt;
  private boolean attempted;

  public void observe(long publishedAt, long currentTime, long wallClock) {
    if (publishedAt == observedStamp) return;
    observedStamp = publishedAt;
    observedAt = wallClock;
    // A missing stamp (<= 0) counts as very old, so the first check is due. Halving keeps the
    // addition in due() from overflowing. A stamp in the future gives age 0.
    ageAtObservation = publishedAt <= 0 ? Long.MAX_VALUE / 2 : Math.max(0, currentTime - publishedAt);
  }

  public boolean due(long wallClock, long interval) {
    if (interval <= 0) return false;
    // A wall clock moved backwards adds nothing, so age never drops below its observed value.
    long age = ageAtObservation + Math.max(0, wallClock - observedAt);
    return age >= interval && (!attempted || wallClock - lastAttempt >= FAILURE_COOLDOWN);
  }

  public boolean begin(long wallClock) {
    if (attempted && wallClock - lastAttempt < FAILURE_COOLDOWN) return false;
    attempted = true;
    lastAttempt = wallClock;
    return true;
  }

  public void refreshed(long publishedAt, long wallClock) {
    observedStamp = publishedAt;
    observedAt = wallClock;
    ageAtObservation = 0;
  }
}

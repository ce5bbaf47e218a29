/*
 * Turns each health probe outcome into retry, degraded or disconnect, counting other failures in a
 * row until healthy resets them.
 */
package com.evlebex.nativeandroid.domain;

/**
 * 健康目标不可达、物理网络缺失或取消只显示降级；
 * 其他失败连续四次才断开，之前均重试。
 */
public final class ConnectionHealthPolicy {
  public static final int PROBE_MILLIS = 10_000;
  public static final int MAX_PROBE_MILLIS = 24_000;

  public enum Decision { RETRY, DEGRADED, DISCONNECT }

  private int failures;

  public void healthy() { failures = 0; }

  public Decision failed(ClientFailure.Kind kind, boolean businessActive) {
    if (businessActive || kind == ClientFailure.Kind.HEALTH_TARGET
        || kind == ClientFailure.Kind.PHYSICAL_NETWORK
        || kind == ClientFailure.Kind.CANCELLED) {
      healthy();
      return Decision.DEGRADED;
    }
    // The count stops at 4, so every further such failure returns DISCONNECT until a success or
    // degraded outcome resets it.
    failures = Math.min(4, failures + 1);
    return failures == 4 ? Decision.DISCONNECT : Decision.RETRY;
  }

  public int periodicBudgetMillis() { return PROBE_MILLIS; }
}

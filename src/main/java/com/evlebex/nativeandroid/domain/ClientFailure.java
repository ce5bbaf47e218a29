/*
 * Sorts a failure into a Kind so that only authentication and proxy-path failures count against a
 * line, as penalize shows. classify checks the cancellation and physical-network flags first, then
 * the exception's cause chain, and businessStatus maps an HTTP status.
 */
package com.evlebex.nativeandroid.domain;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

/** 将协议/健康探测/控制面/本地运行态失败隔离，避免因错误归因惩罚线路。 */
public final class ClientFailure {
  public static final class TargetUnavailable extends IOException {
    public TargetUnavailable() { super("HEALTH_TARGET_UNAVAILABLE"); }
  }

  public static final class LocalFailure extends IOException {
    public LocalFailure() { super("LOCAL_RUNTIME_UNAVAILABLE"); }
  }

  public enum Kind {
    CANCELLED, PHYSICAL_NETWORK, AUTHENTICATION, PROXY_PATH,
    HEALTH_TARGET, CONTROL_PLANE, BUSINESS_RESPONSE, LOCAL_RUNTIME
  }

  /**
   * physicalNetwork false means no usable network, and that outranks whatever the exception says.
   */
  public static Kind classify(Throwable error, boolean physicalNetwork, boolean interrupted) {
    if (interrupted) return Kind.CANCELLED;
    if (!physicalNetwork) return Kind.PHYSICAL_NETWORK;
    Throwable value = error;
    // Walks at most eight causes; a LocalFailure met before the stopping point returns at once,
    // and later checks see only the deepest cause reached.
    for (int depth = 0; depth < 8 && value.getCause() != null; depth++) {
      if (value instanceof LocalFailure) return Kind.LOCAL_RUNTIME;
      value = value.getCause();
    }
    // These two algorithm exceptions extend GeneralSecurityException, so they must be tested
    // before the authentication branch or they would be filed as AUTHENTICATION.
    if (value instanceof LocalFailure
        || value instanceof NoSuchAlgorithmException
        || value instanceof InvalidAlgorithmParameterException) {
      return Kind.LOCAL_RUNTIME;
    }
    if (value instanceof TargetUnavailable) return Kind.HEALTH_TARGET;
    if (value instanceof InterruptedException || value instanceof CancellationException) {
      return Kind.CANCELLED;
    }
    if (value instanceof GeneralSecurityException
        || value instanceof SSLException
        || List.of("HY2_AUTH_REJECTED", "VLESS_VERSION", "REALITY_SERVER_AUTH",
            "REALITY_CERTIFICATE", "REALITY_CERT_KEY", "TLS_CERTIFICATE_VERIFY",
            "TLS_FINISHED").contains(value.getMessage() == null ? "" : value.getMessage())) {
      return Kind.AUTHENTICATION;
    }
    // 平台能力缺失是本机组件问题；归为路径失败会误罚用户选中的线路。
    if (value instanceof UnsupportedOperationException
        || value instanceof UnsatisfiedLinkError
        || value instanceof SecurityException) return Kind.LOCAL_RUNTIME;
    return Kind.PROXY_PATH;
  }

  public static boolean penalize(Kind kind) {
    return kind == Kind.AUTHENTICATION || kind == Kind.PROXY_PATH;
  }

  public static Kind businessStatus(int status) {
    // For example 404 and 503 give BUSINESS_RESPONSE, while 0 or -1 give LOCAL_RUNTIME.
    return status >= 100 && status <= 599 ? Kind.BUSINESS_RESPONSE : Kind.LOCAL_RUNTIME;
  }

  private ClientFailure() {}
}

/*
 * Describes a signed app update release and checks it before use. canonical rebuilds the signed
 * JSON in a fixed key order, deriving the download origin from the URL host. verify checks
 * platform, key ID, URL shape, version, file name, digest, size and a short validity window, then
 * an Ed25519 signature over those bytes. supports, newerThan and mayPrompt decide whether the
 * device fits and whether to ask the user.
 */
package com.evlebex.nativeandroid.domain;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

/** Signed update release descriptor, verified with Ed25519 over its canonical form. */
public record ClientUpdate(String platform, List<String> channels, List<String> abis, String version, long versionCode,
    List<String> versionChannel, String fileName, String sha256, long expectedBytes, String url,
    boolean force, String publishedAt, String issuedAt, String expiresAt, String keyId, String signature) {
  /**
   * 86,400,000 ms is 24 hours.
   */
  public static final long SNOOZE_MILLIS = 86_400_000L;

  public ClientUpdate {
    // List.copyOf gives immutable lists, so what is signed and checked cannot change after
    // construction.
    channels = List.copyOf(channels);
    abis = List.copyOf(abis);
    versionChannel = List.copyOf(versionChannel);
  }

  private static String array(List<String> values) {
    List<String> quoted = new ArrayList<>();
    for (String value : values) quoted.add(EntranceTrust.quote(value));
    return "[" + String.join(",", quoted) + "]";
  }

  /**
   * The signature covers these exact bytes, so any change to key order, spacing or quoting makes
   * every signature fail.
   */
  public byte[] canonical() {
    URI uri = URI.create(url);
    return ("{\"contract\":\"lgring-" + platform + "-update-v1\",\"platform\":"
        + EntranceTrust.quote(platform) + ",\"channels\":" + array(channels)
        + ",\"abis\":" + array(abis) + ",\"version\":" + EntranceTrust.quote(version)
        + ",\"versionCode\":" + versionCode + ",\"versionChannel\":" + array(versionChannel)
        + ",\"fileName\":" + EntranceTrust.quote(fileName) + ",\"sha256\":" + EntranceTrust.quote(sha256)
        + ",\"expectedBytes\":" + expectedBytes
        + ",\"downloadUrl\":" + EntranceTrust.quote(url)
        + ",\"downloadOrigin\":" + EntranceTrust.quote("https://" + uri.getHost())
        + ",\"force\":" + force
        + ",\"publishedAt\":" + EntranceTrust.quote(publishedAt)
        + ",\"issuedAt\":" + EntranceTrust.quote(issuedAt)
        + ",\"expiresAt\":" + EntranceTrust.quote(expiresAt)
        + ",\"keyId\":" + EntranceTrust.quote(keyId) + "}").getBytes(StandardCharsets.UTF_8);
  }

  public void verify(Instant now) throws GeneralSecurityException {
    // Passes the public key and key ID built into the app to the full check.
    verify(now, Base64.getUrlDecoder().decode("IkiMOODehpciPf7u5OY8D_QM5KuX90_pKtwTHJNARmY"),
        "client-control-2026-08-ba2da1c8aa010038");
  }

  public void verify(Instant now, byte[] publicKey, String trustedKeyId) throws GeneralSecurityException {
    // Check failures, parse errors and bad Base64 are RuntimeExceptions and surface as
    // UPDATE_FORMAT, while a wrong signature stays UPDATE_SIGNATURE.
    try {
      URI uri = URI.create(url);
      // The query must be exactly v=versionCode, optionally with one of two ABIs: for versionCode
      // 42, "v=42" and "v=42&abi=arm64-v8a" pass but "v=42&x=1" fails.
      if (!platform.equals("android") || !keyId.equals(trustedKeyId) || !"https".equals(uri.getScheme())
          || !EntranceTrust.contractHost(uri.getHost()) || uri.getPort() != -1
          || uri.getRawUserInfo() != null || uri.getFragment() != null
          || !uri.getRawPath().equals("/api/client/v1/android/releases/download")
          || !Objects.toString(uri.getRawQuery(), "").matches("v=" + versionCode + "(?:&abi=(?:arm64-v8a|armeabi-v7a))?")
          || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:\\.[0-9]+)?") || versionCode <= 0
          || !fileName.matches("[A-Za-z0-9._-]{1,180}\\.apk") || !sha256.matches("[a-f0-9]{64}")
          || expectedBytes < 1_024 || expectedBytes > (1L << 30)
          || !channels.contains("*") || abis.isEmpty() || abis.size() > 8 || versionChannel.size() > 8) {
        throw new IllegalArgumentException();
      }
      Instant issued = Instant.parse(issuedAt), expires = Instant.parse(expiresAt);
      // Issued may be at most 60 seconds ahead of now, and the lifetime at most 600 seconds:
      // issued at 12:00:00 with expiry 12:10:01 is 601 seconds and fails.
      if (issued.isAfter(now.plusSeconds(60)) || !expires.isAfter(now) || !expires.isAfter(issued)
          || Duration.between(issued, expires).getSeconds() > 600) throw new IllegalArgumentException();
      if (!Ed25519Verifier.verify(publicKey, canonical(), Base64.getUrlDecoder().decode(signature))) {
        throw new GeneralSecurityException("UPDATE_SIGNATURE");
      }
    } catch (RuntimeException error) {
      throw new GeneralSecurityException("UPDATE_FORMAT");
    }
  }

  public boolean supports(List<String> deviceAbis) {
    return abis.contains("*") || abis.contains("universal") || deviceAbis.stream().anyMatch(abis::contains);
  }

  public boolean newerThan(String installedVersion, long installedCode) {
    // Only three numeric parts are compared; the installed version loses any - or + suffix and
    // missing parts count as 0, so 1.2.3 against 1.2.3-beta ties and versionCode decides.
    String[] left = version.split("\\."), right = installedVersion.split("[-+]", 2)[0].split("\\.");
    for (int index = 0; index < 3; index++) {
      long a = Long.parseLong(left[index]);
      long b = index < right.length ? Long.parseLong(right[index]) : 0;
      if (a != b) return a > b;
    }
    return versionCode > installedCode;
  }

  public static boolean mayPrompt(long now, long quietUntil, boolean force) {
    // force prompts even inside the quiet period.
    return force || now >= quietUntil;
  }
}

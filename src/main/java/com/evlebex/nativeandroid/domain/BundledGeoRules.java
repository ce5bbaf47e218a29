package com.evlebex.nativeandroid.domain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.function.IntConsumer;

/**
 * 离线规则库只承认发版即固定的数据；这里不访问网络，只读取随包资源并校验散列。
 */
public final class BundledGeoRules {
  private BundledGeoRules() {}

  public static final String DOWNLOAD_PREFIX = "/sub/geo/";
  private static final int MAX_ASSET_BYTES = 32 * 1024 * 1024;
  private static final String[] NAMES = {"geosite.dat", "geoip.dat"};
  private static final String[] HASHES = {
      "79e7a395c57da61aeb3f68db01121c1a0730ab2bd1c8bbe4c0c327786e225134",
      "391b522361c52804e486a98b53d97f3d9c1d3e4e4217bb34954774a0b456b9fd"
  };

  @FunctionalInterface
  public interface Source { InputStream open(String name) throws IOException; }

  /**
   * Lowercase hex with two digits per byte, e.g. 0x0a becomes "0a", in the same form as HASHES.
   */
  private static String hex(byte[] value) {
    StringBuilder output = new StringBuilder();
    for (byte item : value) {
      output.append(Character.forDigit((item & 0xff) >>> 4, 16));
      output.append(Character.forDigit(item & 0x0f, 16));
    }
    return output.toString();
  }

  public static byte[][] load(Source source, IntConsumer progress) throws Exception {
    byte[][] values = new byte[NAMES.length][];
    for (int index = 0; index < NAMES.length; index++) {
      // Reports 0 and then 50 before each asset. No completion value is sent here.
      progress.accept(index * 50);
      // 逐块读取并限额，超出上限即视为完整性失败。
      try (InputStream input = source.open("geo/" + NAMES[index])) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];

        while (true) {
          // Reads at most one byte past the limit. An oversized asset is therefore caught after
          // buffering no more than MAX_ASSET_BYTES.
          int count = input.read(chunk, 0, Math.min(chunk.length, MAX_ASSET_BYTES + 1 - bytes.size()));
          if (count == -1) break;
          if (bytes.size() + count > MAX_ASSET_BYTES) {
            throw new IOException("BUNDLED_GEO_INTEGRITY");
          }
          bytes.write(chunk, 0, count);
        }

        values[index] = bytes.toByteArray();
      }
      // NAMES and HASHES pair by index. Replacing an asset means updating its lowercase hex
      // SHA-256 here.
      if (!hex(MessageDigest.getInstance("SHA-256").digest(values[index])).equals(HASHES[index])) {
        throw new IOException("BUNDLED_GEO_INTEGRITY");
      }
    }
    return values;
  }
}

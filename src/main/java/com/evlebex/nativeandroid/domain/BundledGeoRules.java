/*
 * Loads the two rule files from bundled assets through a caller-supplied Source, reporting
 * progress 0 and then 50. Each file is accepted only if it stays within 32 MiB and its lowercase
 * SHA-256 hex equals the HASHES entry at the same index. Any failure throws and aborts the whole
 * load.
 */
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
      "47baacc7bd8f9f7178333c3662d905fbb843ef9cdf261bbc3d0de696101411b4",
      "796986cc3a80349bc2571e5405137ea999479105db66a1f6dcb8edafa4becf11"
  };

  @FunctionalInterface
  public interface Source { InputStream open(String name) throws IOException; }

  /**
   * Writes two lowercase hex digits per byte, high nibble first, so 0xAB becomes "ab"; the
   * lowercase form matters because the digest is compared with equals.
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
      progress.accept(index * 50);
      // 逐块读取并限额，超出上限即视为完整性失败。
      try (InputStream input = source.open("geo/" + NAMES[index])) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];

        while (true) {
          // Asking for at most one byte past the limit makes overflow visible: with exactly 32 MiB
          // already read, the request shrinks to 1 byte, and any byte returned trips the size
          // check below.
          int count = input.read(chunk, 0, Math.min(chunk.length, MAX_ASSET_BYTES + 1 - bytes.size()));
          if (count == -1) break;
          if (bytes.size() + count > MAX_ASSET_BYTES) {
            throw new IOException("BUNDLED_GEO_INTEGRITY");
          }
          bytes.write(chunk, 0, count);
        }

        values[index] = bytes.toByteArray();
      }
      if (!hex(MessageDigest.getInstance("SHA-256").digest(values[index])).equals(HASHES[index])) {
        throw new IOException("BUNDLED_GEO_INTEGRITY");
      }
    }
    return values;
  }
}

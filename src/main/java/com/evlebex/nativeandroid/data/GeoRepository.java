package com.evlebex.nativeandroid.data;

import android.content.Context;

import com.evlebex.nativeandroid.domain.BundledGeoRules;
import com.evlebex.nativeandroid.domain.GeoRules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/**
 * Domestic routing rules: the set last downloaded from the verified entrance, else the bundled
 * assets. A set counts only when it builds GeoRules; a downloaded one also only when its files
 * match the hashes in its receipt, which is written last.
 */
public final class GeoRepository {
    private static final String[] NAMES = {"geosite.dat", "geoip.dat"};
    private static final String RECEIPT = "receipt.json";
    public record Receipt(int domains, int prefixes, String preparedAt) { }
    private record Local(Receipt receipt, GeoRules rules) { }
    private final Context context;
    private final File directory;

    public GeoRepository(Context context) {
        this.context = context.getApplicationContext();
        directory = new File(this.context.getFilesDir(), "geo");
    }

    public Receipt reusable() throws Exception { Local local = local(percent -> { }); return local == null ? null : local.receipt(); }

    public GeoRules loadCurrent() throws Exception {
        Local local = local(percent -> { });
        if (local == null) throw new IOException("GEO_MISSING");
        return local.rules();
    }

    /**
     * Progress only rises: the local check reports up to 50, downloads take 0 to 90 (45 per file)
     * and 100 follows the receipt.
     */
    public Receipt prepare(ControlAPI api, boolean force, IntConsumer progress) throws Exception {
        int[] last = {-1};
        IntConsumer report = percent -> { if (percent > last[0]) { last[0] = percent; progress.accept(percent); } };
        Local local = force ? null : local(report);
        if (local != null) { report.accept(100); return local.receipt(); }
        URI entrance = api.entrance();
        byte[][] values = new byte[NAMES.length][];
        for (int index = 0; index < NAMES.length; index++) {
            int base = index * 45;
            report.accept(base);
            BoundedHttp.Reply reply = BoundedHttp.fetch(entrance.resolve(BundledGeoRules.DOWNLOAD_PREFIX + NAMES[index]), "GET", null,
                    Map.of("User-Agent", ControlAPI.UA), 32 << 20, 15000,
                    (done, expected) -> { if (expected > 0) report.accept(base + (int) (Math.min(done, expected) * 45 / expected)); });
            if (reply.status() != 200) throw new ControlAPI.ApiFailure("GEO_HTTP_" + reply.status());
            values[index] = reply.bytes();
        }
        GeoRules rules = new GeoRules(values[0], values[1]);
        Receipt receipt = new Receipt(rules.domainCount, rules.prefixCount,
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.now()));
        persist(values, receipt.preparedAt());
        report.accept(100);
        return receipt;
    }

    /** Null when neither the downloaded set nor the bundled one is complete. */
    private synchronized Local local(IntConsumer progress) {
        try {
            JSONObject receipt = new JSONObject(new String(Files.readAllBytes(new File(directory, RECEIPT).toPath()), StandardCharsets.UTF_8));
            byte[][] values = new byte[NAMES.length][];
            for (int index = 0; index < NAMES.length; index++) {
                values[index] = Files.readAllBytes(new File(directory, NAMES[index]).toPath());
                if (!sha256(values[index]).equals(receipt.getString(NAMES[index]))) throw new IOException("GEO_DAMAGED");
            }
            GeoRules rules = new GeoRules(values[0], values[1]);
            return new Local(new Receipt(rules.domainCount, rules.prefixCount, receipt.getString("preparedAt")), rules);
        } catch (Exception missingOrDamaged) {
            // Falls through to the bundled set.
        }
        try {
            byte[][] values = BundledGeoRules.load(context.getAssets()::open, progress);
            GeoRules rules = new GeoRules(values[0], values[1]);
            return new Local(new Receipt(rules.domainCount, rules.prefixCount, "随应用内置"), rules);
        } catch (Exception missingOrDamaged) {
            return null;
        }
    }

    private synchronized void persist(byte[][] values, String preparedAt) throws Exception {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("GEO_STORAGE");
        // The old receipt goes first, so a set interrupted part way is never taken as complete.
        Files.deleteIfExists(new File(directory, RECEIPT).toPath());
        JSONObject receipt = new JSONObject().put("preparedAt", preparedAt);
        for (int index = 0; index < NAMES.length; index++) {
            write(NAMES[index], values[index]);
            receipt.put(NAMES[index], sha256(values[index]));
        }
        write(RECEIPT, receipt.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void write(String name, byte[] value) throws IOException {
        File partial = new File(directory, name + ".part");
        try (FileOutputStream output = new FileOutputStream(partial)) { output.write(value); output.getFD().sync(); }
        Files.move(partial.toPath(), new File(directory, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    private static String sha256(byte[] value) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(value)));
    }
}

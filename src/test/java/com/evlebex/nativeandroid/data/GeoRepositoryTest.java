/*
 * Checks the geo rule sets. The bundled sets load without a network and match listed domains and
 * address prefixes in both IPv4 and IPv6. A downloaded set is reused only while its files still
 * match the SHA-256 hashes stored in its receipt.
 */
package com.evlebex.nativeandroid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evlebex.nativeandroid.domain.GeoRules;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void bundledRulesSendListedDomainsAndPrefixesDirectWithoutNetwork() throws Exception {
        List<Integer> progress = new ArrayList<>();
        // A null api proves that complete local rules never reach the network.
        GeoRepository.Receipt receipt = new GeoRepository(context).prepare(null, false, progress::add);
        // The last progress report must be 100, which shows preparation ran to completion.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(14, receipt.domains());
        GeoRules rules = new GeoRepository(context).loadCurrent();
        // Hits are checked for names and for IPv4 and IPv6 addresses, each with one miss, so rules
        // that match everything would fail.
        assertTrue(rules.containsDomain("www.baidu.com"));
        assertTrue(rules.containsDomain("gov.cn"));
        assertFalse(rules.containsDomain("example.com"));
        assertTrue(rules.containsAddress(InetAddress.getByName("223.5.5.5").getAddress()));
        assertTrue(rules.containsAddress(InetAddress.getByName("2400:3200::1").getAddress()));
        assertFalse(rules.containsAddress(InetAddress.getByName("8.8.8.8").getAddress()));
    }

    @Test public void damagedDownloadedSetIsNotReused() throws Exception {
        // Writes the bundled assets as if they had been downloaded, so the files are well-formed
        // and only the receipt decides whether they are reused.
        File directory = new File(context.getFilesDir(), "geo");
        directory.mkdirs();
        JSONObject receipt = new JSONObject().put("preparedAt", "2025-01-02 03:04");
        for (String name : new String[]{"geosite.dat", "geoip.dat"}) {
            byte[] value = context.getAssets().open("geo/" + name).readAllBytes();
            Files.write(new File(directory, name).toPath(), value);
            // %064x pads the hash to 64 hex digits. BigInteger drops leading zero bytes, so a
            // digest that starts with 0x00 would otherwise print as 62 digits.
            receipt.put(name, String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(value))));
        }
        Files.write(new File(directory, "receipt.json").toPath(), receipt.toString().getBytes());
        GeoRepository repository = new GeoRepository(context);
        // While the hashes match, reusable() reports the receipt's own preparedAt value.
        assertEquals("2025-01-02 03:04", repository.reusable().preparedAt());
        byte[] geoip = Files.readAllBytes(new File(directory, "geoip.dat").toPath());
        // Still well-formed (223.5.5.0 becomes 223.5.4.0), so only the receipt's hash can tell.
        geoip[10] ^= 1;
        Files.write(new File(directory, "geoip.dat").toPath(), geoip);
        // After the one-bit change, reusable() falls back to the label 随应用内置 instead of the
        // receipt's time.
        assertEquals("随应用内置", repository.reusable().preparedAt());
    }
}

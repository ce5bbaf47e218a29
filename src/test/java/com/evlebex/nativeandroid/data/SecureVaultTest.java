package com.evlebex.nativeandroid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evlebex.stubs.AndroidKeyStoreStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureVaultTest {
    private Application app;
    private SecureVault vault;

    @Before public void setUp() { AndroidKeyStoreStandIn.install(); app = RuntimeEnvironment.getApplication(); vault = new SecureVault(app); }

    @Test public void updateCommitsOrLeavesTheOldValue() throws Exception {
        vault.write("vpn-plan", "old");
        AtomicBoolean committed = new AtomicBoolean();
        CancellationException cancelled = new CancellationException();
        // A thrown cancellation comes back as the very same object, and the commit callback does
        // not run, even though the function wrote another key first.
        assertSame(cancelled, assertThrows(CancellationException.class, () -> vault.update("vpn-plan", current -> { vault.write("snapshot", "s"); throw cancelled; }, () -> committed.set(true))));
        // An IOException thrown by the function also propagates, with its message intact.
        assertEquals("VPN_CANCELLED", assertThrows(IOException.class, () -> vault.update("vpn-plan", current -> { throw new IOException("VPN_CANCELLED"); })).getMessage());
        assertEquals("old", vault.read("vpn-plan"));
        assertFalse(committed.get());
        // On success, update returns the new value and runs the commit callback.
        assertEquals("old+new", vault.update("vpn-plan", current -> current + "+new", () -> committed.set(true)));
        assertTrue(committed.get());
        // Returning null from the function deletes the key, and update itself returns null.
        assertNull(vault.update("vpn-plan", current -> null));
        assertNull(vault.read("vpn-plan"));
    }

    @Test public void sessionChangesOnlyOverTheExpectedOne() throws Exception {
        vault.write("session", "a"); vault.write("snapshot", "s"); vault.write("vpn-plan", "p");
        // The expected session x does not match the current a, so nothing changes.
        vault.replaceSession("x", "b", false);
        assertEquals("a", vault.read("session"));
        vault.replaceSession("a", "b", false);
        assertEquals("b", vault.read("session"));
        assertEquals("s", vault.read("snapshot"));
        // Clearing also needs the expected session. Since a is no longer current, b stays.
        // Clearing b then drops the session, snapshot and vpn-plan together.
        vault.clearSession("a");
        assertEquals("b", vault.read("session"));
        vault.clearSession("b");
        assertNull(vault.read("session")); assertNull(vault.read("snapshot")); assertNull(vault.read("vpn-plan"));
        vault.write("snapshot", "old account");
        // With no session stored, an expected null matches. True as the third argument also drops
        // the snapshot left from the earlier account.
        vault.replaceSession(null, "c", true);
        assertEquals("c", vault.read("session")); assertNull(vault.read("snapshot"));
    }

    @Test public void entranceFloorsNeverFall() throws Exception {
        // Each position keeps its maximum: (5,2) followed by (3,4) gives max(5,3)=5 and
        // max(2,4)=4.
        vault.advanceEntranceFloors(5, 2);
        vault.advanceEntranceFloors(3, 4);
        assertEquals("[5,4]", vault.read("entrance-floors"));
    }

    @Test public void anotherInstanceReadsBackWhatNoFileHoldsInPlainText() throws Exception {
        vault.write("session", "token-7f3a9c");
        vault.write("snapshot", "{\"bootstrap\":{\"account\":{\"email\":\"a@example.com\"}}}");
        assertEquals("token-7f3a9c", new SecureVault(app).read("session"));
        List<Path> files;
        try (Stream<Path> walk = Files.walk(app.getNoBackupFilesDir().toPath())) { files = walk.filter(Files::isRegularFile).toList(); }
        // Two writes leave two regular files under the no-backup directory.
        assertEquals(2, files.size());
        for (Path file : files) {
            // ISO-8859-1 maps every byte to exactly one char, so any ciphertext decodes without
            // loss for the substring search.
            String raw = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
            assertFalse(raw.contains("token-7f3a9c") || raw.contains("example.com"));
        }
    }
}

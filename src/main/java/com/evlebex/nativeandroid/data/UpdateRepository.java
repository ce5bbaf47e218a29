/*
 * Fetches update descriptors from the control API, chooses the highest-version descriptor that the
 * device's ABIs support, and downloads its APK into the app cache. latest and download each call
 * ClientUpdate.verify with the current device time, so a selected descriptor is checked again
 * right before its download. Bytes stream into candidate.part and are renamed to candidate.apk
 * only after the size, hash, package and signer checks pass. Each download first deletes both
 * fixed files in the cache's updates directory, so any earlier candidate is gone once a new
 * download starts.
 */
package com.evlebex.nativeandroid.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.evlebex.nativeandroid.domain.ClientUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateRepository {
    private final Context context;
    private final ControlAPI api;

    public UpdateRepository(Context appContext) {
        // Keeps the application context rather than the caller's, so the repository does not hold
        // on to an Activity.
        context = appContext.getApplicationContext();
        api = new ControlAPI(new SecureVault(appContext));
    }

    /**
     * Caps each string list at 8 entries. A non-string element makes getString throw.
     */
    private static List<String> strings(JSONArray values) throws JSONException {
        if (values.length() > 8) {
            throw new JSONException("UPDATE_LIST");
        }
        List<String> output = new ArrayList<>();
        for (int position = 0; position < values.length(); position++) {
            output.add(values.getString(position));
        }
        return output;
    }

    /**
     * At most 16 descriptors are accepted. One descriptor that fails to parse, or that makes
     * verify throw, aborts the whole call rather than being skipped. Returns null when no
     * descriptor supports the device's ABIs.
     */
    public ClientUpdate latest() throws Exception {
        JSONArray values = api.updates();
        if (values.length() > 16) {
            throw new IOException("UPDATE_LIST");
        }
        ClientUpdate selected = null;
        for (int position = 0; position < values.length(); position++) {
            JSONObject object = values.getJSONObject(position);
            ClientUpdate candidate = new ClientUpdate(
                object.getString("platform"),
                strings(object.getJSONArray("channels")),
                strings(object.getJSONArray("abis")),
                object.getString("version"),
                object.getLong("version_code"),
                strings(object.getJSONArray("version_channel")),
                object.getString("file_name"),
                object.getString("sha256"),
                object.getLong("expected_bytes"),
                object.getString("url"),
                object.getBoolean("force"),
                object.getString("published_at"),
                object.getString("issued_at"),
                object.getString("expires_at"),
                object.getString("key_id"),
                object.getString("signature")
            );
            candidate.verify(Instant.now());
            // The strict greater-than keeps the earlier entry on a tie. Example: supported codes
            // 40, 42, 42 select the first 42.
            if (candidate.supports(Arrays.asList(Build.SUPPORTED_ABIS))
                && (selected == null || candidate.versionCode() > selected.versionCode())) {
                selected = candidate;
            }
        }
        return selected;
    }

    public File download(ClientUpdate update, BoundedHttp.Progress progress) throws Exception {
        // The descriptor is verified again because time may have passed since latest() chose it.
        update.verify(Instant.now());
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("UPDATE_STORAGE");
        }
        File partial = new File(directory, "candidate.part");
        File candidate = new File(directory, "candidate.apk");
        Files.deleteIfExists(partial.toPath());
        Files.deleteIfExists(candidate.toPath());

        HttpsURLConnection connection = (HttpsURLConnection)
            URI.create(update.url()).toURL().openConnection();
        // Redirects are off, so a 3xx response fails the status check and only the descriptor's
        // URL is fetched.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        // Identity encoding makes the bytes counted and hashed the raw file, matching
        // expectedBytes and the Content-Length.
        connection.setRequestProperty("Accept-Encoding", "identity");
        String session = new SecureVault(context).read("session");
        if (session != null) {
            connection.setRequestProperty("Cookie", "evlebex_customer_session=" + session);
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        // A ten-minute overall budget measured on nanoTime, separate from the per-read timeouts.
        long deadline = System.nanoTime() + 10L * 60L * 1_000_000_000L;
        try {
            int status = connection.getResponseCode();
            // && binds tighter than ||, so the call fails on any status other than 200 or on a
            // known length that differs. An unknown length (-1) passes, and the byte count below
            // enforces the size instead.
            if (status != 200 || connection.getContentLengthLong() != -1L
                && connection.getContentLengthLong() != update.expectedBytes()) {
                throw new IOException("UPDATE_RESPONSE");
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65_536];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Interrupts and the deadline are only checked after each read returns, so a
                    // stalled read can block for up to the 15 s read timeout first.
                    if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) {
                        throw new IOException("UPDATE_CANCELLED");
                    }
                    total += read;
                    // Stops as soon as the body exceeds the expected size, before the excess bytes
                    // are hashed or written.
                    if (total > update.expectedBytes()) {
                        throw new IOException("UPDATE_SIZE");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    if (progress != null) {
                        progress.update(total, update.expectedBytes());
                    }
                }
                // Forces the data to storage before the package manager parses the file.
                output.getFD().sync();
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest()) {
                // Each byte becomes two lowercase hex digits. The string comparison below is
                // exact, so the descriptor hash matches only in lowercase.
                actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            // The equality check on total catches a body that ended short of expectedBytes.
            if (total != update.expectedBytes() || !actual.toString().equals(update.sha256())) {
                throw new IOException("UPDATE_HASH");
            }
            PackageManager manager = context.getPackageManager();
            PackageInfo archive = manager.getPackageArchiveInfo(
                partial.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES
            );
            PackageInfo installed = manager.getPackageInfo(
                context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES
            );
            // The archive must be this app's package, carry exactly the descriptor's version code,
            // and be strictly newer than the installed version. Example: installed 41 and
            // descriptor 42 require an archive version of 42.
            if (archive == null || !installed.packageName.equals(archive.packageName)
                || archive.getLongVersionCode() != update.versionCode()
                || archive.getLongVersionCode() <= installed.getLongVersionCode()
                || archive.signingInfo == null) {
                throw new IOException("UPDATE_PACKAGE");
            }
            // With several signers the two signer sets must match exactly. With one signer, the
            // installed certificate only has to appear in the archive's signing history, which
            // admits an archive signed with a rotated key.
            if (installed.signingInfo.hasMultipleSigners()) {
                if (!new HashSet<>(Arrays.asList(installed.signingInfo.getApkContentsSigners()))
                    .equals(new HashSet<>(Arrays.asList(archive.signingInfo.getApkContentsSigners())))) {
                    throw new IOException("UPDATE_SIGNER");
                }
            } else {
                Signature installedIdentity = installed.signingInfo.getApkContentsSigners()[0];
                if (!Arrays.asList(archive.signingInfo.getSigningCertificateHistory())
                    .contains(installedIdentity)) {
                    throw new IOException("UPDATE_SIGNER");
                }
            }
            // ATOMIC_MOVE throws if the rename cannot be atomic, and the finally block then
            // removes the part file.
            Files.move(partial.toPath(), candidate.toPath(), StandardCopyOption.ATOMIC_MOVE);
            return candidate;
        } finally {
            connection.disconnect();
            // After a successful move this finds nothing to delete. On any failure it removes the
            // partial download.
            Files.deleteIfExists(partial.toPath());
        }
    }
}

/*
 * Drives the in-app update flow: checking for a newer release, prompting the user, downloading,
 * and handing the package to the system installer. Lookups and downloads run on one background
 * thread, and each result is posted back to the main looper, where the callbacks update the
 * fields. Results wait in fields (pending, ready, pendingMessage) until deliver() shows them,
 * which happens on attach or when a result arrives, so nothing is lost while no activity is
 * attached. The busy flag keeps checks and downloads from overlapping, and a 24-hour snooze stored
 * in shared preferences suppresses prompts.
 */
package com.evlebex.nativeandroid.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.evlebex.nativeandroid.BuildConfig;
import com.evlebex.nativeandroid.data.UpdateRepository;
import com.evlebex.nativeandroid.domain.ClientUpdate;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateCoordinator {
    private final Context context;
    private final SharedPreferences prefs;
    private final UpdateRepository repository;
    /**
     * One worker thread, so a check and a download queue one after the other instead of running in
     * parallel.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private Activity activity;
    private boolean busy;
    /**
     * elapsedRealtime of the last check; 0 means no check has started yet in this instance.
     */
    private long lastCheck;
    private ClientUpdate pending;
    private boolean pendingManual;
    private String pendingMessage;
    private File ready;
    /**
     * The one dialog currently shown, either the install-permission dialog or the update prompt;
     * the dismiss listeners clear it so a new one can be created later.
     */
    private AlertDialog dialog;

    public UpdateCoordinator(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("client-update", Context.MODE_PRIVATE);
        repository = new UpdateRepository(this.context);
    }

    public void attach(Activity next) {
        activity = next;
        deliver();
    }

    /**
     * Ignores a late detach from an activity that attach has already replaced, so the newer
     * activity keeps its dialog.
     */
    public void detach(Activity current) {
        if (activity != current) {
            return;
        }
        activity = null;
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void check(boolean manual) {
        if (busy) {
            if (manual) {
                message("正在检测或下载更新，请稍候。");
            }
            return;
        }
        long now = System.currentTimeMillis();
        if (!manual) {
            // For example, with lastCheck at 200000 and monotonic at 400000 the gap is 200000 ms,
            // under 300000, so the check is skipped; manual checks bypass both tests.
            long monotonic = SystemClock.elapsedRealtime();
            // Automatic checks run at most every five minutes and not while snoozed.
            if ((monotonic - lastCheck < 300000L && lastCheck != 0)
                    || !ClientUpdate.mayPrompt(
                        now,
                        prefs.getLong("snoozed-until", 0),
                        false)) {
                return;
            }
        }
        // Set before queuing, so a second call made before the result arrives is turned away.
        busy = true;
        lastCheck = SystemClock.elapsedRealtime();
        if (manual) {
            message("正在检测更新…");
        }
        work.execute(() -> {
            try {
                ClientUpdate next = repository.latest();
                main.post(() -> {
                    busy = false;
                    // A null lookup counts as up to date; the snooze is read again here because it
                    // may have changed while the request ran.
                    if (next != null && next.newerThan(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)) {
                        if (ClientUpdate.mayPrompt(
                                System.currentTimeMillis(),
                                prefs.getLong("snoozed-until", 0),
                                manual)) {
                            pending = next;
                            pendingManual = manual;
                            deliver();
                        }
                    } else if (manual) {
                        message("当前已是最新版本。");
                    }
                });
            } catch (Exception ignored) {
                // Failures are reported only for manual checks; automatic ones fail silently but
                // still clear busy.
                main.post(() -> {
                    busy = false;
                    if (manual) {
                        message("暂时无法检测更新，请稍后重试。");
                    }
                });
            }
        });
    }

    private void message(String text) {
        pendingMessage = text;
        deliver();
    }

    /**
     * Shows waiting results in priority order: a toast first, then a ready package, then an update
     * prompt; the ready branch returns early, so a prompt never opens alongside the installer
     * flow.
     */
    private void deliver() {
        Activity target = activity;
        if (target == null || target.isFinishing() || target.isDestroyed()) {
            return;
        }
        if (pendingMessage != null) {
            Toast.makeText(target, pendingMessage, Toast.LENGTH_LONG).show();
            pendingMessage = null;
        }
        // The permission dialog is created only if none is open, and ready stays set, so a later
        // deliver, such as on re-attaching after returning from settings, tries the install again.
        if (ready != null) {
            if (!target.getPackageManager().canRequestPackageInstalls()) {
                if (dialog == null) {
                    dialog = new AlertDialog.Builder(target)
                        .setTitle("允许安装更新")
                        .setMessage("请在系统中允许此应用安装更新，然后返回。")
                        .setPositiveButton("前往设置", (ignored, index) ->
                            target.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + context.getPackageName()))))
                        .setNegativeButton("稍后", null)
                        .create();
                    dialog.setOnDismissListener(ignored -> dialog = null);
                    dialog.show();
                }
                // Keep the downloaded file until installs from this app are allowed.
                return;
            }
            // The path is the one file() in ApkProvider accepts; the authority is the package name
            // plus ".updates".
            Uri uri = Uri.parse("content://" + context.getPackageName() + ".updates/candidate.apk");
            // Cleared before launching so a failed launch is not retried in a loop; the failure
            // message calls deliver again, which then skips this branch.
            ready = null;
            try {
                target.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                        uri,
                        "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (RuntimeException ignored) {
                message("系统未能打开安装器，请重新检测更新后重试。");
            }
            return;
        }
        if (pending == null || dialog != null || busy) {
            return;
        }
        // Checked again because a snooze may have been set after the update was stored; an update
        // that may no longer prompt is dropped.
        if (!ClientUpdate.mayPrompt(
                System.currentTimeMillis(),
                prefs.getLong("snoozed-until", 0),
                pendingManual)) {
            pending = null;
            return;
        }
        ClientUpdate update = pending;
        dialog = UpdatePrompt.create(target, update.version(),
            () -> {
                pending = null;
                download(update);
            },
            this::snooze);
        // Cancelling with back or a touch outside counts as choosing later.
        dialog.setOnCancelListener(ignored -> snooze());
        dialog.setOnDismissListener(ignored -> dialog = null);
        dialog.show();
    }

    /**
     * Suppresses prompts for 86400000 ms, 24 hours from now; commit writes synchronously, so the
     * value is stored before pending is cleared.
     */
    private void snooze() {
        prefs.edit().putLong(
            "snoozed-until",
            System.currentTimeMillis() + 86400000L)
            .commit();
        pending = null;
    }

    private void download(ClientUpdate update) {
        // busy blocks new checks and prompts until the download result is posted back.
        busy = true;
        message("正在下载更新，完成后将打开系统安装器。");
        work.execute(() -> {
            try {
                File file = repository.download(update, null);
                main.post(() -> {
                    busy = false;
                    ready = file;
                    deliver();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    busy = false;
                    message("更新下载或校验失败，未安装。请重新检测更新。");
                });
            }
        });
    }
}

/*
 * Builds the update-available dialog without showing it: the title carries the version, and the
 * two buttons run the supplied update and later callbacks.
 */
package com.evlebex.nativeandroid.update;

import android.app.AlertDialog;
import android.content.Context;

public final class UpdatePrompt {
    public static AlertDialog create(
            Context context,
            String version,
            Runnable update,
            Runnable later
    ) {
        return new AlertDialog.Builder(context)
            .setTitle("发现新版本 " + version)
            .setMessage("建议更新以获得最新改进。下载完成后由系统确认安装。")
            .setPositiveButton("立即更新", (ignored, index) -> update.run())
            .setNegativeButton("稍后再说", (ignored, index) -> later.run())
            .create();
    }

    /**
     * Private so the class is used only through its static factory.
     */
    private UpdatePrompt() {
    }
}

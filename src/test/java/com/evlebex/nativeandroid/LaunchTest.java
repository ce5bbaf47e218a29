/*
 * A fresh install opens on the login screen, and its login button stays disabled until both the
 * email and the password fields hold text. Filling only one field must leave it disabled.
 */
package com.evlebex.nativeandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void freshInstallOpensOnLoginAndWaitsForBothFields() {
        MainActivity activity = Ui.launch();
        Ui.awaitText(activity, "欢迎回来");
        TextView login = Ui.find(activity, "登录并继续");
        assertFalse(login.isEnabled());
        Ui.type(activity, "login-email", "user@example.com");
        assertFalse(login.isEnabled());
        Ui.type(activity, "login-password", "secret");
        assertTrue(login.isEnabled());
    }
}

/*
 * Wraps a connection failure with the phase it occurred in; the message is the stage name, and
 * startup diagnostics read the stage field.
 */
package com.evlebex.nativeandroid.engine;

import java.io.IOException;

/** Connection phase recorded by startup diagnostics. */
public final class ProxyStageException extends IOException {
    public enum Stage {
        TCP_CONNECT, REALITY_AUTH, TLS_AUTH, VLESS_REQUEST, VLESS_RESPONSE
    }

    public final Stage stage;

    public ProxyStageException(Stage stage, Exception cause) {
        super(stage.name(), cause);
        this.stage = stage;
    }
}

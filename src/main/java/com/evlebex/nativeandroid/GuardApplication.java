/*
 * Creates the app-wide GuardStore and UpdateCoordinator at startup and hands out one
 * ProcessUsageStore per signed-in account. processUsage() reads the account email from the store's
 * bootstrap JSON, or from the vault's saved "snapshot" when that is absent. When the email
 * changes, it flushes the old usage store and replaces it, so callers should fetch it again
 * instead of caching it.
 */
package com.evlebex.nativeandroid;

import android.app.Application;

import com.evlebex.nativeandroid.data.BoundedHttp;
import com.evlebex.nativeandroid.data.ControlAPI;
import com.evlebex.nativeandroid.data.SecureVault;
import com.evlebex.nativeandroid.update.UpdateCoordinator;
import com.evlebex.nativeandroid.usage.ProcessUsageStore;

import java.util.Locale;

import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class GuardApplication extends Application {
    private GuardStore store;
    private UpdateCoordinator updates;
    private ProcessUsageStore processUsage;
    private String processUsageAccount = "";
    /**
     * store() and updates() return these fields, so they are null until onCreate has run.
     */
    @Override public void onCreate() { super.onCreate(); store = new GuardStore(this); updates = new UpdateCoordinator(this); }
    public synchronized ProcessUsageStore processUsage() {
        JSONObject bootstrap = store.bootstrap;
        // Any vault or JSON failure is swallowed and leaves bootstrap null, which makes the
        // account key the empty string.
        if (bootstrap == null) try { String snapshot=new SecureVault(this).read("snapshot"); if(snapshot!=null) bootstrap=new JSONObject(snapshot).optJSONObject("bootstrap"); } catch(Exception ignored){}
        String account = bootstrap != null && bootstrap.optJSONObject("account") != null
                ? bootstrap.optJSONObject("account").optString("email","").toLowerCase(Locale.ROOT) : "";
        if(processUsage==null || !processUsageAccount.equals(account)){ if(processUsage!=null) processUsage.flushAsync(); processUsageAccount=account; processUsage=new ProcessUsageStore(this,account); }
        return processUsage;
    }
    public GuardStore store(){ return store; }
    public UpdateCoordinator updates(){ return updates; }
    public X509TrustManager transportTrust(){ return null; }
    public ControlAPI recoveryApi(SecureVault vault, BoundedHttp.Opener opener){ return new ControlAPI(vault, opener); }
}

package com.obdenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.c.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import java.util.UUID;

public class LicenseManager {

    private LicenseChecker checker;
    boolean licensed = false;
    private AESObfuscator obfuscator;
    // Placeholder salt; replace with the application's own bytes.
    private static final byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    Context context;
    StatusListener listener;
    private String androidId;

    public LicenseManager(Context context, String key, StatusListener listener) {
        this.context = context;
        this.listener = listener;
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        obfuscator = new AESObfuscator(salt, context.getPackageName(), androidId);
        ServerManagedPolicy policy = new ServerManagedPolicy(this.context, this.obfuscator);
        LicenseCheckerCallback callback = new LicenseCallback(this.context);
        checker = new LicenseChecker(this.context, policy, key);
        checker.checkAccess(callback);
        licensed = (policy.a > 0);
    }

    private class LicenseCallback implements LicenseCheckerCallback {

        Context context;

        public LicenseCallback(Context context) {
            this.context = context;
        }

        @Override
        public void allow() {
            Log.e("jar", "opened");
            SharedPreferences prefs = context.getSharedPreferences("preflicensecheck", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String accesskey = UUID.randomUUID().toString();
            // Each entry is written only on the first allow; later allows keep the stored value
            // and the UUID generated in that call is not kept.
            if (!prefs.contains("accesskeycheck")) {
                editor.putString("accesskeycheck", accesskey);
                editor.commit();
            }

            if (!prefs.contains("obfukeycheck")) {
                editor.putString("obfukeycheck", obfuscator.obfuscate(accesskey));
                editor.commit();
            }

            // The listener gets 1 here and 0 from dontAllow, while applicationError calls nothing.
            listener.onResult(1);
        }

        @Override
        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
        }

        @Override
        public void dontAllow() {
            listener.onResult(0);
        }
    }

    public interface StatusListener {
        public void onResult(int type);
    }
}

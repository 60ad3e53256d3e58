/*
 * Holds two static checks with no shared state. isDevMode reads the global developer-options
 * setting. isDeviceRooted looks for test-keys in the build tags, then for su or Superuser.apk at
 * fixed paths.
 */
package br.com.cyrivel.ipontomobile.activities.home;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;

/**
 * Detecta os modos em que a marcação não é permitida: desenvolvedor ativo ou aparelho com root.
 */
public class RootUtil {

    private static final String[] CAMINHOS_SU = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su"};

    public static boolean isDevMode(Context context) {
        // A missing setting counts as 0, meaning off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    public static boolean isDeviceRooted() {
        // A test-keys build counts as rooted before any file is probed.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String caminho : CAMINHOS_SU) {
            if (new File(caminho).exists()) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Gates app startup on whether another installed package has a launcher activity and, when a
 * SHA-256 fingerprint is configured, whether its first signer's certificate hashes to that value.
 * onCreate reads every setting from this app's own manifest meta-data and runs the check through
 * hasLauncherActivity and certMatches, which uses sha256. It then either forwards the incoming
 * intent to an activity in this app through openOriginalLauncher, or shows a toast and schedules
 * exitGame. No fields hold state; everything passes through local variables within one onCreate
 * call.
 */
package com.weltedex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.List;

public class WelteDexActivity extends Activity {
    /**
     * These meta-data keys are read from this app's own application entry, not from the target
     * package.
     */
    private static final String KEY_PKG = "gate_target_pkg";
    private static final String KEY_TARGET = "gate_target_activity";
    private static final String KEY_CERT = "gate_cert_sha256";
    private static final String KEY_ON_FAIL = "gate_on_fail";
    private static final String KEY_TIPS = "gate_tips";
    private static final String KEY_ERROR_TIPS = "gate_error_tips";
    private static final String KEY_TOAST_DURATION = "gate_toast_duration";
    private static final String DEFAULT_TIPS = "安装包异常损坏，请重新下载安装";
    private static final String DEFAULT_ERROR_TIPS = "启动校验异常，请重新安装";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String targetActivity = null;
        String targetPackage = null;
        String tips = DEFAULT_TIPS;
        String errorTips = DEFAULT_ERROR_TIPS;
        String duration = "short";
        boolean onFailTips = false;
        boolean canLaunchOriginal = false;
        // Stays true unless a target package was configured and checked
        boolean checkError = true;

        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                targetPackage = metaData.getString(KEY_PKG);
                targetActivity = metaData.getString(KEY_TARGET);
                String expectedCert = metaData.getString(KEY_CERT);
                // The optional "sha256:" prefix is removed here, and certMatches later strips
                // colons and surrounding spaces, so "sha256:AB:CD" is compared as "ABCD" without
                // regard to case.
                if (expectedCert != null && expectedCert.startsWith("sha256:")) {
                    expectedCert = expectedCert.substring("sha256:".length());
                }
                // onFailTips only changes the exit delay; the toast is shown either way.
                onFailTips = "tips".equals(metaData.getString(KEY_ON_FAIL));

                String value = metaData.getString(KEY_TIPS);
                if (value != null && value.length() > 0) {
                    tips = value;
                }
                value = metaData.getString(KEY_ERROR_TIPS);
                if (value != null && value.length() > 0) {
                    errorTips = value;
                }
                value = metaData.getString(KEY_TOAST_DURATION);
                if (value != null && value.length() > 0) {
                    duration = value;
                }

                // An absent or empty target package leaves checkError true, so the error text and
                // the longer delay are used.
                if (targetPackage != null && targetPackage.length() > 0) {
                    boolean hasLauncher = hasLauncherActivity(pm, targetPackage);
                    // With no expected certificate configured, having a launcher activity in the
                    // target package is enough.
                    if (hasLauncher && expectedCert != null && expectedCert.length() > 0) {
                        canLaunchOriginal = certMatches(pm, targetPackage, expectedCert);
                    } else {
                        canLaunchOriginal = hasLauncher;
                    }
                    checkError = false;
                }
            }
        } catch (Throwable ignored) {
        }

        // An exception anywhere in the block above leaves canLaunchOriginal false; checkError
        // stays true only if the exception came before the target package was checked.
        if (canLaunchOriginal) {
            openOriginalLauncher(targetActivity);
            return;
        }

        // errorTips can only be replaced by a non-empty value, so the choice depends on
        // checkError: it picks the error text when the check could not run and the normal tips
        // otherwise.
        String toastText = checkError && errorTips != null && errorTips.length() > 0 ? errorTips : tips;
        // Any value other than "long", in any case, such as "short" or "medium", gives a short
        // toast.
        boolean longToast = "long".equalsIgnoreCase(duration);
        try {
            Toast.makeText(getApplicationContext(), toastText, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }

        // The delay is 1500 ms when configuration was missing or tips mode is on and 400 ms
        // otherwise, which leaves the toast time to appear before the process ends.
        long delay = (checkError || onFailTips) ? 1500L : 400L;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                exitGame();
            }
        }, delay);
    }

    /**
     * Returns true when at least one MAIN/LAUNCHER activity resolves in packageName; on Android 11
     * and later the result also depends on which packages this app is allowed to see.
     */
    private boolean hasLauncherActivity(PackageManager pm, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(packageName);
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            return list != null && !list.isEmpty();
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Only the first signer is hashed, from getApkContentsSigners on API 28 and above or the
     * legacy signatures array below that; a missing package, an exception or a null hash all give
     * false.
     */
    private boolean certMatches(PackageManager pm, String packageName, String expectedSha256) {
        try {
            String actual = null;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo != null) {
                    Signature[] signatures = info.signingInfo.getApkContentsSigners();
                    if (signatures != null && signatures.length > 0) {
                        actual = sha256(signatures[0].toByteArray());
                    }
                }
            } else {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (info.signatures != null && info.signatures.length > 0) {
                    actual = sha256(info.signatures[0].toByteArray());
                }
            }
            if (actual == null) {
                return false;
            }
            String expected = expectedSha256.replace(":", "").trim();
            return actual.equalsIgnoreCase(expected);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Builds lowercase hex with two characters per byte, so byte 0x0A becomes "0a" through the
     * padding below and a 32-byte digest gives 64 characters; returns null if the digest cannot be
     * created.
     */
    private String sha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(data);
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) {
                int value = item & 0xFF;
                String hex = Integer.toHexString(value);
                if (hex.length() == 1) {
                    out.append('0');
                }
                out.append(hex);
            }
            return out.toString();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * targetActivity is resolved inside this app's own package, not the checked one, and the
     * caller's extras and data URI are copied so deep links still reach it. This activity finishes
     * even when no target is set or the start fails.
     */
    private void openOriginalLauncher(String targetActivity) {
        try {
            if (targetActivity != null && targetActivity.length() > 0) {
                Intent launch = new Intent();
                launch.setComponent(new ComponentName(getPackageName(), targetActivity));
                Intent originIntent = getIntent();
                if (originIntent != null) {
                    if (originIntent.getExtras() != null) {
                        launch.putExtras(originIntent.getExtras());
                    }
                    if (originIntent.getData() != null) {
                        launch.setData(originIntent.getData());
                    }
                }
                launch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(launch);
            }
        } catch (Throwable ignored) {
        }
        finish();
    }

    /**
     * Removes the task, falling back to finish, then kills the current process so nothing keeps
     * running.
     */
    private void exitGame() {
        try {
            finishAndRemoveTask();
        } catch (Throwable ignored) {
            try {
                finish();
            } catch (Throwable ignored2) {
            }
        }
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable ignored) {
        }
    }
}

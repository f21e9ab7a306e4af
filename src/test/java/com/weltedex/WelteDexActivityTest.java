/*
 * Robolectric tests for WelteDexActivity, a gate that decides in onCreate whether to open the
 * game. It checks the app's own signer against a SHA-256 fingerprint and a target package, both
 * read from manifest meta-data. On success it starts the player activity, passing on the incoming
 * extras and data, then finishes. On refusal it shows a toast, then finishes and kills the process
 * after a delay. The helpers change the package's own PackageInfo, so they must run before start()
 * to take effect.
 */
package com.weltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.widget.Toast;

import com.syneza.game.R;

import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelteDexActivityTest {
    /**
     * Package whose PackageInfo the tests change, and whose player component the gate is expected
     * to launch.
     */
    private static final String PKG = "com.syneza.game";
    /**
     * Default refusal toast text; the gate_tips case below shows that an empty override falls back
     * to it.
     */
    private static final String TIPS = "安装包异常损坏，请重新下载安装";

    /**
     * Returns the shadow package manager's live PackageInfo, so later edits are what the gate sees
     * when it looks itself up.
     */
    private PackageInfo ownPackage() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        return shadowOf(pm).getInternalMutablePackageInfo(PKG);
    }

    private Bundle metaData() {
        return ownPackage().applicationInfo.metaData;
    }

    /**
     * Installs exactly one signer built from the raw bytes; the gate's fingerprint is the SHA-256
     * of these bytes.
     */
    private void sign(byte[] cert) {
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(cert)});
        ownPackage().signingInfo = signingInfo;
    }

    /**
     * Runs only create(), which is where the gate decides; a null intent gives the default launch
     * intent.
     */
    private static Activity start(Intent intent) {
        return Robolectric.buildActivity(WelteDexActivity.class, intent).create().get();
    }

    /** Checks that the gate has not exited just before {@code delay} ms and has just after. */
    private static void assertExitsAfter(Activity gate, long delay) {
        // Idling delay−1 ms and then 1 ms pins the exit to exactly the delay, e.g. 399 then 400 ms
        // for the 400 ms case.
        ShadowLooper.idleMainLooper(delay - 1, TimeUnit.MILLISECONDS);
        assertFalse(gate.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(gate.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unsignedInstallIsRefusedWithTipsAndExitsAfter400ms() {
        Activity gate = start(null);
        assertEquals(TIPS, ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        assertExitsAfter(gate, 400);
    }

    @Test
    public void matchingSignerOpensTheGameWithTheIncomingExtrasAndData() throws Exception {
        byte[] cert = {1, 2, 3, 4};
        sign(cert);
        // The expected format is "sha256:" then uppercase hex pairs joined by colons; a 32-byte
        // digest gives 32 "XX:" groups, and dropping the trailing colon leaves 95 characters after
        // the prefix.
        StringBuilder fingerprint = new StringBuilder("sha256:");
        for (byte item : MessageDigest.getInstance("SHA-256").digest(cert)) {
            fingerprint.append(String.format("%02X:", item));
        }
        metaData().putString("gate_cert_sha256", fingerprint.substring(0, fingerprint.length() - 1));
        Uri data = Uri.parse("syneza://level/3");
        Activity gate = start(new Intent(Intent.ACTION_MAIN).putExtra("level", 3).setData(data));

        // Pops the recorded launch intent; it is null when the gate refused.
        Intent launch = shadowOf(gate).getNextStartedActivity();
        assertEquals(new ComponentName(PKG, "com.unity3d.player.UnityPlayerActivity"), launch.getComponent());
        assertEquals(3, launch.getIntExtra("level", 0));
        assertEquals(data, launch.getData());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void certificateRules() {
        // With no fingerprint key and the default signer, the gate still launches.
        metaData().remove("gate_cert_sha256");
        assertNotNull("the launcher activity alone lets it through",
                shadowOf(start(null)).getNextStartedActivity());

        sign(new byte[] {9, 9});
        // A well-formed 64-hex-digit fingerprint that does not match the digest of {9, 9} must be
        // refused with the default tips.
        metaData().putString("gate_cert_sha256", "sha256:" + "ab".repeat(32));
        assertNull(shadowOf(start(null)).getNextStartedActivity());
        assertEquals(TIPS, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingTargetPackageIsACheckErrorWith1500msWait() {
        // A missing target package takes a separate error path, with its own message and a 1500 ms
        // wait instead of 400 ms.
        metaData().remove("gate_target_pkg");
        Activity gate = start(null);
        assertEquals("启动校验异常，请重新安装", ShadowToast.getTextOfLatestToast());
        assertExitsAfter(gate, 1500);
    }

    @Test
    public void targetPackageNotInstalledIsRefusedWithTips() {
        // Names a package that the shadow package manager does not have installed.
        metaData().putString("gate_target_pkg", "com.example.absent");
        start(null);
        assertEquals(TIPS, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failureOptions() {
        // With these three overrides set, the toast text and duration change and the exit waits
        // 1500 ms.
        metaData().putString("gate_tips", "reinstall");
        metaData().putString("gate_toast_duration", "LONG");
        metaData().putString("gate_on_fail", "tips");
        Activity gate = start(null);
        assertEquals("reinstall", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertExitsAfter(gate, 1500);

        // The other overrides stay in the shared bundle; only the empty text is reset to the
        // default.
        metaData().putString("gate_tips", "");
        start(null);
        assertEquals(TIPS, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherEntryHasTheAppNameAndIcon() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.app_name),
                app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        assertEquals(R.mipmap.app_icon, app.getApplicationInfo().icon);
        assertNotNull(app.getDrawable(R.mipmap.app_icon));
    }
}

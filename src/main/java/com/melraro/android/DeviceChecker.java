/*
 * Heuristic checks for a rooted device or an emulator, reached through the single instance.
 * isRooted is true when the build tags contain test-keys, a su binary or Superuser app exists at a
 * known path, or which finds su. isEmulator logs the build fields and matches them against
 * emulator markers, then falls back to a CPU check that reads /proc/cpuinfo through ShellUtils.
 */
package com.melraro.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.melraro.android.log.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public final class DeviceChecker {

  /**
   * The constructor is private, so this is the only instance.
   */
  public static final DeviceChecker instance = new DeviceChecker();

  private DeviceChecker() {}

  private boolean hasTestKeys() {
    String buildTags = Build.TAGS;
    return buildTags != null && buildTags.contains("test-keys");
  }

  private boolean hasSuperuserBinary() {
    // common locations of su binaries and the Superuser app
    String[] paths = {
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su"
    };
    for (String path : paths) {
      if ((new File(path)).exists())
        return true;
    }
    return false;
  }

  private boolean hasSuBinaryViaWhich() {
    Process process = null;
    try {
      process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
      BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
      // Any line of output means which found su; an exception, such as a missing which binary,
      // counts as not rooted.
      return in.readLine() != null;
    } catch (Throwable t) {
      return false;
    } finally {
      // Destroyed in every case so the child process does not linger.
      if (process != null) process.destroy();
    }
  }

  public boolean isEmulator(Context context) {
    Logger2.e("checkEmulator FINGERPRINT:" + Build.FINGERPRINT + ",MODEL:" + Build.MODEL + ",MANUFACTURER:" + Build.MANUFACTURER
        + ",BRAND:" + Build.BRAND + ",DEVICE:" + Build.DEVICE + ",PRODUCT:" + Build.PRODUCT);

    // The first matching marker decides; isX86Cpu spawns a shell command, and short-circuiting
    // means it runs only when every build check fails.
    if (Build.FINGERPRINT.contains("generic")
        || Build.MODEL.contains("google_sdk")
        || Build.MODEL.contains("Emulator")
        || Build.MODEL.contains("Android SDK")
        || Build.MANUFACTURER.contains("Genymotion")
        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        || "google_sdk".equals(Build.PRODUCT)
        || isX86Cpu()
        ) {
          return true;
    }

    return false;
  }

  public boolean isX86Cpu() {
    // Matching is case sensitive, so only lowercase intel or amd in the cpuinfo text counts.
    String cpuInfo = ShellUtils.execute("cat /proc/cpuinfo",false).output;
    // an unreadable cpuinfo is treated like an x86 one
    if (TextUtils.isEmpty(cpuInfo) || cpuInfo.contains("intel") || cpuInfo.contains("amd"))
      return true;

    return false;
  }

  public boolean isRooted() {
    // Checks run in order and stop at the first hit, so the process-spawning which check runs only
    // when the others fail.
    return hasTestKeys() || hasSuperuserBinary() || hasSuBinaryViaWhich();
  }
}

package io.sytarex.words.plugins.apkinstaller;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {
  private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

  /**
   * Resolves {granted: boolean}; below Android O canInstallPackages skips the check and reports
   * true.
   */
  @PluginMethod
  public void canRequestPackageInstalls(PluginCall call) {
    try {
      JSObject result = new JSObject();
      result.put("granted", canInstallPackages());
      call.resolve(result);
    } catch (Exception e) {
      call.reject("Failed to check install permission: " + e.getMessage(), "INSTALL_PERMISSION_CHECK_FAILED", e);
    }
  }

  @PluginMethod
  public void openInstallPermissionSettings(PluginCall call) {
    try {
      Intent intent;
      // From Android O the per-app unknown-sources screen is opened; older versions fall back to
      // the app's details page.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
      } else {
        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(intent);
      call.resolve();
    } catch (Exception e) {
      call.reject("Failed to open install permission settings: " + e.getMessage(), "OPEN_SETTINGS_FAILED");
    }
  }

  @PluginMethod
  public void install(PluginCall call) {
    String path = call.getString("path");
    String expectedSha256 = call.getString("sha256");

    if (path == null || path.trim().isEmpty()) {
      call.reject("APK path is required", "APK_PATH_REQUIRED");
      return;
    }

    try {
      // Permission is checked before the file is touched, so a missing permission is reported even
      // when the path is also wrong.
      if (!canInstallPackages()) {
        call.reject("Install permission required", "INSTALL_PERMISSION_REQUIRED");
        return;
      }

      // For a file path, FileProvider throws if the file lies outside its configured paths, which
      // ends in the generic APK_INSTALL_FAILED rejection.
      Uri uri = createApkUri(path);
      File file = createApkFile(path);
      if (file != null && !file.exists()) {
        call.reject("APK file not found", "APK_NOT_FOUND");
        return;
      }

      // An absent or blank sha256 skips verification.
      if (expectedSha256 != null && !expectedSha256.trim().isEmpty()) {
        String actualSha256 = calculateSha256(uri, file);
        // e.g. an expected "AB:CD:..." is normalized to "abcd..." before it is compared with the
        // lowercase hex digest.
        if (!normalizeSha256(expectedSha256).equals(actualSha256)) {
          call.reject("APK SHA-256 mismatch", "APK_SHA256_MISMATCH");
          return;
        }
      }

      // The clip data together with FLAG_GRANT_READ_URI_PERMISSION gives the installer read access
      // to the FileProvider or content URI.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, APK_MIME_TYPE);
      intent.setClipData(ClipData.newRawUri("apk", uri));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
      getActivity().startActivity(intent);

      // Resolves once the installer activity is started; the outcome of the installation itself is
      // not reported.
      JSObject result = new JSObject();
      result.put("success", true);
      call.resolve(result);
    } catch (ActivityNotFoundException e) {
      call.reject("No APK installer found", "APK_INSTALLER_NOT_FOUND");
    } catch (Exception e) {
      call.reject("Failed to install APK: " + e.getMessage(), "APK_INSTALL_FAILED");
    }
  }

  private boolean canInstallPackages() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    return getContext().getPackageManager().canRequestPackageInstalls();
  }

  /**
   * Content URIs pass through unchanged; file paths become FileProvider URIs under the authority
   * <package>.fileprovider.
   */
  private Uri createApkUri(String path) {
    if (path.startsWith("content://")) {
      return Uri.parse(path);
    }

    File file = createApkFile(path);
    return FileProvider.getUriForFile(
      getContext(),
      getContext().getPackageName() + ".fileprovider",
      file
    );
  }

  private File createApkFile(String path) {
    if (path.startsWith("content://")) {
      return null;
    }
    if (path.startsWith("file://")) {
      Uri uri = Uri.parse(path);
      String uriPath = uri.getPath();
      return new File(uriPath == null ? path : uriPath);
    }
    return new File(path);
  }

  /**
   * Streams the APK in 8 KB chunks and renders each digest byte as two lowercase hex digits, so a
   * byte of -1 becomes "ff" and the result is 64 characters.
   */
  private String calculateSha256(Uri uri, File file) throws Exception {
    InputStream inputStream = null;
    try {
      inputStream = file != null
        ? new FileInputStream(file)
        : getContext().getContentResolver().openInputStream(uri);
      if (inputStream == null) throw new IllegalStateException("Unable to open APK file");

      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[8192];
      int read;
      while ((read = inputStream.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }

      StringBuilder hex = new StringBuilder();
      for (byte value : digest.digest()) {
        hex.append(String.format(Locale.US, "%02x", value));
      }
      return hex.toString();
    } finally {
      // Closed in finally so the stream is also released when reading or hashing fails.
      if (inputStream != null) inputStream.close();
    }
  }

  private String normalizeSha256(String value) {
    // Strips colons and surrounding whitespace and lowercases, matching the format calculateSha256
    // produces.
    return value.replace(":", "").trim().toLowerCase(Locale.US);
  }
}

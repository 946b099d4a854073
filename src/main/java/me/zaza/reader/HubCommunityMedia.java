/*
 * Fetches public community profile images in the background and shows them on an avatar or image
 * view. load picks a server base and token, returns unless the base is in
 * SkazkaAuthClient.trustedBases, then on HubCommunityClient.IO calls download. download returns a
 * cached file when its length and SHA-256 match the descriptor; otherwise it streams the asset
 * into a temporary file, verifies it, renames it into the cache under its digest and trims the
 * cache. The decoded bitmap is applied on the UI thread only if the activity, its openGeneration,
 * the owner and the attached view are still as they were when the request began.
 */
package me.zaza.reader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

final class HubCommunityMedia {
  /**
   * Largest asset size a descriptor may declare, 16 MiB; download rejects larger descriptors
   * before any network access.
   */
  static final int MAX_BYTES = 16 * 1024 * 1024;
  /**
   * Limit on the total size of .webp files kept in the cache directory after a download; older
   * files are deleted until the total fits.
   */
  static final int CACHE_BYTES = 32 * 1024 * 1024;

  private HubCommunityMedia() {}

  static void load(MainActivity activity, JSONObject user, JSONObject asset, View target, long generation, String owner) {
    if (target == null || !user.optBoolean("public") || asset == null || !asset.has("assetId")) return;
    // Members use their session base and token; others use the first routing base and an empty
    // token, so download sends no Authorization header.
    String base = SkazkaFeatureUi.member(activity) ? new SkazkaAccountStore(activity).sessionBase()
        : SkazkaAuthClient.routingBases(activity).get(0);
    String token = SkazkaFeatureUi.member(activity) ? new SkazkaAccountStore(activity).token() : "";
    if (!SkazkaAuthClient.trustedBases(activity).contains(base)) return;
    HubCommunityClient.IO.execute(() -> {
      try {
        // The owner is checked again on the worker because the account may change between
        // scheduling and running; if the owner differs, the request is dropped.
        if (!owner.equals(HubCommunityClient.owner(activity))) return;
        File file = download(activity, base, token, user.optString("userId"), asset);
        Bitmap image = HubAppearanceAssets.image(file, target instanceof HubProfileAvatar ? 256 : 1024);
        activity.runOnUiThread(() -> {
          // Checked again on the UI thread because the download can outlast the screen: a
          // destroyed activity, a newer openGeneration, another owner or a detached view discards
          // the image, as does a failed decode that returns null.
          if (image == null || activity.isDestroyed() || activity.openGeneration != generation
              || !owner.equals(HubCommunityClient.owner(activity)) || !target.isAttachedToWindow()) return;
          if (target instanceof HubProfileAvatar) {
            HubProfileAvatar avatar = (HubProfileAvatar) target;
            avatar.bitmap = image;
            avatar.request++;
            avatar.invalidate();
          } else {
            ((ImageView) target).setImageBitmap(image);
          }
        });
      } catch (Exception ignored) {}
    });
  }

  static File download(MainActivity activity, String base, String token, String userId, JSONObject descriptor) throws Exception {
    String assetId = descriptor.getString("assetId"), digest = descriptor.getString("sha256");
    int bytes = descriptor.getInt("bytes");
    // The descriptor needs a 36-character id of lowercase hex and hyphens, a 64-character
    // lowercase hex SHA-256, a size from 1 to MAX_BYTES and a webp or gif mime; anything else
    // throws before the cache or the network is touched.
    if (!assetId.matches("[0-9a-f-]{36}") || !digest.matches("[0-9a-f]{64}")
        || bytes < 1 || bytes > MAX_BYTES
        || !Arrays.asList("image/webp", "image/gif").contains(descriptor.optString("mime")))
      throw new IOException("invalid_profile_asset");
    File directory = new File(activity.getCacheDir(), "community-profile-media");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("profile_cache_unavailable");
    // Cache files are named by digest, so assets with identical content share one entry.
    File destination = new File(directory, digest + ".webp");
    if (destination.isFile() && destination.length() == bytes && digest.equals(digest(destination))) {
      // A cache hit refreshes the modification time, so the eviction below, which deletes the
      // oldest times first, keeps recently used files.
      destination.setLastModified(System.currentTimeMillis());
      return destination;
    }
    File temporary = File.createTempFile("profile-", ".pending", directory);
    HttpURLConnection connection = (HttpURLConnection) new URL(base
        + "/api/hub/community?kind=profile_asset&userId=" + Uri.encode(userId) + "&assetId="
        + Uri.encode(assetId)).openConnection();
    try {
      // Redirects are not followed, so a 3xx response fails the HTTP_OK check instead of being
      // fetched from elsewhere.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(6_000);
      connection.setReadTimeout(9_000);
      if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
          || connection.getContentLengthLong() > bytes) throw new IOException("profile_asset_unavailable");
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      int written = 0;
      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[32 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          written += count;
          // The count is checked before writing, so the temporary file never holds more than
          // bytes.
          if (written > bytes) throw new IOException("profile_asset_size");
          sha.update(buffer, 0, count);
          output.write(buffer, 0, count);
        }
      }
      // Size and hash must both match exactly, so a short body or altered content never reaches
      // the cache name.
      if (written != bytes || !digest.equals(hex(sha.digest())))
        throw new IOException("profile_asset_hash");
      if (!temporary.renameTo(destination)) throw new IOException("profile_asset_commit");
      // Evict the oldest cached files until the cache fits its limit.
      File[] files = directory.listFiles((dir, name) -> name.endsWith(".webp"));
      // Example: cached files of 10, 12 and 15 MiB total 37 MiB; the oldest, the 10 MiB file, is
      // deleted, which leaves 27 MiB, within the 32 MiB limit.
      long total = 0; if (files != null) for (File file : files) total += file.length();
      if (files != null) Arrays.sort(files, Comparator.comparingLong(File::lastModified));
      if (files != null) for (File file : files) {
        if (total <= CACHE_BYTES) break;
        // The file just committed is never evicted, so the returned path stays valid.
        if (file.equals(destination)) continue;
        long length = file.length();
        if (file.delete()) total -= length;
      }
      return destination;
    } finally {
      connection.disconnect();
      // After a successful rename the temporary path no longer exists; on any failure this removes
      // the partial download.
      temporary.delete();
    }
  }

  /**
   * Hashes the whole file in 32 KiB chunks into lowercase hex, the same form as the descriptor's
   * sha256, so cached files compare directly.
   */
  static String digest(File file) throws Exception {
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[32 * 1024]; int count;
      while ((count = input.read(buffer)) != -1) sha.update(buffer, 0, count);
    }
    return hex(sha.digest());
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    // Masking with 255 turns a negative byte such as -1 into 255, printed as ff; every byte yields
    // exactly two characters.
    for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
    return out.toString();
  }
}

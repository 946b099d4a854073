/*
 * Tells which side of the package move this install is and records the move's outcome. The
 * legacy install (me.zaza.reader) serves its data through PackageMigrationProvider; the canonical
 * install (com.example.skazkahub) imports it through PackageMigrationActivity. The outcome is kept
 * in the "package-migration-v1" preferences, which PackageMigrationArchive never exports.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

final class PackageMigration {
    /**
     * The package that receives the data, as named by PackageMigrationInstall and
     * PackageMigrationProvider.
     */
    static final String CANONICAL_PACKAGE = "com.example.skazkahub";

    private PackageMigration() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("package-migration-v1", Context.MODE_PRIVATE);
    }

    static boolean legacy(Context context) {
        return UpdatePolicy.LEGACY_PACKAGE.equals(context.getPackageName());
    }

    static boolean canonical(Context context) {
        return CANONICAL_PACKAGE.equals(context.getPackageName());
    }

    static boolean complete(Context context) {
        return prefs(context).getBoolean("complete", false);
    }

    /**
     * commit is synchronous, so the next start already sees the move as complete.
     */
    static void markComplete(Context context, PackageMigrationArchive.Result result) {
        prefs(context).edit()
                .putBoolean("complete", true)
                .putLong("completedAt", System.currentTimeMillis())
                .putInt("records", result.records)
                .putInt("imageChapters", result.imageChapters)
                .putInt("textChapters", result.textChapters)
                .putInt("mixedChapters", result.mixedChapters)
                .putInt("covers", result.covers)
                .putBoolean("needsStorageRegrant", result.needsStorageRegrant)
                .commit();
    }

    /**
     * A null message is stored as an empty one.
     */
    static void markError(Context context, String message) {
        prefs(context).edit().putString("error", message == null ? "" : message)
                .putLong("errorAt", System.currentTimeMillis()).commit();
    }

    static void clearError(Context context) {
        prefs(context).edit().remove("error").remove("errorAt").commit();
    }
}

/*
 * Describes an offline storage policy: a mode, a chapter count that only LATEST uses, the image
 * profile to store, and whether an unmetered network is required.
 */
package com.talnotia.skazka.media.pipeline;

import java.util.Objects;

public record SmartOfflinePolicy(OfflineMode mode, int latestChapters, ImageProfile storedProfile,
        boolean requireUnmeteredNetwork) {
    public SmartOfflinePolicy {
        mode = Objects.requireNonNull(mode, "mode");
        storedProfile = Objects.requireNonNull(storedProfile, "storedProfile");
        // LATEST needs a positive count, so latest(3, ...) is accepted and latest(0, ...) throws.
        if (mode == OfflineMode.LATEST && latestChapters <= 0) {
            throw new IllegalArgumentException("LATEST requires latestChapters > 0");
        }
        // Every other mode must carry exactly 0, which the manual and all factories always pass.
        if (mode != OfflineMode.LATEST && latestChapters != 0) {
            throw new IllegalArgumentException("latestChapters is only valid for LATEST");
        }
    }

    public static SmartOfflinePolicy manual(ImageProfile storedProfile, boolean requireUnmeteredNetwork) {
        return new SmartOfflinePolicy(OfflineMode.MANUAL, 0, storedProfile, requireUnmeteredNetwork);
    }

    /**
     * The count is checked by the constructor, not here.
     */
    public static SmartOfflinePolicy latest(int chapters, ImageProfile storedProfile, boolean requireUnmeteredNetwork) {
        return new SmartOfflinePolicy(OfflineMode.LATEST, chapters, storedProfile, requireUnmeteredNetwork);
    }

    public static SmartOfflinePolicy all(ImageProfile storedProfile, boolean requireUnmeteredNetwork) {
        return new SmartOfflinePolicy(OfflineMode.ALL, 0, storedProfile, requireUnmeteredNetwork);
    }
}

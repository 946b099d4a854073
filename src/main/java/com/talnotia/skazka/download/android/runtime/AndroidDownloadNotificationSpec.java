/*
 * Validated, immutable set of icon, channel and text values for a download notification, compared
 * by value. Every string except text is trimmed and must not be blank; text may be empty.
 * AndroidDownloadRuntimeData rebuilds one of these from persisted extras, so these checks also run
 * when a scheduled task is restored.
 */
package com.talnotia.skazka.download.android.runtime;

import java.util.Objects;

/** Android notification presentation required by every runtime-managed Skazka download. */
public final class AndroidDownloadNotificationSpec {
    private final int smallIconResId;
    private final String channelId;
    private final String channelName;
    private final String title;
    private final String text;
    private final String pauseLabel;
    private final String resumeLabel;
    private final String cancelLabel;

    public AndroidDownloadNotificationSpec(
            int smallIconResId,
            String channelId,
            String channelName,
            String title,
            String text,
            String pauseLabel,
            String resumeLabel,
            String cancelLabel
    ) {
        // Resource ids are positive, so zero is rejected here; zero is also the default when an
        // icon is missing from persisted extras.
        if (smallIconResId <= 0) {
            throw new IllegalArgumentException("smallIconResId must be a valid resource id");
        }
        this.channelId = require(channelId, "channelId");
        this.channelName = require(channelName, "channelName");
        this.title = require(title, "title");
        // Only text is optional: null becomes the empty string and, unlike the other fields, its
        // surrounding whitespace is kept.
        this.text = text == null ? "" : text;
        this.pauseLabel = require(pauseLabel, "pauseLabel");
        this.resumeLabel = require(resumeLabel, "resumeLabel");
        this.cancelLabel = require(cancelLabel, "cancelLabel");
        this.smallIconResId = smallIconResId;
    }

    public int smallIconResId() { return smallIconResId; }

    public String channelId() { return channelId; }

    public String channelName() { return channelName; }

    public String title() { return title; }

    public String text() { return text; }

    public String pauseLabel() { return pauseLabel; }

    public String resumeLabel() { return resumeLabel; }

    public String cancelLabel() { return cancelLabel; }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AndroidDownloadNotificationSpec)) {
            return false;
        }
        AndroidDownloadNotificationSpec that = (AndroidDownloadNotificationSpec) other;
        // Fields are stored trimmed, so specs built from "Title" and " Title " are equal; no field
        // can be null, so plain equals is enough.
        return smallIconResId == that.smallIconResId
                && channelId.equals(that.channelId)
                && channelName.equals(that.channelName)
                && title.equals(that.title)
                && text.equals(that.text)
                && pauseLabel.equals(that.pauseLabel)
                && resumeLabel.equals(that.resumeLabel)
                && cancelLabel.equals(that.cancelLabel);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, which keeps the two consistent.
        return Objects.hash(
                smallIconResId,
                channelId,
                channelName,
                title,
                text,
                pauseLabel,
                resumeLabel,
                cancelLabel
        );
    }

    /**
     * Null and whitespace-only values both throw, and the message names the field.
     */
    private static String require(String value, String name) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return clean;
    }
}

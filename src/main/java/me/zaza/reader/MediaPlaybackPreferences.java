/*
 * Holds the playback speed and the chosen audio track, and round-trips them through a versioned
 * JSON object. Tracks are normalised on construction so a stored choice can be compared by value
 * with the current track list. AudioChoice records a track plus its position among identical
 * tracks, and resolves that back to a track id after the list changes.
 */
package me.zaza.reader;

import java.util.Locale;

import org.json.JSONObject;

final class MediaPlaybackPreferences {
    static final class Track {
        final int id;
        final String language;
        final String mime;
        final int channels;
        final int sampleRate;

        Track(int id, String language, String mime, int channels, int sampleRate) {
            this.id = id;
            // A value is accepted only if it has 1 to 64 characters, all letters, digits,
            // underscore, dot, slash or hyphen; anything else falls back. Accepted values are
            // lowercased, so later comparisons ignore case.
            this.language = token(language, "und");
            this.mime = token(mime, "");
            // Channel counts outside 1..32 and sample rates outside 8000..384000 become 0.
            this.channels = channels < 1 || channels > 32 ? 0 : channels;
            this.sampleRate = sampleRate < 8_000 || sampleRate > 384_000 ? 0 : sampleRate;
        }

        private static String token(String value, String fallback) {
            if (value == null || value.isEmpty() || value.length() > 64 ||
                    !value.matches("[a-zA-Z0-9_./-]+")) return fallback;
            return value.toLowerCase(Locale.ROOT);
        }

        /**
         * Ids are ignored, so tracks can match across lists whose ids differ.
         */
        boolean same(Track other) {
            return language.equals(other.language) && mime.equals(other.mime) &&
                    channels == other.channels && sampleRate == other.sampleRate;
        }
    }

    static final class AudioChoice {
        final Track track;
        final int ordinal;
        AudioChoice(Track track, int ordinal) {
            this.track = track;
            this.ordinal = ordinal;
        }

        /**
         * The ordinal counts earlier tracks that are indistinguishable from the selected one. With
         * tracks [en aac, en aac, fr] and the second one selected, the ordinal is 1. Returns null
         * when no track has the id.
         */
        static AudioChoice selected(Track[] tracks, int selected) {
            int ordinal = 0;
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].id != selected) continue;
                for (int j = 0; j < i; j++) if (tracks[i].same(tracks[j])) ordinal++;
                return new AudioChoice(tracks[i], ordinal);
            }
            return null;
        }

        /**
         * Returns the id of the ordinal-th identical track, and otherwise falls back to a unique
         * language match. For example, a saved English choice with ordinal 1 against a list
         * holding one English track resolves to that track. Two English tracks that fall short of
         * the ordinal give -1.
         */
        int resolve(Track[] tracks) {
            int ordinal = 0;
            int rematched = -1;
            int count = 0;
            for (Track candidate : tracks) {
                if (track.same(candidate)) {
                    if (ordinal++ == this.ordinal) return candidate.id;
                }
                // Language "und" never takes part in the fallback.
                if (!"und".equals(track.language) && track.language.equals(candidate.language)) {
                    rematched = candidate.id;
                    count++;
                }
            }
            // Fall back to a language match only when exactly one track has that language.
            return count == 1 ? rematched : -1;
        }
    }

    static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};
    float speed = 1f;
    AudioChoice audio;

    static float validSpeed(float value) {
        // Non-finite values and any value not within 0.001 of a listed speed become 1.
        for (float speed : SPEEDS) if (Float.isFinite(value) && Math.abs(value - speed) < 0.001f) return speed;
        return 1f;
    }

    static MediaPlaybackPreferences read(JSONObject visual) {
        MediaPlaybackPreferences preferences = new MediaPlaybackPreferences();
        JSONObject media = visual == null ? null : visual.optJSONObject("mediaPlayback");
        // Missing data, or any schema other than 1, yields the defaults: speed 1 and no audio
        // choice.
        if (media == null || media.optInt("schema") != 1) return preferences;
        preferences.speed = validSpeed((float) media.optDouble("speed", 1d));
        JSONObject audio = media.optJSONObject("audio");
        // Only ordinals 0..63 are accepted. The restored track carries id -1 because ids are not
        // stored and resolve matches by value.
        if (audio != null && audio.optInt("ordinal", -1) >= 0 && audio.optInt("ordinal") < 64) {
            preferences.audio = new AudioChoice(new Track(-1, audio.optString("language"),
                    audio.optString("mime"), audio.optInt("channels"),
                    audio.optInt("sampleRate")), audio.optInt("ordinal"));
        }
        return preferences;
    }

    JSONObject visual() {
        // Any failure while building the object surfaces as an IllegalStateException.
        try {
            JSONObject media = new JSONObject()
                    .put("schema", 1)
                    .put("speed", validSpeed(speed));
            if (audio != null) {
                media.put("audio", new JSONObject()
                        .put("language", audio.track.language)
                        .put("mime", audio.track.mime)
                        .put("channels", audio.track.channels)
                        .put("sampleRate", audio.track.sampleRate)
                        .put("ordinal", audio.ordinal));
            }
            return new JSONObject().put("mediaPlayback", media);
        } catch (Exception error) {
            throw new IllegalStateException("Invalid playback checkpoint", error);
        }
    }
}

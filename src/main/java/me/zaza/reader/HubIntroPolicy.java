/*
 * Describes how a launch intro is shown and when it may end, parsed from a loosely typed map such
 * as decoded JSON. read falls back to defaults when no map is given, and to a disabled policy on
 * any unknown key or bad value, so a malformed policy never turns the intro on. forMedia stretches
 * the time limit for video intros, while loop and mayFinish answer what a player needs to know as
 * the intro runs.
 */
package me.zaza.reader;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class HubIntroPolicy {
    static final int VERSION = 1;
    static final int MINIMUM_MS = 1_200;
    static final int MAXIMUM_MS = 10_000;
    static final int HARD_MAXIMUM_MS = 30_000;

    final String show;
    final String completion;
    final int minimumMs;
    final int maximumMs;
    final boolean loopWhileLoading;
    /**
     * False only for the disabled policy; it turns off enabled and makes forMedia return the
     * policy unchanged.
     */
    final boolean supported;

    private HubIntroPolicy(String show, String completion, int minimumMs,
                           int maximumMs, boolean loopWhileLoading, boolean supported) {
        this.show = show;
        this.completion = completion;
        this.minimumMs = minimumMs;
        this.maximumMs = maximumMs;
        this.loopWhileLoading = loopWhileLoading;
        this.supported = supported;
    }

    static HubIntroPolicy defaults() {
        return new HubIntroPolicy("every_launch", "library_ready",
                MINIMUM_MS, MAXIMUM_MS, true, true);
    }

    /**
     * Writes the policy back under the keys read accepts; supported is left out, so reading this
     * map back yields a supported policy.
     */
    Map<String, Object> data() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("version", VERSION);
        result.put("show", show);
        result.put("completion", completion);
        result.put("minMs", minimumMs);
        result.put("maxMs", maximumMs);
        result.put("loopWhileLoading", loopWhileLoading);
        return result;
    }

    static HubIntroPolicy disabled() {
        return new HubIntroPolicy("never", "library_ready", 0, MAXIMUM_MS, false, false);
    }

    /**
     * version is required and must equal 1, since a missing value fails the integer check; other
     * keys fall back to their defaults when absent.
     */
    static HubIntroPolicy read(Map<String, ?> object) {
        if (object == null) return defaults();
        if (object.keySet().stream().anyMatch(key -> !Arrays.asList("version", "show", "completion",
                "minMs", "maxMs", "loopWhileLoading").contains(key))) return disabled();
        if (!integer(object.get("version"), VERSION, VERSION)) return disabled();
        Object rawShow = object.containsKey("show") ? object.get("show") : "every_launch";
        Object rawCompletion = object.containsKey("completion")
                ? object.get("completion") : "library_ready";
        Object rawMinimum = object.containsKey("minMs") ? object.get("minMs") : MINIMUM_MS;
        Object rawMaximum = object.containsKey("maxMs") ? object.get("maxMs") : MAXIMUM_MS;
        Object rawLoop = object.containsKey("loopWhileLoading")
                ? object.get("loopWhileLoading") : Boolean.TRUE;
        // minMs may be 0 to 30_000 and maxMs 1_000 to 30_000, and minMs must not exceed maxMs.
        if (!(rawShow instanceof String) || !Arrays.asList("every_launch", "on_change", "never")
                .contains(rawShow)
                || !(rawCompletion instanceof String)
                || !Arrays.asList("library_ready", "media_end").contains(rawCompletion)
                || !integer(rawMinimum, 0, HARD_MAXIMUM_MS)
                || !integer(rawMaximum, 1_000, HARD_MAXIMUM_MS)
                || !(rawLoop instanceof Boolean))
            return disabled();
        int minimum = ((Number) rawMinimum).intValue();
        int maximum = ((Number) rawMaximum).intValue();
        if (minimum > maximum) return disabled();
        return new HubIntroPolicy((String) rawShow, (String) rawCompletion, minimum, maximum,
                (boolean) rawLoop, true);
    }

    /**
     * Accepts any Number holding a whole, finite value in range, so 1500.0 passes but 1500.5, NaN
     * and 40_000 do not.
     */
    private static boolean integer(Object value, int minimum, int maximum) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number == Math.rint(number)
                && number >= minimum && number <= maximum;
    }

    boolean enabled() {
        return supported && !show.equals("never");
    }

    /**
     * Only video intros that end with the media get a longer limit: the duration plus ten seconds,
     * never less than maximumMs. For example, 10_000 with a 25_000 ms video gives 35_000. The
     * duration is capped first so the sum stays within int range.
     */
    HubIntroPolicy forMedia(boolean video, long durationMs) {
        if (!video || !supported || !completion.equals("media_end") || durationMs < 1)
            return this;
        int adaptiveMaximum = (int) Math.min(Integer.MAX_VALUE,
                Math.max(maximumMs, Math.min(Integer.MAX_VALUE - 10_000L, durationMs) + 10_000));
        return new HubIntroPolicy(show, completion, minimumMs, adaptiveMaximum,
                loopWhileLoading, supported);
    }

    /**
     * Looping while loading applies only when completion waits for the library, not for the media
     * end.
     */
    boolean loop() {
        return loopWhileLoading && completion.equals("library_ready");
    }

    /**
     * Nothing finishes before the configuration is known and minimumMs has elapsed. While loading,
     * that is enough; once loaded, the loop must also have completed, and for media_end the media
     * must have ended. Minimum 1_200, elapsed 1_500, loaded, loop done and library_ready give
     * true.
     */
    boolean mayFinish(boolean configured, boolean loaded, boolean loopCompleted,
                      boolean mediaEnded, long elapsedMs) {
        return configured && elapsedMs >= minimumMs
                && (!loaded || (loopCompleted && (!completion.equals("media_end") || mediaEnded)));
    }
}

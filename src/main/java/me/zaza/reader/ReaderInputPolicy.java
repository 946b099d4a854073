/*
 * Turns touch coordinates and volume keys into integer commands without touching any state. tap
 * returns 2 for the centre, -1 or 1 for a direction, and 0 for nothing.
 */
package me.zaza.reader;

/** Pure mapping from touch and volume-key input to reader commands. */
public final class ReaderInputPolicy {
    private ReaderInputPolicy() { }

    /**
     * True only strictly inside the middle third on both axes; with width 900 that means 300 < x <
     * 600.
     */
    public static boolean centre(float x, float y, float width, float height) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(width)
                || !Float.isFinite(height) || width <= 0f || height <= 0f) return false;
        return x > width / 3f && x < width * 2f / 3f && y > height / 3f && y < height * 2f / 3f;
    }

    public static int tap(int mode, float x, float y, float width, float height,
            boolean rightToLeft) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(width)
                || !Float.isFinite(height) || width <= 0f || height <= 0f) return 0;
        float horizontal = x / width;
        float vertical = y / height;
        if (horizontal < 0f || horizontal > 1f || vertical < 0f || vertical > 1f) return 0;
        if (centre(x, y, width, height)) return 2;
        // Modes 2 and 3 use the right edge (from 65%) or the left edge (up to 35%) respectively,
        // with the top 30% giving -1 and the rest 1.
        if (mode == 2 || mode == 3) {
            boolean edge = mode == 2 ? horizontal >= 0.65f : horizontal <= 0.35f;
            if (!edge) return 0;
            return vertical < 0.3f ? -1 : 1;
        }
        // Mode 1 uses the outer quarters, with the directions swapped for right-to-left reading.
        if (mode != 1) return 0;
        if (horizontal <= 0.25f) return rightToLeft ? 1 : -1;
        if (horizontal >= 0.75f) return rightToLeft ? -1 : 1;
        return 0;
    }

    public static int volume(boolean volumeDown, boolean inverted) {
        // Volume down moves forward (1) and volume up back (-1); inverted swaps the two.
        return volumeDown == inverted ? -1 : 1;
    }
}

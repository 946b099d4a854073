/*
 * Maps an item's kind to the renderer that draws it and reports which renderers can work today;
 * items are first described through ContentDescriptor, and the switch on its kind picks the
 * renderer.
 */
package me.zaza.reader;

import org.json.JSONObject;

/** Выбор рендерера по виду контента. */
public final class ContentEngine {
    public enum Renderer { TEXT, IMAGE, MEDIA, MIXED, UNSUPPORTED }

    private ContentEngine() {}

    public static ContentDescriptor describe(JSONObject item) {
        return ContentDescriptor.from(item);
    }

    public static Renderer rendererFor(JSONObject item) {
        return rendererFor(describe(item));
    }

    public static Renderer rendererFor(ContentDescriptor descriptor) {
        if (descriptor == null) return Renderer.UNSUPPORTED;
        // AUDIO and VIDEO share the MEDIA renderer; UNKNOWN and any other kind fall to
        // UNSUPPORTED.
        switch (descriptor.kind) {
            case TEXT: return Renderer.TEXT;
            case IMAGE: return Renderer.IMAGE;
            case AUDIO:
            case VIDEO: return Renderer.MEDIA;
            case MIXED: return Renderer.MIXED;
            case UNKNOWN:
            default: return Renderer.UNSUPPORTED;
        }
    }

    /** Возвращает только готовность рендерера. */
    public static boolean availableNow(Renderer renderer) {
        // MEDIA and UNSUPPORTED give false, so a media item can be recognized without being
        // openable.
        return renderer == Renderer.IMAGE || renderer == Renderer.TEXT
                || renderer == Renderer.MIXED;
    }

    public static boolean usesMediaCore(ContentKind kind) {
        return kind == ContentKind.AUDIO || kind == ContentKind.VIDEO;
    }
}

/*
 * Picks a surface from the renderer for the work and wraps the matching native reader. It returns
 * null when the required content is absent or the renderer is none of the three known kinds, so
 * callers must handle a missing surface.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

/** Creates the reading surface matching the renderer of a work. */
public final class ReaderSurfaces {

    public static ReaderSurface create(Context context, JSONObject work,
                                       File entry, ReaderHost host) {
        ContentEngine.Renderer renderer = ContentEngine.rendererFor(work);
        if (renderer == ContentEngine.Renderer.IMAGE) {
            // Image reading needs an entry file; without one no surface is built.
            if (entry == null) return null;
            return new ImageReaderSurface(new NativeReader(
                    context, work, entry, host));
        }
        if (renderer == ContentEngine.Renderer.TEXT) {
            TextDocument document = TextDocument.from(work);
            // A text document that turns out empty yields null instead of a blank surface.
            return document.empty() ? null : new TextReaderSurface(
                    new NativeTextReader(context, document, host));
        }
        if (renderer == ContentEngine.Renderer.MIXED) {
            // The folder is resolved before the content check, and null is returned when the host
            // reports no mixed content for the work.
            File folder = host.mixedFolder(context, work);
            if (!host.hasMixed(context, work)) return null;
            return new MixedReaderSurface(new NativeMixedReader(
                    context, work, folder, host));
        }
        return null;
    }

    private ReaderSurfaces() {}
}

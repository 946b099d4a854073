package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The files under assets/ read as their readers expect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BundledAssetsTest {
    private static final String[] SEEDS = {"zazaza", "sources/readmanga-ota-v1.json",
            "mangalib", "sources/mangalib-ota-v1.json", "remanga", "sources/remanga-ota-v1.json"};

    @Test
    public void assetsReadThroughTheirReaders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A tab button bound to its title key, as MainActivity.button binds it, shows the English
        // title; the Russian text of a menu item and a settings section translates too, and every
        // catalog file has given its entries.
        Button tab = new Button(context);
        Localization.keyText(tab, HubNavigationBar.titleKey("library"));
        assertEquals("Library", tab.getText().toString());
        assertEquals("Библиотека",
                Localization.valueForKey(context, "polka.nav.library", Localization.RU));
        assertEquals("Support / report a problem",
                Localization.text(context, "Поддержка / сообщить о проблеме"));
        assertEquals("Storage and CBZ", Localization.text(context, "Хранилище и CBZ"));
        assertTrue(Localization.suggestionKeys(context).containsAll(Arrays.asList(
                "hubui.polka.appearance.title", "profile.edit", "notifications.quietHours")));

        // The seeds carry no valid signature by the built-in key, so the manager installs none of
        // them; what they carry is a package the reader takes once the signature check passes.
        SourcePackageManager.activate(context, null);
        for (int i = 0; i < SEEDS.length; i += 2) {
            assertNull(SourcePackageManager.installed(SEEDS[i]));
            assertEquals("Пакет не установлен",
                    SourcePackageManager.availabilityReason(context, SEEDS[i]));
            byte[] envelope;
            try (InputStream input = context.getAssets().open(SEEDS[i + 1])) {
                envelope = SourcePackageManager.read(input);
            }
            IOException refused = assertThrows(IOException.class, () ->
                    SourcePackageDefinition.verify(envelope, InstalledVersion.code(context)));
            assertEquals("Подпись пакета недействительна", refused.getMessage());
            SourcePackageDefinition pack = parsed(envelope, InstalledVersion.code(context));
            assertEquals(SEEDS[i], pack.manifest.id);
            assertEquals(SEEDS[i], pack.descriptor.sources.get(0).sourceId);
        }

        // Every preset avatar decodes.
        for (String name : HubAppearanceStore.AVATARS) {
            Bitmap avatar = HubAppearanceAssets.preset(context, name, 256);
            assertNotNull(name, avatar);
            assertEquals(name, 256, avatar.getWidth());
        }
    }

    /** The envelope's payload through SourcePackageDefinition's own checks, past the signature. */
    private static SourcePackageDefinition parsed(byte[] envelope, long version) throws Exception {
        byte[] payload = Base64.getDecoder().decode(
                new JSONObject(new String(envelope, "UTF-8")).getString("payload"));
        Method parse = SourcePackageDefinition.class.getDeclaredMethod(
                "parse", byte[].class, byte[].class, long.class);
        parse.setAccessible(true);
        try {
            return (SourcePackageDefinition) parse.invoke(null, payload, envelope, version);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
}

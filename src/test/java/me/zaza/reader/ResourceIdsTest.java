/*
 * Walks each nested class of R by reflection and checks every static int field's value through the
 * app's Resources. The value must resolve to a resource whose type, entry name and package match
 * the class, the field and me.zaza.reader.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every id of the committed R names its own type and entry in the linked resource package. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void committedIdsResolveToTheirOwnNames() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Only static int fields are checked; array fields and any other fields are
                // skipped.
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) continue;
                int id = field.getInt(null);
                String name = type.getSimpleName() + "/" + field.getName();
                assertEquals(name, type.getSimpleName(), resources.getResourceTypeName(id));
                assertEquals(name, field.getName(), resources.getResourceEntryName(id));
                assertEquals(name, "me.zaza.reader", resources.getResourcePackageName(id));
                count++;
            }
        }
        // The total fixes the number of ids checked at 154, so adding or removing a resource
        // changes this count.
        assertEquals(154, count);
    }
}

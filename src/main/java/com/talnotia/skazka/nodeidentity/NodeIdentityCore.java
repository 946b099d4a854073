/*
 * Gives this install a node identity: a public reference "skn_" plus 22 URL-safe characters and a
 * 32-byte secret, both drawn from SecureRandom on first use. They live in a small JSON file under
 * the no-backup directory, written to a synced temporary file and moved into place, so a restored
 * backup never clones another device's node. nodeRef names the node; authorizeConnection sends
 * the reference and secret in the "SkazkaNode" Authorization form.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONObject;

public final class NodeIdentityCore {
    private static final int CORE_VERSION = 2;
    private static final Object LOCK = new Object();
    private static String nodeId;
    private static String secret;

    private NodeIdentityCore() {}

    public static String nodeRef(Context context) {
        synchronized (LOCK) {
            load(context);
            return nodeId;
        }
    }

    public static int coreVersion() {
        return CORE_VERSION;
    }

    public static void authorizeConnection(Context context, HttpURLConnection connection) {
        synchronized (LOCK) {
            load(context);
            connection.setRequestProperty("Authorization", "SkazkaNode " + nodeId + "." + secret);
        }
    }

    /**
     * Reads the stored identity once per process and creates it when the file is missing or
     * malformed. If the new file cannot be written, the identity still holds for this process.
     */
    private static void load(Context context) {
        if (nodeId != null) return;
        File file = new File(context.getApplicationContext().getNoBackupFilesDir(), "skazka-node-identity.json");
        try {
            JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            String id = stored.getString("nodeId");
            String key = stored.getString("secret");
            if (id.matches("skn_[A-Za-z0-9_-]{22}") && key.matches("[A-Za-z0-9_-]{43}")) {
                nodeId = id;
                secret = key;
                return;
            }
        } catch (Exception missing) {
            // A missing or unreadable file gets a fresh identity below.
        }
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[16];
        byte[] key = new byte[32];
        random.nextBytes(id);
        random.nextBytes(key);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        nodeId = "skn_" + encoder.encodeToString(id);
        secret = encoder.encodeToString(key);
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(new JSONObject().put("schema", 1).put("nodeId", nodeId).put("secret", secret)
                    .toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception unwritten) {
            temporary.delete();
        }
    }
}

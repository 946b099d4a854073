/*
 * Decides whether a ReManga request may be sent, before any network use. It checks the request
 * shape and that the package targets this source with the expected executor. It also checks the
 * token format and, for calls that carry a token, the package's account contract and sync
 * capabilities. It returns normally only when the call is allowed and otherwise throws IOException
 * with a short reason code.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.SourceCapability;
import com.talnotia.skazka.source.runtime.SourceOperationPrograms;

import java.io.IOException;

import org.json.JSONObject;

final class RemangaHttpPolicy {
    static void request(SourcePackageDefinition source, String method, String path,
                        JSONObject body, String token) throws Exception {
        SourceOperationPrograms.validateRequest(method, path, body);
        if (source == null || !"remanga-api-v1".equals(source.executor)
                || !RemangaUrls.ID.equals(source.descriptor.sources.get(0).sourceId)) {
            throw new IOException("invalid_remanga_transport");
        }
        // Null is rejected. A non-empty token must be at most 12000 characters of letters, digits
        // and ._~+/-, with up to two trailing '=' signs.
        if (token == null || token.length() > 12000
                || (!token.isEmpty() && !token.matches("[A-Za-z0-9._~+/-]+={0,2}"))) {
            throw new IOException("invalid_source_token");
        }
        // Публичное чтение не является операцией учётной записи источника.
        // Токен отправляют только после отдельной проверки манифеста OTA.
        if ("GET".equals(method) && body != null) throw new IOException("invalid_remanga_method");
        // Anonymous calls may only be GETs without a body; anything else needs a token.
        if (token.isEmpty()) {
            if (!"GET".equals(method) || body != null) throw new IOException("source_sign_in_required");
            return;
        }
        // A token is allowed only when the OTA manifest declares account protocol 3 and an account
        // block in one of the two listed modes, and the source has the AUTH capability.
        if (source.ota == null || source.ota.raw.optInt("accountProtocol") != 3
                || source.ota.account == null
                || !source.descriptor.sources.get(0).capabilities.contains(SourceCapability.AUTH)
                || (!"browser-cookie-bearer".equals(source.ota.account.optString("mode"))
                && !"browser-storage".equals(source.ota.account.optString("mode")))) {
            throw new IOException("invalid_remanga_account_contract");
        }
        // A write that carries a token also needs bookmark or progress sync capability; GETs with
        // a token skip this.
        if (!"GET".equals(method)
                && !source.descriptor.sources.get(0).capabilities.contains(SourceCapability.BOOKMARK_SYNC)
                && !source.descriptor.sources.get(0).capabilities.contains(SourceCapability.PROGRESS_SYNC)) {
            throw new IOException("source_account_write_unsupported");
        }
    }

    private RemangaHttpPolicy() {}
}

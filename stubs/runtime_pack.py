"""Stand-in for the runtime-pack service (hub-primary, discovery-one: GET /api/runtime-pack)
and the source-package registry (packages.example: GET .../skazka-hub/registry.json).

Both answer signed envelopes made from the state below. The maker's key is not here, so the
signature is 64 zero bytes: the app checks it against its built-in key and refuses the envelope."""
import base64, json, time

import common

# The pack the maker publishes: the hub routes, feature switches and refresh intervals.
PACK = {"format": "grouple-runtime-pack", "schema": 1, "revision": 1, "minAppVersionCode": 1, "maxAppVersionCode": 0,
        "primaryApi": "https://route-one.example", "fallbackApis": ["https://route-two.example"],
        "features": {"vercelFallback": False, "remoteSourceRegistry": False, "remoteRuntimePack": True,
                     "mediaPipeline": False, "sourceDsl": False, "signedCommunityLinks": False},
        "backgroundRefreshMs": 6 * 3600 * 1000, "foregroundRefreshMs": 3600 * 1000, "communityLinks": {}, "sources": {}}

# The source-package registry: packages published for the app (none yet), valid a week from its date.
NOW = time.time()
REGISTRY = {"schema": 1, "revision": 1, "entries": [],
            "generatedAt": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(NOW)),
            "expiresAt": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(NOW + 7 * 86400))}

HOSTS = {"hub-primary.example", "discovery-one.example", "packages.example"}


def envelope(fmt, payload):
    """A signed envelope of payload whose Ed25519 signature is empty (64 zero bytes)."""
    return {"format": fmt, "schema": 1, "keyId": "runtime-v1", "algorithm": "Ed25519",
            "payload": base64.b64encode(json.dumps(payload).encode("utf-8")).decode("ascii"),
            "signature": base64.b64encode(bytes(64)).decode("ascii")}


def handle(req):
    if req.method != "GET":
        return None
    if req.host != "packages.example" and req.path == "/api/runtime-pack":
        return common.reply(200, envelope("grouple-runtime-envelope", PACK))
    if req.host == "packages.example" and req.path == "/open-source/source-packages/skazka-hub/registry.json":
        return common.reply(200, envelope("skazka-source-registry-envelope", REGISTRY))
    return None

"""Stand-in for the hub backend's account part: the sign-in service
(capabilities, the browser's start page, PKCE code exchange, resume, logout), the account-access
policy, profile and appearance records with their assets, account sync with its change
history, and account data export and delete. One account per sign-in provider (telegram, google), so
the same provider signs in to the same account from any app instance; each account has its plan of
policy values (the telegram account has the account-bound features on, the google account a basic
plan). The policy is the ordinary online one: the offline grant is signed with the maker's key,
which this stand-in doesn't have, so it is left out. State is in memory, asset bytes under
STATE_DIR/account."""
import base64, hashlib, secrets, urllib.parse, uuid

import common

HOSTS = common.HUB_HOSTS
CALLBACK = "skazkahub://auth/callback"
PROVIDERS = {"telegram": "Telegram reader", "google": "Google reader"}

KINDS = ["library", "progress", "history", "marks", "preferences", "settings",
         "reading", "downloads", "device", "offline", "rules", "metadata"]
PLANS = {"telegram": {"device_sync": True, "shared_offline": True, "source_sync": True, "linked_bookmarks": True,
                      "shikimori_tracker": True, "developer_personal_trackers": True, "screen_capture": False},
         "google": {"device_sync": False, "shared_offline": False, "source_sync": True, "linked_bookmarks": False,
                    "shikimori_tracker": False, "screen_capture": True}}
MIMES = {"image/webp", "image/gif", "video/mp4"}
IMAGE_KEYS = ("avatar", "banner", "wallpaper", "introAsset")
PAGE = 50

USERS = {}      # provider -> user
FLOWS = {}      # state -> {"challenge", "provider", "code", "done"}
RECORDS = {}    # user id -> {key: {"key", "revision", "deleted", "data", "seq", "changedAt"}}
SEQ = {}        # user id -> last change number (the sync cursor)
HISTORY = {}    # user id -> [change], oldest first
PROFILES = {}   # user id -> {"profile": {"revision", "data", "mutationId"}, "appearance": {...}}
ASSETS = {}     # asset id -> {"owner", "assetId", "sha256", "bytes", "mime", "role"}
SNAPSHOTS = {}  # snapshot id -> {"owner", "exportedAt", "datasets": {name: [items]}}


def b64url(data):
    return base64.urlsafe_b64encode(data).decode("ascii").rstrip("=")


def user_for(provider):
    if provider not in USERS:
        USERS[provider] = {"id": "u-" + uuid.uuid4().hex[:12], "displayName": PROVIDERS[provider], "provider": provider,
                           "username": provider + "_reader", "email": provider + "@reader.example"}
    return USERS[provider]


def session(flow):
    """Issues a session for a finished flow whose code was not used yet."""
    flow["done"] = True
    token, expires = secrets.token_urlsafe(32), common.now_ms() + 30 * 86400 * 1000
    user = user_for(flow["provider"])
    common.SESSIONS[token] = user
    return common.reply(200, {"ok": True, "token": token, "expiresAt": expires, "user": user})


def verified(flow, verifier):
    return isinstance(verifier, str) and b64url(hashlib.sha256(verifier.encode("ascii")).digest()) == flow["challenge"]


def auth(req):
    path = req.path
    if path == "/api/auth/capabilities":
        providers = {p: {"enabled": True} for p in PROVIDERS}
        return common.reply(200, {"ok": True, "service": "grouple-auth", "appRedirect": CALLBACK, "providers": providers})
    if path == "/api/auth/start":
        q = req.query
        state, redirect = q.get("state", ""), q.get("app_redirect", "")
        if redirect != CALLBACK or not state:
            return common.reply(400, "This sign-in link is not valid.")
        params = {"state": state}
        if q.get("provider") not in PROVIDERS or not q.get("code_challenge"):
            params["error"] = "unsupported_provider"
        else:
            code = secrets.token_urlsafe(32)
            FLOWS[state] = {"challenge": q["code_challenge"], "provider": q["provider"], "code": code, "done": False}
            params["code"] = code
        return common.reply(302, b"", {"Location": CALLBACK + "?" + urllib.parse.urlencode(params)})
    if path == "/api/auth/exchange" and req.method == "POST":
        body = req.json()
        flow = FLOWS.get(body.get("state"))
        if flow is None or flow["done"] or flow["code"] != body.get("code") or not verified(flow, body.get("codeVerifier")):
            return common.error(400, "invalid_grant")
        return session(flow)
    if path == "/api/auth/resume" and req.method == "POST":
        body = req.json()
        flow = FLOWS.get(body.get("state"))
        if flow is None:  # the browser has not opened the start page yet
            return common.reply(202, {"ok": False})
        if flow["done"] or not verified(flow, body.get("codeVerifier")):
            return common.error(400, "invalid_grant")
        return session(flow)
    if path == "/api/auth/logout" and req.method == "POST":
        common.SESSIONS.pop(req.token(), None)
        return common.reply(200, {"ok": True})
    return None


def policy(req, user):
    if req.query.get("appId") != "skazka-hub":
        return common.error(400, "unknown_app")
    return common.reply(200, {"ok": True, "protocol": 1, "appId": "skazka-hub", "userId": user["id"],
                              "revision": 1, "validForSeconds": 60, "values": PLANS[user["provider"]]})


# Account sync: every accepted mutation becomes the record's next revision and the account's next
# change number; a device reads the changes after its cursor, in the kinds it asks for.
def record_view(record):
    return {k: record[k] for k in ("key", "revision", "deleted", "data")}


def write_record(uid, mutation, old):
    seq = SEQ[uid] = SEQ.get(uid, 0) + 1
    key, deleted, data = mutation["key"], bool(mutation.get("deleted")), mutation.get("data") or {}
    record = {"key": key, "revision": (old["revision"] if old else 0) + 1, "deleted": deleted, "data": data,
              "seq": seq, "changedAt": mutation.get("changedAt") or common.now_ms()}
    RECORDS.setdefault(uid, {})[key] = record
    before = old["data"] if old else {}
    fields = sorted(f for f in set(before) | set(data) if before.get(f) != data.get(f))
    if old and old["deleted"] != deleted:
        fields.append("deleted")
    operation = ("baseline" if mutation.get("initial") else "create") if old is None else "delete" if deleted else "update"
    HISTORY.setdefault(uid, []).append({
        "seq": seq, "key": key, "recordedAt": common.iso(common.now_ms()), "operation": operation,
        "before": {"data": old["data"], "deleted": old["deleted"]} if old else None,
        "after": {"data": data, "deleted": deleted}, "changedFields": fields})
    return record


def account_sync(req, user):
    uid, body = user["id"], req.json()
    kinds, mutations, cursor = body.get("recordKinds"), body.get("mutations"), body.get("cursor")
    if body.get("protocol") != 1 or not isinstance(mutations, list) or not isinstance(cursor, int) or len(mutations) > 40:
        return common.error(400, "invalid_request")
    if not isinstance(kinds, list) or not set(kinds) <= set(KINDS) or not set(KINDS[:6]) <= set(kinds):
        return common.error(400, "invalid_record_kinds")
    for m in mutations:
        kind, _, item = str(m.get("key", "")).partition(":")
        if kind not in kinds or not item or not m.get("mutationId") or not isinstance(m.get("data", {}), dict):
            return common.error(400, "invalid_mutation")
    records, acks = RECORDS.setdefault(uid, {}), []
    for m in mutations:
        old = records.get(m["key"])
        # A device's first upload of what it holds (initial) doesn't replace the account's record; an
        # edit made on an older revision replaces it only if it was made later.
        keep = old is not None and (m.get("initial") or (m.get("baseRevision") != old["revision"]
                                                          and (m.get("changedAt") or 0) < old["changedAt"]))
        record = old if keep else write_record(uid, m, old)
        acks.append({"mutationId": m["mutationId"], "record": record_view(record)})
    acked = {m["key"] for m in mutations}
    changed = sorted((r for r in records.values() if r["seq"] > cursor and r["key"] not in acked
                      and r["key"].partition(":")[0] in kinds), key=lambda r: r["seq"])
    page, more = changed[:PAGE], len(changed) > PAGE
    next_cursor = max(cursor, page[-1]["seq"] if more else SEQ.get(uid, 0))
    return common.reply(200, {"ok": True, "protocol": 1, "userId": uid, "cursor": next_cursor, "more": more,
                              "supportedKinds": KINDS, "acknowledgements": acks,
                              "records": [record_view(r) for r in page]})


def sync_history(req, user):
    try:
        limit = max(1, min(100, int(req.query.get("limit") or 40)))
        before = int(req.query.get("cursor") or 1 << 62)
    except ValueError:
        return common.error(400, "invalid_cursor")
    older = [h for h in reversed(HISTORY.get(user["id"], [])) if h["seq"] < before]
    items = [{k: v for k, v in h.items() if v is not None} for h in older[:limit]]
    return common.reply(200, {"ok": True, "protocol": 1, "items": items,
                              "nextCursor": str(items[-1]["seq"]) if len(older) > limit else ""})


# Profile and appearance records and their assets.
def asset_ok(uid, value):
    return value is None or "preset" in value or ASSETS.get(value.get("assetId"), {}).get("owner") == uid


def profile(req, user):
    uid = user["id"]
    records = PROFILES.setdefault(uid, {k: {"revision": 0, "data": {}, "mutationId": ""} for k in ("profile", "appearance")})
    view = lambda kind: {"kind": kind, "revision": records[kind]["revision"], "data": records[kind]["data"]}
    if req.method == "GET":
        return common.reply(200, {"ok": True, "userId": uid, "profile": view("profile"), "appearance": view("appearance")})
    body = req.json()
    kind, data = body.get("kind"), body.get("data")
    if kind not in records or not isinstance(data, dict) or not isinstance(body.get("baseRevision"), int) or not body.get("mutationId"):
        return common.error(400, "invalid_profile")
    values = [data.get(k) for k in IMAGE_KEYS]
    values += [part.get(k) for item in data.get("sets") or [] for part in item.values() if isinstance(part, dict)
               for k in IMAGE_KEYS]
    if not all(asset_ok(uid, v) for v in values if v is None or isinstance(v, dict)):
        return common.error(400, "invalid_asset")
    record = records[kind]
    if body["mutationId"] == record["mutationId"]:  # the same mutation sent again
        return common.reply(200, {"ok": True, "record": view(kind)})
    if body["baseRevision"] != record["revision"]:
        return common.error(409, "revision_conflict", record=view(kind))
    records[kind] = {"revision": record["revision"] + 1, "data": data, "mutationId": body["mutationId"]}
    return common.reply(200, {"ok": True, "record": view(kind)})


def store_asset(uid, data, mime, role):
    asset_id = str(uuid.uuid4())
    (common.folder("account") / asset_id).write_bytes(data)
    ASSETS[asset_id] = {"owner": uid, "assetId": asset_id, "sha256": hashlib.sha256(data).hexdigest(),
                        "bytes": len(data), "mime": mime, "role": role}
    return ASSETS[asset_id]


def asset_reply(asset):
    return common.reply(200, (common.STATE_DIR / "account" / asset["assetId"]).read_bytes(), content_type=asset["mime"])


def descriptor(asset):
    return {k: asset[k] for k in ("assetId", "sha256", "bytes", "mime")}


def assets(req, user):
    uid = user["id"]
    if req.method == "POST" and req.path == "/api/account/assets":
        mime, role = req.headers.get("X-Skazka-Asset-Type"), req.headers.get("X-Skazka-Asset-Role")
        if mime not in MIMES or role not in ("avatar", "banner", "wallpaper", "intro") or not 0 < len(req.body) <= 16 << 20:
            return common.error(400, "invalid_asset")
        return common.reply(200, {"ok": True, "asset": descriptor(store_asset(uid, req.body, mime, role))})
    asset = ASSETS.get(req.path.rsplit("/", 1)[-1])
    if req.method != "GET" or asset is None or asset["owner"] != uid:
        return common.error(404, "not_found")
    return asset_reply(asset)


# Account data: the export snapshot and its paged reads, and the deletion of the account.
def snapshot(user):
    import community
    uid = user["id"]
    hub_profile = community.USERS.get(uid)
    mine = [a for a in ASSETS.values() if a["owner"] == uid]
    datasets = {
        "account": [{"userId": uid, "provider": user["provider"], "displayName": user["displayName"],
                     "username": user["username"], "email": user["email"],
                     "policy": PLANS[user["provider"]]}],
        "profile": [dict(kind=k, revision=v["revision"], data=v["data"]) for k, v in PROFILES.get(uid, {}).items()],
        "sync_records": [record_view(r) for r in RECORDS.get(uid, {}).values()],
        "sync_history": [h for h in HISTORY.get(uid, [])],
        "community": ([hub_profile] if hub_profile else []) + community.owned_clubs(uid),
        "visual_assets": [{"asset_id": a["assetId"], "role": a["role"], "mime": a["mime"], "bytes": a["bytes"],
                           "sha256": a["sha256"]} for a in mine],
    }
    snapshot_id = str(uuid.uuid4())
    SNAPSHOTS[snapshot_id] = {"owner": uid, "exportedAt": common.iso(common.now_ms()), "datasets": datasets}
    return snapshot_id


def export_read(req, user):
    q = req.query
    snap = SNAPSHOTS.get(q.get("snapshotId"))
    if snap is None or snap["owner"] != user["id"]:
        return common.error(404, "snapshot_not_found")
    offset = int(q.get("offset") or 0)
    answer = {"ok": True, "protocol": 1}
    if q.get("dataset") == "visual_asset_data":
        asset = ASSETS.get(q.get("assetId"))
        if not asset or asset["owner"] != user["id"]:
            return common.error(404, "not_found")
        chunk = (common.STATE_DIR / "account" / asset["assetId"]).read_bytes()[offset:offset + (256 << 10)]
        end = offset + len(chunk)
        return common.reply(200, dict(answer, items=[{"asset_id": asset["assetId"], "offset": offset,
                                                      "data": base64.b64encode(chunk).decode("ascii")}],
                                      nextOffset=end if end < asset["bytes"] else None))
    items = snap["datasets"].get(q.get("dataset"))
    if items is None:
        return common.error(404, "unknown_dataset")
    if q.get("dataset") == "account":
        answer.update(datasets=list(snap["datasets"]), exportedAt=snap["exportedAt"])
    return common.reply(200, common.paged(items, q, PAGE, **answer))


def delete_account(user, body):
    import community
    uid = user["id"]
    if body.get("confirm") != "DELETE_SKAZKA_ACCOUNT":
        return common.error(400, "invalid_confirmation")
    if community.owned_clubs(uid) and body.get("closeOwnedClubs") is not True:
        return common.error(409, "owned_clubs_require_transfer_or_close")
    community.forget(uid)
    for table in (RECORDS, HISTORY, PROFILES):
        table.pop(uid, None)
    for table in (ASSETS, SNAPSHOTS):
        for key in [k for k, v in table.items() if v["owner"] == uid]:
            table.pop(key)
            (common.STATE_DIR / "account" / key).unlink(missing_ok=True)
    USERS.pop(user["provider"], None)
    for token in [t for t, u in common.SESSIONS.items() if u["id"] == uid]:
        common.SESSIONS.pop(token)
    return common.reply(200, {"ok": True, "protocol": 1, "deleted": True, "operationId": body.get("operationId")})


def account_data(req, user):
    import community
    if req.method == "GET":
        if req.query.get("kind") == "export":
            return export_read(req, user)
        return common.reply(200, {"ok": True, "protocol": 1, "ownedClubs": community.owned_clubs(user["id"])})
    body = req.json()
    if not body.get("operationId"):
        return common.error(400, "invalid_operation")
    if body.get("action") == "export":
        return common.reply(200, {"ok": True, "protocol": 1, "operationId": body["operationId"], "snapshotId": snapshot(user)})
    if body.get("action") == "delete":
        return delete_account(user, body)
    return common.error(400, "unknown_action")


def handle(req):
    path = req.path
    if path.startswith("/api/auth/"):
        return auth(req)
    if path == "/api/hub/community":
        ours = req.query.get("kind") in ("export", "account_data") if req.method == "GET" \
            else req.method == "POST" and req.json().get("domain") == "account_data"
        if not ours:
            return None
        handler = account_data
    else:
        handler = {"/api/account-access": policy, "/api/hub/account-sync": account_sync,
                   "/api/hub/sync-history": sync_history, "/api/account/profile": profile,
                   "/api/account/assets": assets}.get(path)
        if handler is None and path.startswith("/api/account/assets/"):
            handler = assets
        if handler is None:
            return None
    user = req.user()
    return handler(req, user) if user else common.unauthorized()

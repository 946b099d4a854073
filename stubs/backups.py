"""Stand-in for the hub backend's user backups: a signed-in user's devices
register, upload encrypted backups (kept as several versions), list, download and delete them. As
the server forwards each upload to Telegram, the stand-in writes the Telegram copy as the user
receives it: numbered parts and a manifest under STATE_DIR/telegram/<user id>/, which the app's
Telegram import reads back. Part files are small here, so a test-sized backup comes in several
parts. Deleting a backup removes the server file and keeps its Telegram parts. Server files are
under STATE_DIR/user-backups."""
import hashlib, json, re, uuid

import common

HOSTS = common.HUB_HOSTS
PART_BYTES = 1024
MAX_PARTS = 1000
DEVICES = {}   # user id -> {deviceId: {"name"}}
BACKUPS = {}   # user id -> [backup], newest first
ID = re.compile(r"/api/user-backups/(bkp_[A-Za-z0-9-]{20,80})")


def telegram(user, backup, body, sha):
    """Sends the backup to the user's Telegram chat as parts with a manifest."""
    chat, size = common.folder("telegram", user), max(PART_BYTES, -(-len(body) // MAX_PARTS))
    parts = []
    for index, start in enumerate(range(0, len(body), size), 1):
        chunk, name = body[start:start + size], "%s.part%03d.skb" % (backup["id"], index)
        (chat / name).write_bytes(chunk)
        parts.append({"index": index, "name": name, "size": len(chunk), "sha256": hashlib.sha256(chunk).hexdigest()})
    manifest = {"format": "skazka-hub-telegram-backup", "version": 1, "backupId": backup["id"], "mode": backup["mode"],
                "recoveryFingerprint": backup["recoveryFingerprint"], "totalBytes": len(body),
                "sha256": sha, "parts": parts}
    (chat / (backup["id"] + ".manifest.json")).write_text(json.dumps(manifest))
    return "stored"


def upload(req, user):
    headers, body = req.headers, req.body
    device = DEVICES.get(user, {}).get(headers.get("X-Backup-Device-Id"))
    if device is None:
        return common.error(403, "device_not_registered")
    sha = hashlib.sha256(body).hexdigest()
    if not body or sha != (headers.get("X-Backup-Sha256") or "").lower():
        return common.error(400, "checksum_mismatch")
    backup = {"id": "bkp_" + uuid.uuid4().hex, "recoveryFingerprint": headers.get("X-Backup-Recovery-Fingerprint") or "",
              "mode": "full" if headers.get("X-Backup-Mode") == "full" else "standard",
              "createdAt": headers.get("X-Backup-Created-At") or "", "sizeBytes": len(body),
              "deviceName": device["name"]}
    (common.folder("user-backups") / (backup["id"] + ".skb")).write_bytes(body)
    backup["telegram"] = telegram(user, backup, body, sha)
    BACKUPS.setdefault(user, []).insert(0, backup)
    return common.reply(201, {"ok": True, "backup": {"id": backup["id"], "telegram": backup["telegram"]}})


def handle(req):
    if not req.path.startswith("/api/user-backups"):
        return None
    account = req.user()
    if account is None:
        return common.unauthorized()
    user, path, method = account["id"], req.path, req.method
    if path == "/api/user-backups" and method == "GET":
        return common.reply(200, {"ok": True, "backups": [dict(b, server=True) for b in BACKUPS.get(user, [])]})
    if path == "/api/user-backups/device" and method == "POST":
        body = req.json()
        if not re.fullmatch(r"[A-Za-z0-9_-]{16,96}", str(body.get("deviceId", ""))):
            return common.error(400, "invalid_device")
        DEVICES.setdefault(user, {})[body["deviceId"]] = {"name": body.get("name", "")}
        return common.reply(200, {"ok": True})
    if path == "/api/user-backups/upload" and method == "POST":
        return upload(req, user)
    match = ID.fullmatch(path)
    backup = next((b for b in BACKUPS.get(user, []) if match and b["id"] == match.group(1)), None)
    if match is None or method not in ("GET", "DELETE"):
        return None
    if backup is None:
        return common.error(404, "backup_not_found")
    file = common.folder("user-backups") / (backup["id"] + ".skb")
    if method == "DELETE":
        file.unlink(missing_ok=True)
        BACKUPS[user].remove(backup)
        return common.reply(200, {"ok": True})
    data = file.read_bytes()
    return common.reply(200, data, {"X-Backup-Sha256": hashlib.sha256(data).hexdigest()}, "application/octet-stream")

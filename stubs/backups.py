"""Stand-in for the hub backend's user backups (../shared/servers.md 1f): a signed-in user's devices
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
DEVICES = {}   # user id -> {deviceId: {"name", "appVersion"}}
BACKUPS = {}   # user id -> [backup], newest first
ID = re.compile(r"/api/user-backups/(bkp_[A-Za-z0-9-]{20,80})")


def folder(*names):
    path = common.STATE_DIR.joinpath(*names)
    path.mkdir(parents=True, exist_ok=True)
    return path


def error(status, code):
    return common.reply(status, {"ok": False, "error": code})


def telegram(user, backup, body):
    """Sends the backup to the user's Telegram chat as parts with a manifest."""
    chat, size = folder("telegram", user), max(PART_BYTES, -(-len(body) // MAX_PARTS))
    parts = []
    for index, start in enumerate(range(0, len(body), size), 1):
        chunk, name = body[start:start + size], "%s.part%03d.skb" % (backup["id"], index)
        (chat / name).write_bytes(chunk)
        parts.append({"index": index, "name": name, "size": len(chunk), "sha256": hashlib.sha256(chunk).hexdigest()})
    manifest = {"format": "skazka-hub-telegram-backup", "version": 1, "backupId": backup["id"], "mode": backup["mode"],
                "recoveryFingerprint": backup["recoveryFingerprint"], "totalBytes": len(body),
                "sha256": hashlib.sha256(body).hexdigest(), "parts": parts}
    (chat / (backup["id"] + ".manifest.json")).write_text(json.dumps(manifest))
    return "stored"


def upload(req, user):
    headers, body = req.headers, req.body
    device = DEVICES.get(user, {}).get(headers.get("X-Backup-Device-Id"))
    if device is None:
        return error(403, "device_not_registered")
    if not body or hashlib.sha256(body).hexdigest() != (headers.get("X-Backup-Sha256") or "").lower():
        return error(400, "checksum_mismatch")
    backup = {"id": "bkp_" + uuid.uuid4().hex, "recoveryFingerprint": headers.get("X-Backup-Recovery-Fingerprint") or "",
              "mode": "full" if headers.get("X-Backup-Mode") == "full" else "standard",
              "createdAt": headers.get("X-Backup-Created-At") or "", "sizeBytes": len(body),
              "deviceName": device["name"], "sha256": hashlib.sha256(body).hexdigest()}
    (folder("user-backups") / (backup["id"] + ".skb")).write_bytes(body)
    backup["telegram"] = telegram(user, backup, body)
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
        listed = [dict(b, server=(folder("user-backups") / (b["id"] + ".skb")).is_file()) for b in BACKUPS.get(user, [])]
        return common.reply(200, {"ok": True, "backups": listed})
    if path == "/api/user-backups/device" and method == "POST":
        body = req.json()
        if not re.fullmatch(r"[A-Za-z0-9_-]{16,96}", str(body.get("deviceId", ""))):
            return error(400, "invalid_device")
        DEVICES.setdefault(user, {})[body["deviceId"]] = {"name": body.get("name", ""), "appVersion": body.get("appVersion", "")}
        return common.reply(200, {"ok": True})
    if path == "/api/user-backups/upload" and method == "POST":
        return upload(req, user)
    match = ID.fullmatch(path)
    backup = next((b for b in BACKUPS.get(user, []) if match and b["id"] == match.group(1)), None)
    if match is None or method not in ("GET", "DELETE"):
        return None
    if backup is None:
        return error(404, "backup_not_found")
    file = folder("user-backups") / (backup["id"] + ".skb")
    if method == "DELETE":
        file.unlink(missing_ok=True)
        BACKUPS[user].remove(backup)
        return common.reply(200, {"ok": True})
    if not file.is_file():
        return error(404, "backup_copy_unavailable")
    return common.reply(200, file.read_bytes(), {"X-Backup-Sha256": backup["sha256"]}, "application/octet-stream")

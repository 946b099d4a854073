"""Stand-in for the release host of the new package (github.com: GET
/example-dev/skazka-hub-releases/releases/latest/download/package-migration.json and the APKs it
names). Releases are published by putting a folder under STATE_DIR/package-migration/<tag>/ with
release.json ({"versionCode", "versionName", "minSdk"}) and the APK file (SkazkaHub-<name>.apk);
the descriptor is made from the newest release and its file (size, SHA-256). No release: 404.
(The update feeds and release history are not here: as built, the app's package reaches none.)"""
import hashlib, json

import common

REPO = "/example-dev/skazka-hub-releases/releases/"
HOSTS = {"github.com"}


def releases():
    out = []
    for folder in (common.STATE_DIR / "package-migration").glob("*/"):
        apks = sorted(folder.glob("SkazkaHub-*.apk"))
        if (folder / "release.json").is_file() and apks:
            out.append((json.loads((folder / "release.json").read_text("utf-8")), folder.name, apks[0]))
    return sorted(out, key=lambda r: r[0]["versionCode"])


def handle(req):
    if req.method != "GET" or not req.path.startswith(REPO):
        return None
    published = releases()
    if req.path == REPO + "latest/download/package-migration.json":
        if not published:
            return common.reply(404, "Not Found")
        release, tag, apk = published[-1]
        data = apk.read_bytes()
        return common.reply(200, {"schema": 1, "packageName": "com.example.skazkahub", "versionCode": release["versionCode"],
                                  "versionName": release["versionName"], "minSdk": release["minSdk"], "size": len(data),
                                  "sha256": hashlib.sha256(data).hexdigest(),
                                  "apkUrl": "https://github.com" + REPO + "download/%s/%s" % (tag, apk.name)})
    for _, tag, apk in published:
        if req.path == REPO + "download/%s/%s" % (tag, apk.name):
            return common.reply(200, apk.read_bytes(), content_type="application/vnd.android.package-archive")
    return common.reply(404, "Not Found")

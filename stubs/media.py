"""Stand-in for the image media gateway (`GET /api/media/v1/image/{sourceKey}/{chapterId}/{page}`):
it serves the images it holds, keyed by the origin image address the app names. Other modules put
their images into IMAGES (the catalog its covers); png() makes small real PNG images."""
import struct, zlib
import common

HOSTS = {"gateway.example"}
IMAGES = {}    # origin URL -> image bytes
SERVED = {}    # origin URL -> times served (the gateway's cache counter)


def png(width, height, top, bottom):
    """A width x height RGB PNG, its upper half in colour top and its lower half in bottom (r, g, b)."""
    rows = b"".join(b"\0" + bytes(top if y < height // 2 else bottom) * width for y in range(height))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def handle(req):
    parts = req.path.split("/")
    if req.method != "GET" or not req.path.startswith("/api/media/v1/image/") or len(parts) != 8:
        return None
    origin, profile = req.query.get("origin", ""), req.query.get("profile", "READER")
    if not parts[7].isdigit() or profile not in ("READER", "HQ", "HQ_ON_ZOOM", "PREVIEW"):
        return common.error(400, "bad_request")
    data = IMAGES.get(origin)
    if data is None:
        return common.reply(404, {"ok": False, "error": "origin_unavailable"}, {"X-Skazka-Media-Failure": "origin_unavailable"})
    SERVED[origin] = SERVED.get(origin, 0) + 1
    return common.reply(200, data, {"X-Skazka-Media-Action": "PASS_THROUGH", "X-Skazka-Media-Profile": profile,
                                    "X-Skazka-Media-Cache": "HIT" if SERVED[origin] > 1 else "MISS"}, "image/png")

"""Shared parts of the stand-in servers (see server.py): the request, replies, the hub's hosts and
its signed-in sessions, which the account module issues and the other hub modules read."""
import json, pathlib, time, urllib.parse

STATE_DIR = pathlib.Path(".")

# The hub backend's bases: the fixed routes without a runtime pack;
# a session's base is the route that signed it in.
HUB_HOSTS = {"route-one.example", "route-two.example"}

# token -> user {"id", "displayName", "provider", "username", "email"}; written by the account module.
SESSIONS = {}


class Request:
    def __init__(self, method, host, target, headers, body):
        parts = urllib.parse.urlsplit(target)
        self.method, self.host, self.path, self.headers, self.body = method, host, parts.path, headers, body
        self.query = {k: v[0] for k, v in urllib.parse.parse_qs(parts.query, keep_blank_values=True).items()}

    def json(self):
        return json.loads(self.body.decode("utf-8") or "{}")

    def token(self):
        value = self.headers.get("Authorization") or ""
        return value[7:] if value.startswith("Bearer ") else None

    def user(self):
        """The signed-in user of the bearer token, or None."""
        return SESSIONS.get(self.token())


def reply(status, body=b"", headers=None, content_type=None):
    """(status, headers, bytes): a dict or list is sent as JSON."""
    headers = dict(headers or {})
    if isinstance(body, (dict, list)):
        body, content_type = json.dumps(body).encode("utf-8"), content_type or "application/json; charset=utf-8"
    elif isinstance(body, str):
        body, content_type = body.encode("utf-8"), content_type or "text/plain; charset=utf-8"
    if content_type:
        headers["Content-Type"] = content_type
    return status, headers, body


def error(status, code, **extra):
    return reply(status, dict({"ok": False, "error": code}, **extra))


def unauthorized():
    return error(401, "unauthorized")


def now_ms():
    return int(time.time() * 1000)


def iso(ms):
    return time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(ms / 1000)) + ".%03dZ" % (ms % 1000)


def folder(*names):
    """The STATE_DIR subfolder of names, made if missing."""
    path = STATE_DIR.joinpath(*names)
    path.mkdir(parents=True, exist_ok=True)
    return path


def paged(items, query, size, **extra):
    """One page of items from the query's offset, with the next page's offset (None after the last)."""
    offset = int(query.get("offset") or 0)
    return dict(extra, items=items[offset:offset + size], nextOffset=offset + size if offset + size < len(items) else None)

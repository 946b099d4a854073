"""Stand-in for the trackers' own side (the OAuth pages): Shikimori
(shikimori.io) and AniList (anilist.co). Each has one reader account with its own list; its sign-in
page approves at once and redirects to the redirect_uri the hub gave, with a code and the hub's state.
The hub stand-in (catalog.py) redeems the code for that account, reads the account's list and
writes the entries the app changes to it. State is in memory."""
import secrets, urllib.parse

import common

HOSTS = {"shikimori.io", "anilist.co"}
PAGES = {"shikimori": ("shikimori.io", "/oauth/authorize"), "anilist": ("anilist.co", "/api/v2/oauth/authorize")}
ACCOUNTS = {"shikimori": "moon_reader", "anilist": "moon_reader"}   # provider -> the reader's nickname there
# provider -> {entry id -> entry}: the reader's list on the tracker, one manga on it to start with.
ENTRIES = {p: {"%s:manga:7301" % p: {"id": "%s:manga:7301" % p, "title": "Лунный сад", "kind": "manga", "status": "current",
                                      "progress": 12, "volumes": 2, "score": 80,
                                      "url": "https://%s/manga/7301" % PAGES[p][0]}} for p in PAGES}
CODES = {}  # code -> provider


def redeem(code):
    """The hub's code exchange: the provider and the reader's nickname for an unused code, else None."""
    provider = CODES.pop(code, None)
    return (provider, ACCOUNTS[provider]) if provider else None


def entries(provider):
    return [dict(e) for e in ENTRIES[provider].values()]


def write(provider, entry):
    """Keeps the entry on the tracker's list: its status, progress, volumes and score."""
    kept = ENTRIES[provider].setdefault(entry["id"], {"id": entry["id"], "title": entry.get("title", ""),
                                                      "kind": entry.get("kind", "manga"), "url": entry.get("url", "")})
    kept.update({k: entry[k] for k in ("status", "progress", "volumes", "score") if k in entry})


def handle(req):
    provider = next((p for p, page in PAGES.items() if page == (req.host, req.path)), None)
    if req.method != "GET" or provider is None:
        return None
    q = req.query
    if q.get("response_type") != "code" or not q.get("client_id") or not q.get("redirect_uri", "").startswith("https://"):
        return common.reply(400, "This sign-in link is not valid.")
    code = secrets.token_urlsafe(24)
    CODES[code] = provider
    target = q["redirect_uri"] + ("&" if "?" in q["redirect_uri"] else "?") + urllib.parse.urlencode({"code": code, "state": q.get("state", "")})
    return common.reply(302, b"", {"Location": target})

"""Stand-in for the hub backend's account part (../shared/servers.md 1a-1c): the sign-in service
(capabilities, the browser's start page, PKCE code exchange, resume, me, logout), the account-access
policy, profile and appearance records with their assets, video import, account sync with its change
history, and account data export and delete. One account per sign-in provider (telegram, google), so
the same provider signs in to the same account from any app instance. State is in memory, asset and
video bytes under STATE_DIR/account."""
import base64, hashlib, json, secrets, time, urllib.parse, uuid

import common

HOSTS = common.HUB_HOSTS
CALLBACK = "skazkahub://auth/callback"
PROVIDERS = {"telegram": "Telegram reader", "google": "Google reader"}

USERS = {}    # provider -> user
FLOWS = {}    # state -> {"challenge", "provider", "code", "done"}
CODES = {}    # code -> state


def now_ms():
    return int(time.time() * 1000)


def b64url(data):
    return base64.urlsafe_b64encode(data).decode("ascii").rstrip("=")


def user_for(provider):
    if provider not in USERS:
        USERS[provider] = {"id": "user-" + provider, "displayName": PROVIDERS[provider], "provider": provider,
                           "username": provider + "_reader", "email": provider + "@reader.example"}
    return USERS[provider]


def session(flow):
    """Issues a session for a finished flow whose code was not used yet."""
    flow["done"] = True
    CODES.pop(flow["code"], None)
    token, expires = secrets.token_urlsafe(32), now_ms() + 30 * 86400 * 1000
    user = user_for(flow["provider"])
    common.SESSIONS[token] = user
    return common.reply(200, {"ok": True, "token": token, "expiresAt": expires, "user": user})


def verified(flow, verifier):
    return isinstance(verifier, str) and b64url(hashlib.sha256(verifier.encode("ascii")).digest()) == flow["challenge"]


def auth(req):
    path = req.path
    if path == "/api/auth/capabilities":
        providers = {p: {"enabled": p in PROVIDERS, "planned": p not in PROVIDERS} for p in ("telegram", "google", "passkey", "email")}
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
            CODES[code] = state
            params["code"] = code
        return common.reply(302, b"", {"Location": CALLBACK + "?" + urllib.parse.urlencode(params)})
    if path == "/api/auth/exchange" and req.method == "POST":
        body = req.json()
        state = CODES.get(body.get("code"))
        flow = FLOWS.get(state)
        if flow is None or state != body.get("state") or not verified(flow, body.get("codeVerifier")):
            return common.reply(400, {"ok": False, "error": "invalid_grant"})
        return session(flow)
    if path == "/api/auth/resume" and req.method == "POST":
        body = req.json()
        flow = FLOWS.get(body.get("state"))
        if flow is None:  # the browser has not opened the start page yet
            return common.reply(202, {"ok": False, "pending": True})
        if flow["done"] or not verified(flow, body.get("codeVerifier")):
            return common.reply(400, {"ok": False, "error": "invalid_grant"})
        return session(flow)
    if path == "/api/auth/me":
        user = req.user()
        return common.reply(200, {"ok": True, "user": user}) if user else common.unauthorized()
    if path == "/api/auth/logout" and req.method == "POST":
        common.SESSIONS.pop(req.token(), None)
        return common.reply(200, {"ok": True})
    return None


def handle(req):
    if req.path.startswith("/api/auth/"):
        return auth(req)
    return None

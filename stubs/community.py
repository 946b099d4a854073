"""Stand-in for the hub backend's community part: GET/POST /api/hub/community
for profiles, people, follows and blocks, posts and threads, clubs, direct messages, collections and rules,
contributions with review and appeals, reports and moderation, notifications, leaderboards, the Sparks
wallet and exchange, devices, the download quota (reserve, release, usage), daily participation and
reading activity. Users are the signed-in accounts of common.SESSIONS; profile images are the account
part's synced avatar and banner; collections are published from (and copied into) the personal lists
that the catalog part keeps. Every read answers from what earlier writes stored. Grants (policyGrant,
reserve grant) are signed with the maker's key, which this stand-in doesn't have: it serves their payload
unsigned, and the app refuses them on its own path. kind=export and account_data and domain
account_data belong to the account part, which is asked first."""
import base64, json, sys, time, uuid

import common

HOSTS = common.HUB_HOSTS
PATH = "/api/hub/community"
PAGE = 20
DAY_MS = 86_400_000
BASE_LIMITS = {"dailyChapters": 100, "offlineWorks": 100, "devices": 2, "rules": 3, "conditions": 1, "appearance": 2}
PRODUCTS = {"offline_30": {"benefit": "offline", "days": 30, "price": 60, "adds": {"offlineWorks": 100}},
            "devices_30": {"benefit": "devices", "days": 30, "price": 40, "adds": {"devices": 2}},
            "rules_30": {"benefit": "rules", "days": 30, "price": 30, "adds": {"rules": 7}},
            "hub_30": {"benefit": "hub", "days": 30, "price": 120, "adds": {"dailyChapters": 200}}}
REVIEW = {"link": "catalog.links.review", "metadata": "catalog.metadata.review",
          "localization": "localization.review", "bug": "contributions.review", "idea": "contributions.review"}
PUBLIC_KINDS = {"profile", "people", "clubs", "club", "posts", "thread", "leaderboard", "collections", "collection"}

USERS, PERMISSIONS, FOLLOWS, BLOCKS, RESTRICTED = {}, {}, set(), set(), {}
POSTS, CLUBS, DIALOGS, NOTIFICATIONS, REPORTS = {}, {}, {}, [], {}
COLLECTIONS, RULES, CONTRIBUTIONS, LEDGER, BENEFITS = {}, {}, {}, [], []
DEVICES, RESERVES, USAGE, PARTICIPATION, ACTIVITY, OPERATIONS = {}, {}, {}, {}, {}, {}
COUNTER = [0]


class Refused(Exception):
    def __init__(self, status, error):
        super().__init__(error)
        self.status, self.error = status, error


def day(ms):
    return time.strftime("%Y-%m-%d", time.gmtime(ms / 1000))


def next_id():
    COUNTER[0] += 1
    return COUNTER[0]


def check(condition, status, error):
    if not condition:
        raise Refused(status, error)


def account(user):
    """The hub profile of a signed-in user; the first account to reach the hub is its moderator."""
    uid = user["id"]
    if uid not in USERS:
        USERS[uid] = {"userId": uid, "displayName": user.get("displayName") or user.get("username") or uid,
                      "bio": "", "frame": "none", "public": True, "ratingsPublic": True, "readReceipts": True,
                      "messagePolicy": "anyone", "pinnedAchievements": [], "revision": 1,
                      "visibility": {"statistics": "public", "history": "private", "favorites": "private",
                                     "contribution": "public"}}
        PERMISSIONS[uid] = [] if PERMISSIONS else sorted(set(REVIEW.values())) + ["community.moderate"]
    return USERS[uid]


def name(uid):
    return USERS.get(uid, {}).get("displayName", "")


def blocked(a, b):
    return (a, b) in BLOCKS or (b, a) in BLOCKS


def mutual(a, b):
    return (a, b) in FOLLOWS and (b, a) in FOLLOWS


def notify(uid, category, kind, object_id, **data):
    NOTIFICATIONS.append({"id": next_id(), "user": uid, "category": category, "object_id": str(object_id),
                          "read": False, "created_at": common.iso(common.now_ms()), "data": dict(data, kind=kind)})


def credit(uid, amount, rule, basis=None):
    LEDGER.append({"user": uid, "amount": amount, "rule": rule, "reason": "", "basis": basis,
                   "created_at": common.iso(common.now_ms())})


def balance(uid):
    return sum(e["amount"] for e in LEDGER if e["user"] == uid)


def limits(uid):
    result = dict(BASE_LIMITS)
    for b in BENEFITS:
        if b["user"] == uid and b["startsAt"] <= common.now_ms() < b["endsAt"]:
            for key, add in PRODUCTS[b["product"]]["adds"].items():
                result[key] += add
    return result


def expiries(uid):
    ends = {key: None for key in BASE_LIMITS}
    for b in BENEFITS:
        if b["user"] == uid and b["endsAt"] > common.now_ms():
            for key in PRODUCTS[b["product"]]["adds"]:
                ends[key] = max(ends[key] or 0, b["endsAt"])
    return ends


def devices_of(uid):
    return DEVICES.setdefault(uid, {"revision": 1, "items": {}})


def owned_clubs(uid):
    return [{"id": c["id"], "name": c["name"]} for c in CLUBS.values() if c.get("owner_id") == uid]


def forget(uid):
    """Drops a deleted account's hub profile and the clubs it owns (the account part deletes accounts)."""
    for club in owned_clubs(uid):
        CLUBS.pop(club["id"], None)
    USERS.pop(uid, None)


def unsigned(payload):
    """A grant envelope with no signature: the maker's key signs grants, and this stand-in has none."""
    data = base64.urlsafe_b64encode(json.dumps(payload).encode()).decode().rstrip("=")
    return {"keyId": "runtime-v1", "algorithm": "Ed25519", "payload": data}


# ---------------------------------------------------------------- reads

def personal_list(uid, list_id):
    """The personal list a collection is published from, kept by the catalog part (/api/hub/personal-lists):
    {id, name, provider, revision, entries{id: {id, title, kind, url, workUrl, ...}}}, or None."""
    catalog = sys.modules.get("catalog")
    return getattr(catalog, "LISTS", {}).get(uid, {}).get(list_id)


def quota(uid):
    """Today's download quota: chapters used, reserves held (unused and not expired) and what is free."""
    t, limit = common.now_ms(), limits(uid)["dailyChapters"]
    today = day(t)
    reserves = [r for r in RESERVES.values() if r["user"] == uid and r["day"] == today and not r["released"]]
    used = len({e["chapter"] for e in USAGE.values() if e["user"] == uid and e["day"] == today})
    held = sum(1 for r in reserves if not r["used"] and r["expiresAt"] > t)
    return {"limit": limit, "used": used, "reserved": held, "free": max(0, limit - used - held),
            "resetAt": (t // DAY_MS + 1) * DAY_MS,
            "reserves": [{"device_id": r["deviceId"], "capacity": 1, "used": 1 if r["used"] else 0,
                          "expires_at": common.iso(r["expiresAt"])} for r in reserves]}


def read_state(uid):
    t, lim = common.now_ms(), limits(uid)
    devices = devices_of(uid)
    today = day(t)
    claimed = PARTICIPATION.get((uid, today), {"catalog": False, "extended": False})
    return {"permissions": PERMISSIONS.get(uid, []), "balance": balance(uid), "serverTime": t,
            "devices": {"limit": lim["devices"], "selectionRevision": devices["revision"],
                        "items": list(devices["items"].values())},
            "policy": {"limits": lim},
            "products": {k: {x: p[x] for x in ("benefit", "days", "price")} for k, p in PRODUCTS.items()},
            "dailyParticipation": {"serverDay": today, "claimed": dict(claimed)},
            "quota": quota(uid),
            "policyGrant": unsigned({"schema": 1, "purpose": "skazka-hub-policy", "userId": uid, "enabled": True,
                                     "issuedAt": t, "limits": lim, "expiresAt": expiries(uid)})}


def profile_images(uid):
    """The avatar and banner of the user's synced profile (the account part keeps profiles and
    their assets): asset id -> the account part's asset record."""
    account_part = sys.modules.get("account")
    if account_part is None:
        return {}
    data = account_part.PROFILES.get(uid, {}).get("profile", {}).get("data", {})
    images = {}
    for key in ("avatar", "banner"):
        asset = account_part.ASSETS.get((data.get(key) or {}).get("assetId"))
        if asset and asset["owner"] == uid:
            images[asset["assetId"]] = dict(asset, key=key)
    return images


def visible_to(profile, viewer, section):
    mode = profile["visibility"].get(section, "private")
    uid = profile["userId"]
    return viewer == uid or mode == "public" or (mode == "mutual" and viewer and mutual(uid, viewer))


def read_profile(viewer, q):
    p = USERS.get(q.get("userId"))
    # A blocked member's profile stays open to the one who blocked them, so they can unblock.
    check(p is not None and (p["userId"], viewer) not in BLOCKS, 404, "not_found")
    uid = p["userId"]
    if not p["public"] and viewer != uid:
        return {"profile": {"userId": uid, "displayName": p["displayName"], "public": False}}
    out = dict(p)
    for asset in profile_images(uid).values():
        out[asset["key"]] = {k: asset[k] for k in ("assetId", "sha256", "bytes", "mime")}
    stats = statistics(uid)
    out["achievements"] = [{"achievement": "chapters100", "progress": stats["chapters"],
                            "unlocked_at": common.iso(common.now_ms()) if stats["chapters"] >= 100 else None},
                           {"achievement": "readingWeek", "progress": stats["days"],
                            "unlocked_at": common.iso(common.now_ms()) if stats["days"] >= 7 else None}]
    if visible_to(p, viewer, "statistics"):
        out["statistics"] = stats
    if visible_to(p, viewer, "contribution"):
        counts = {}
        for c in CONTRIBUTIONS.values():
            if c["user"] == uid and c["state"] == "accepted":
                entry = counts.setdefault(c["type"], {"type": c["type"], "count": 0, "score": 0})
                entry["count"] += 1
                entry["score"] += c["reward"]
        out["contribution"] = list(counts.values())
    return {"profile": out}


def statistics(uid):
    done = [a for a in ACTIVITY.values() if a["user"] == uid and a["verified"]]
    return {"chapters": sum(1 for a in done if a["completed"]), "days": len({a["day"] for a in done})}


def post_view(p):
    return {"id": p["id"], "user_id": p["user"], "display_name": name(p["user"]), "created_at": common.iso(p["at"]),
            "body": "" if p["deleted"] else p["body"], "deleted": p["deleted"], "spoiler": p["spoiler"],
            "parent_id": p["parent"], "thanks": len(p["thanks"]), "revision": p["revision"],
            "replies": sum(1 for r in POSTS.values() if r["parent"] == p["id"]),
            "work_id": p["work"], "club_id": p["club"]}


def club_open_to(club, viewer):
    return club["mode"] == "open" or club["members"].get(viewer) in ("owner", "moderator", "member")


def read_posts(viewer, q, kind):
    if kind == "feed":
        rows = [p for p in POSTS.values() if p["user"] == viewer or (viewer, p["user"]) in FOLLOWS]
    else:
        work, club = q.get("workId", ""), q.get("clubId", "")
        if club:
            check(club in CLUBS and club_open_to(CLUBS[club], viewer), 404, "not_found")
        rows = [p for p in POSTS.values() if p["parent"] is None and p["work"] == (work or None)
                and p["club"] == (club or None)]
    rows = [p for p in rows if not (viewer and blocked(viewer, p["user"])) and not p["hidden"]]
    sort = q.get("sort", "new")
    latest = lambda p: max([p["at"]] + [r["at"] for r in POSTS.values() if r["parent"] == p["id"]])
    rows.sort(key=lambda p: (len(p["thanks"]) if sort == "useful" else latest(p) if sort == "active" else p["at"]),
              reverse=True)
    return common.paged([post_view(p) for p in rows], q, PAGE)


def read_thread(viewer, q):
    root = POSTS.get(q.get("id"))
    check(root is not None and not root["hidden"], 404, "not_found")
    if root["club"]:
        check(club_open_to(CLUBS[root["club"]], viewer), 404, "not_found")
    replies = sorted((p for p in POSTS.values() if p["parent"] == root["id"] and not p["hidden"]
                      and not (viewer and blocked(viewer, p["user"]))), key=lambda p: p["at"])
    return common.paged([post_view(p) for p in replies], q, PAGE, post=post_view(root))


def club_view(club, viewer):
    return {k: club[k] for k in ("id", "name", "description", "rules", "owner_id", "revision")} | {
        "transfer_to": club["transfer_to"], "role": club["members"].get(viewer, "")}


def read_leaderboard(viewer, q):
    since = {"week": common.now_ms() - 7 * DAY_MS, "month": common.now_ms() - 30 * DAY_MS}.get(q.get("period"), 0)
    rows = []
    for uid, p in USERS.items():
        if not p["ratingsPublic"]:
            continue
        if q.get("mode") == "activity":
            done = [a for a in ACTIVITY.values() if a["user"] == uid and a["verified"] and a["at"] >= since]
            row = {"days": len({a["day"] for a in done}), "chapters": sum(1 for a in done if a["completed"])}
            key = (row["days"], row["chapters"])
        else:
            score = sum(c["reward"] for c in CONTRIBUTIONS.values()
                        if c["user"] == uid and c["state"] == "accepted" and c["decidedAt"] >= since)
            row, key = {"score": score}, (score,)
        if any(key):
            rows.append((key, dict(row, user_id=uid, display_name=p["displayName"])))
    rows.sort(key=lambda r: r[0], reverse=True)
    return common.paged([dict(r, rank=i + 1) for i, (_, r) in enumerate(rows)], q, PAGE)


def collection_view(c, viewer):
    return {"id": c["id"], "ownerId": c["ownerId"], "title": c["title"], "description": c["description"],
            "kind": c["kind"], "public": c["public"], "revision": c["revision"], "editors": c["editors"],
            "editable": viewer == c["ownerId"] or viewer in c["editors"], "updatedAt": common.iso(c["updatedAt"])}


def read_collection(viewer, q):
    c = COLLECTIONS.get((q.get("ownerId"), q.get("id")))
    check(c is not None and (c["public"] or viewer == c["ownerId"] or viewer in c["editors"]), 404, "not_found")
    entries = sorted(c["entries"].values(), key=lambda e: (e.get("position", 0), e.get("title", "")))
    return common.paged(entries, q, PAGE, collection=collection_view(c, viewer), cursorRevision=str(c["revision"]))


def contribution_view(c):
    view = {k: c[k] for k in ("id", "type", "state", "revision", "data")}
    view.update(created_at=common.iso(c["at"]), canAppeal=c["state"] in ("rejected", "duplicate") and not c["appealed"],
                decision=c["decision"], rewardActive=c["state"] == "accepted", reward=c["reward"])
    if c["state"] == "accepted":
        view.update(creditedAt=common.iso(c["decidedAt"]), earnedAt=common.iso(c["decidedAt"]))
    return view


def read(req):
    q, kind = req.query, req.query.get("kind", "")
    user = req.user()
    if user is None and kind not in PUBLIC_KINDS | {"profile_asset"}:
        return common.unauthorized()
    viewer = account(user)["userId"] if user else None
    if viewer and q.get("deviceId"):
        devices = devices_of(viewer)["items"]
        if q["deviceId"] not in devices:
            devices[q["deviceId"]] = {"device_id": q["deviceId"],
                                      "active": sum(d["active"] for d in devices.values()) < limits(viewer)["devices"]}
        devices[q["deviceId"]]["last_used"] = common.iso(common.now_ms())
    if kind == "profile_asset":
        p, asset = USERS.get(q.get("userId")), profile_images(q.get("userId")).get(q.get("assetId"))
        check(p is not None and asset is not None and (p["public"] or viewer == p["userId"]), 404, "not_found")
        return sys.modules["account"].asset_reply(asset)
    if kind == "state":
        out = read_state(viewer)
    elif kind == "profile":
        out = read_profile(viewer, q)
    elif kind == "people":
        text = q.get("query", "").lower()
        out = common.paged([{"user_id": p["userId"], "display_name": p["displayName"], "bio": p["bio"]}
                     for p in USERS.values() if p["public"] and text in p["displayName"].lower()
                     and not (viewer and blocked(viewer, p["userId"]))], q, PAGE)
    elif kind in ("feed", "posts"):
        out = read_posts(viewer, q, kind)
    elif kind == "thread":
        out = read_thread(viewer, q)
    elif kind == "clubs":
        out = common.paged([{"id": c["id"], "name": c["name"], "description": c["description"]}
                     for c in CLUBS.values() if not c["closed"]], q, PAGE)
    elif kind in ("club", "club_members"):
        club = CLUBS.get(q.get("id"))
        check(club is not None and not club["closed"], 404, "not_found")
        if kind == "club":
            out = {"club": club_view(club, viewer)}
        else:
            check(club["members"].get(viewer) in ("owner", "moderator"), 403, "forbidden")
            out = common.paged([{"user_id": u, "display_name": name(u), "role": r}
                                for u, r in club["members"].items()], q, PAGE)
    elif kind == "dialogs":
        rows = [d for d in DIALOGS.values() if viewer in d["users"]
                and any(m["at"] > d["hidden"].get(viewer, 0) for m in d["messages"])]
        rows.sort(key=lambda d: d["messages"][-1]["at"], reverse=True)
        out = common.paged([{"id": d["id"], "target_id": other(d, viewer), "display_name": name(other(d, viewer))}
                     for d in rows], q, PAGE)
    elif kind == "messages":
        d = DIALOGS.get(q.get("id"))
        check(d is not None and viewer in d["users"], 404, "not_found")
        rows = [m for m in reversed(d["messages"]) if m["at"] > d["hidden"].get(viewer, 0)]
        for m in rows:
            if m["sender"] != viewer and m["delivered"] is None:
                m["delivered"] = common.now_ms()
        out = common.paged([message_view(d, m) for m in rows], q, PAGE)
    elif kind == "notifications":
        out = common.paged([{k: n[k] for k in ("id", "category", "object_id", "read", "created_at", "data")}
                     for n in reversed(NOTIFICATIONS) if n["user"] == viewer], q, PAGE)
    elif kind == "leaderboard":
        out = read_leaderboard(viewer, q)
    elif kind == "rules":
        out = common.paged([{k: r[k] for k in ("id", "name", "enabled", "kind", "revision")}
                     | ({"last_success": r["last_success"]} if r["last_success"] else {})
                     for r in RULES.get(viewer, {}).values()], q, PAGE)
    elif kind == "rule_results":
        rule = RULES.get(viewer, {}).get(q.get("id"))
        check(rule is not None, 404, "not_found")
        text = rule["conditions"].get("query", "").lower()
        works = {e["workUrl"] or e["url"]: e for c in COLLECTIONS.values() if c["public"]
                 for e in c["entries"].values() if text in e.get("title", "").lower()}
        if rule["enabled"]:
            rule["last_success"] = common.iso(common.now_ms())
        out = common.paged([{"item": {"title": e.get("title", ""), "sourceId": e.get("kind", ""), "url": u}}
                     for u, e in works.items()], q, PAGE)
    elif kind == "review_queue":
        check(REVIEW.get(q.get("type")) in PERMISSIONS.get(viewer, []), 403, "forbidden")
        out = common.paged([{"id": c["id"], "state": c["state"], "revision": c["revision"], "data": c["data"]}
                     for c in CONTRIBUTIONS.values() if c["type"] == q.get("type")
                     and c["state"] in ("submitted", "information", "appealed")], q, PAGE)
    elif kind == "moderation_queue":
        check("community.moderate" in PERMISSIONS.get(viewer, []), 403, "forbidden")
        out = common.paged([{k: r[k] for k in ("id", "category", "explanation", "revision", "evidence")}
                     for r in REPORTS.values() if r["state"] == "open"], q, PAGE)
    elif kind == "collections":
        out = common.paged([{"title": c["title"], "display_name": name(c["ownerId"]), "entries": len(c["entries"]),
                      "owner_id": c["ownerId"], "list_id": c["id"]} for c in COLLECTIONS.values() if c["public"]], q, PAGE)
    elif kind == "collection_preview":
        lst, c = personal_list(viewer, q.get("id")), COLLECTIONS.get((viewer, q.get("id")))
        check(lst is not None, 404, "not_found")
        out = {"preview": {"title": lst["name"], "entries": len(lst["entries"]), "listRevision": lst["revision"],
                           "publicationRevision": c["revision"] if c else 0}}
    elif kind == "collection":
        out = read_collection(viewer, q)
    elif kind == "contributions":
        out = common.paged([contribution_view(c) for c in reversed(list(CONTRIBUTIONS.values())) if c["user"] == viewer],
                           q, PAGE)
    elif kind == "contribution":
        c = CONTRIBUTIONS.get(q.get("id"))
        check(c is not None and c["user"] == viewer, 404, "not_found")
        offset = int(q.get("historyOffset") or 0)
        out = {"contribution": contribution_view(c), "history": c["history"][offset:offset + PAGE],
               "nextHistoryOffset": offset + PAGE if offset + PAGE < len(c["history"]) else None}
    elif kind == "ledger":
        out = common.paged([{k: e[k] for k in ("amount", "rule", "reason", "created_at")}
                     | ({"basis": e["basis"]} if e["basis"] else {})
                     for e in reversed(LEDGER) if e["user"] == viewer], q, PAGE)
    elif kind == "exchange_preview":
        out = exchange_preview(viewer, q.get("product"))
    elif kind == "operation":
        done = OPERATIONS.get((viewer, q.get("id")))
        out = {"operation": {"ok": True, "protocol": 1, "operationId": q["id"]}} if done else {}
    elif kind == "activity_status":
        a = ACTIVITY.get((viewer, q.get("sessionId")))
        out = {"state": "missing"} if a is None else {"state": "verified" if a["verified"] else "pending",
                                                        "activity": activity_view(a), "operationId": a["operationId"]}
    else:
        return None
    return common.reply(200, dict(out, ok=True, protocol=1))


def other(dialog, uid):
    return dialog["users"][1] if dialog["users"][0] == uid else dialog["users"][0]


def message_view(d, m):
    quote = next((x for x in d["messages"] if x["id"] == m["quote"]), None)
    reader = other(d, m["sender"])
    return {"id": m["id"], "body": "" if m["deleted"] else m["body"], "deleted": m["deleted"], "spoiler": m["spoiler"],
            "sender_id": m["sender"], "created_at": common.iso(m["at"]),
            "delivered_at": common.iso(m["delivered"]) if m["delivered"] else None,
            "read_at": common.iso(m["read"]) if m["read"] and USERS.get(reader, {}).get("readReceipts") else None,
            "quote": {"body": "" if quote["deleted"] else quote["body"], "spoiler": quote["spoiler"],
                      "deleted": quote["deleted"]} if quote else None}


def exchange_preview(uid, product):
    p = PRODUCTS.get(product)
    check(p is not None, 404, "not_found")
    current = limits(uid)
    result = {k: v + p["adds"].get(k, 0) for k, v in current.items()}
    mine = [b for b in BENEFITS if b["user"] == uid and b["endsAt"] > common.now_ms()]
    return {"benefit": p["benefit"], "days": p["days"], "price": p["price"], "priceVersion": 1,
            "planRevision": str(len(mine)), "currentLimits": current, "resultLimits": result,
            "calendar": [{"benefit": PRODUCTS[b["product"]]["benefit"], "startsAt": b["startsAt"],
                          "endsAt": b["endsAt"], "paused": False} for b in mine],
            "activationAtConfirmation": not any(b["product"] == product for b in mine)}


def activity_view(a):
    return {k: a[k] for k in ("sessionId", "verified", "activeMs", "firstPage", "lastPage", "completed")}


# ---------------------------------------------------------------- writes

def write(uid, b):
    domain, action = b.get("domain"), b.get("action", "")
    if domain in ("post", "message", "reaction", "club", "collection") and RESTRICTED.get(uid, 0) > common.now_ms():
        raise Refused(403, "community_restricted")
    handler = WRITES.get(domain)
    check(handler is not None, 400, "unknown_domain")
    return handler(uid, action, b) or {}


def w_profile(uid, action, b):
    p = USERS[uid]
    check(b.get("expectedRevision") == p["revision"], 409, "revision_conflict")
    check(b.get("messagePolicy") in ("anyone", "mutual", "nobody") and len(b.get("pinnedAchievements", [])) <= 3,
          400, "invalid_profile")
    check(str(b.get("displayName", "")).strip() != "", 400, "invalid_profile")
    for key in ("displayName", "bio", "public", "ratingsPublic", "readReceipts", "messagePolicy", "pinnedAchievements"):
        p[key] = b.get(key, p[key])
    p["visibility"].update({k: v for k, v in b.get("visibility", {}).items()
                            if k in p["visibility"] and v in ("private", "mutual", "public")})
    p["revision"] += 1


def w_contact(uid, action, b):
    target = b.get("targetId")
    check(target in USERS and target != uid, 404, "not_found")
    pair = (uid, target)
    if action == "follow":
        check(not (b.get("enabled") and blocked(uid, target)), 403, "blocked")
        (FOLLOWS.add if b.get("enabled") else FOLLOWS.discard)(pair)
    elif action == "block":
        if b.get("enabled"):
            BLOCKS.add(pair)
            FOLLOWS.difference_update({pair, (target, uid)})
        else:
            BLOCKS.discard(pair)
    else:
        raise Refused(400, "unknown_action")


def w_post(uid, action, b):
    text = str(b.get("body", ""))
    if action == "create":
        check(text.strip() != "" and len(text) <= 10000, 400, "empty_post" if not text.strip() else "too_long")
        parent = POSTS.get(b.get("parentId")) if b.get("parentId") else None
        check(parent is not None or not b.get("parentId"), 404, "not_found")
        work = parent["work"] if parent else b.get("workId") or None
        club = parent["club"] if parent else b.get("clubId") or None
        if club:
            check(club in CLUBS and not CLUBS[club]["closed"], 404, "not_found")
            check(CLUBS[club]["members"].get(uid) in ("owner", "moderator", "member"), 403, "club_members_only")
        if parent:
            check(not blocked(uid, parent["user"]), 403, "blocked")
        post = {"id": "p" + str(next_id()), "user": uid, "at": common.now_ms(), "body": text,
                "spoiler": bool(b.get("spoiler")),
                "deleted": False, "hidden": False, "parent": parent["id"] if parent else None, "work": work,
                "club": club, "revision": 1, "thanks": set()}
        POSTS[post["id"]] = post
        if parent and parent["user"] != uid:
            notify(parent["user"], "community", "post_reply", parent["id"])
        return
    post = POSTS.get(b.get("postId"))
    check(post is not None and post["user"] == uid, 404, "not_found")
    check(b.get("expectedRevision") == post["revision"], 409, "revision_conflict")
    if action == "edit":
        check(text.strip() != "", 400, "empty_post")
        post.update(body=text, spoiler=bool(b.get("spoiler")))
    elif action == "delete":
        post.update(body="", spoiler=False, deleted=True)
    else:
        raise Refused(400, "unknown_action")
    post["revision"] += 1


def w_reaction(uid, action, b):
    target = POSTS.get(b.get("objectId")) if b.get("objectType") == "post" else next(
        (m for d in DIALOGS.values() if uid in d["users"] for m in d["messages"] if m["id"] == b.get("objectId")), None)
    check(target is not None, 404, "not_found")
    target.setdefault("thanks", set())
    (target["thanks"].add if b.get("reaction") == "thanks" else target["thanks"].discard)(uid)


def w_report(uid, action, b):
    kind, oid = b.get("objectType"), b.get("objectId")
    owner, evidence = None, {}
    if kind == "post" and oid in POSTS:
        owner = POSTS[oid]["user"]
    elif kind == "message":
        for d in DIALOGS.values():
            for m in d["messages"]:
                if m["id"] == oid and uid in d["users"]:
                    owner, evidence = m["sender"], {"messages": [{"body": m["body"]}]}
    elif kind == "club" and oid in CLUBS:
        owner = CLUBS[oid]["owner_id"]
    elif kind == "profile" and oid in USERS:
        owner = oid
    elif kind == "collection" and (b.get("ownerId"), oid) in COLLECTIONS:
        owner = b.get("ownerId")
    check(owner is not None, 404, "not_found")
    check(b.get("category") in ("spam", "abuse", "contact", "spoiler", "metadata", "other"), 400, "invalid_category")
    rid = "r" + str(next_id())
    REPORTS[rid] = {"id": rid, "category": b["category"], "explanation": str(b.get("explanation", "")),
                    "revision": 1, "evidence": evidence, "state": "open", "owner": owner,
                    "objectType": kind, "objectId": oid}


def w_moderation(uid, action, b):
    check("community.moderate" in PERMISSIONS.get(uid, []), 403, "forbidden")
    r = REPORTS.get(b.get("reportId"))
    check(r is not None, 404, "not_found")
    check(b.get("expectedRevision") == r["revision"], 409, "revision_conflict")
    check(action in ("dismiss", "information", "hide", "spoiler", "warning", "restrict"), 400, "unknown_action")
    check(r["owner"] != uid, 403, "own_report")
    target = POSTS.get(r["objectId"]) if r["objectType"] == "post" else None
    if action == "hide" and target:
        target["hidden"] = True
    if action == "spoiler" and target:
        target["spoiler"] = True
    if action == "restrict":
        RESTRICTED[r["owner"]] = common.now_ms() + int(b.get("days", 1)) * DAY_MS
    r["state"] = "open" if action == "information" else "closed"
    r["revision"] += 1
    if action not in ("dismiss", "information"):
        notify(r["owner"], "service", "moderation", r["id"], reason=str(b.get("reason", "")))


def w_club(uid, action, b):
    if action == "create":
        check(str(b.get("name", "")).strip() != "", 400, "invalid_club")
        check(b.get("mode") in ("open", "request", "invite"), 400, "invalid_club")
        cid = "c" + str(next_id())
        CLUBS[cid] = {"id": cid, "name": b["name"].strip(), "description": b.get("description", ""),
                      "rules": b.get("rules", ""), "mode": b["mode"], "owner_id": uid, "transfer_to": None,
                      "revision": 1, "members": {uid: "owner"}, "closed": False}
        return
    club = CLUBS.get(b.get("clubId"))
    check(club is not None and not club["closed"], 404, "not_found")
    members, role = club["members"], club["members"].get(uid)
    if action == "join":
        if role in ("owner", "moderator", "member"):
            return
        check(club["mode"] != "invite" or role == "invited", 403, "invitation_required")
        members[uid] = "member" if club["mode"] == "open" or role == "invited" else "pending"
        return
    if action == "leave":
        check(role != "owner", 409, "last_owner_protected")
        members.pop(uid, None)
        return
    check(b.get("expectedRevision") == club["revision"], 409, "revision_conflict")
    target = b.get("targetId")
    if action == "transfer_accept":
        check(club["transfer_to"] == uid, 403, "forbidden")
        members[club["owner_id"]] = "moderator"
        members[uid], club["owner_id"], club["transfer_to"] = "owner", uid, None
    elif action == "close":
        check(role == "owner", 403, "forbidden")
        club["closed"] = True
    elif action == "invite":
        check(role in ("owner", "moderator") and target in USERS, 403, "forbidden")
        check(not blocked(uid, target), 403, "blocked")
        if members.get(target) in (None, "pending"):
            members[target] = "member" if members.get(target) == "pending" else "invited"
    elif action == "approve":
        check(role in ("owner", "moderator") and members.get(target) == "pending", 403, "forbidden")
        members[target] = "member"
    elif action == "remove":
        check(role in ("owner", "moderator") and target in members and members[target] != "owner", 403, "forbidden")
        check(role == "owner" or members[target] != "moderator", 403, "forbidden")
        members.pop(target)
    elif action in ("set_moderator", "transfer_offer"):
        check(role == "owner" and members.get(target) in ("member", "moderator"), 403, "forbidden")
        if action == "set_moderator":
            members[target] = "moderator" if b.get("enabled") else "member"
        else:
            club["transfer_to"] = target
            notify(target, "community", "club_transfer", club["id"])
    else:
        raise Refused(400, "unknown_action")
    club["revision"] += 1


def w_message(uid, action, b):
    target = b.get("targetId")
    check(target in USERS and target != uid, 404, "not_found")
    check(not blocked(uid, target), 403, "blocked")
    policy = USERS[target]["messagePolicy"]
    check(policy == "anyone" or (policy == "mutual" and mutual(uid, target)), 403, "message_denied")
    text = str(b.get("body", ""))
    check(text.strip() != "" and len(text) <= 10000, 400, "empty_message")
    users = sorted([uid, target])
    d = next((x for x in DIALOGS.values() if x["users"] == users), None)
    if d is None:
        d = {"id": "d" + str(next_id()), "users": users, "messages": [], "hidden": {}, "muted": set()}
        DIALOGS[d["id"]] = d
    quote = b.get("quoteId")
    check(not quote or any(m["id"] == quote for m in d["messages"]), 404, "not_found")
    d["messages"].append({"id": "m" + str(next_id()), "sender": uid, "body": text, "spoiler": bool(b.get("spoiler")),
                          "deleted": False, "at": common.now_ms(), "delivered": None, "read": None, "quote": quote or None,
                          "thanks": set()})
    if target not in d["muted"]:
        notify(target, "messages", "message", d["id"], senderId=uid)


def w_dialog(uid, action, b):
    d = DIALOGS.get(b.get("dialogId"))
    check(d is not None and uid in d["users"], 404, "not_found")
    if action == "mute":
        (d["muted"].add if b.get("enabled") else d["muted"].discard)(uid)
    elif action == "hide":
        d["hidden"][uid] = common.now_ms()
    elif action == "delete_message":
        m = next((x for x in d["messages"] if x["id"] == b.get("messageId")), None)
        check(m is not None and m["sender"] == uid, 404, "not_found")
        check(common.now_ms() - m["at"] <= DAY_MS, 403, "delete_window_closed")
        m.update(deleted=True, body="")
    elif action == "receipt":
        for m in d["messages"]:
            if m["sender"] != uid and m["at"] <= int(b.get("through", 0)) and m["read"] is None:
                m["read"] = common.now_ms()
                m["delivered"] = m["delivered"] or m["read"]
    else:
        raise Refused(400, "unknown_action")


def w_notification(uid, action, b):
    n = next((x for x in NOTIFICATIONS if x["id"] == b.get("notificationId") and x["user"] == uid), None)
    check(n is not None, 404, "not_found")
    n["read"] = True


def w_rule(uid, action, b):
    rules = RULES.setdefault(uid, {})
    if action == "create":
        check(str(b.get("name", "")).strip() != "" and b.get("kind") in ("collection", "notification"), 400, "invalid_rule")
        active = sum(1 for r in rules.values() if r["enabled"] and r["kind"] == b["kind"])
        limit = limits(uid)["rules" if b["kind"] == "collection" else "conditions"]
        check(active < limit, 409, "rule_limit")
        rid = "rule" + str(next_id())
        rules[rid] = {"id": rid, "name": b["name"].strip(), "kind": b["kind"], "conditions": b.get("conditions", {}),
                      "enabled": True, "revision": 1, "last_success": None}
        return
    rule = rules.get(b.get("ruleId"))
    check(rule is not None, 404, "not_found")
    check(b.get("expectedRevision") == rule["revision"], 409, "revision_conflict")
    check(action in ("pause", "enable"), 400, "unknown_action")
    rule["enabled"] = action == "enable"
    rule["revision"] += 1


def w_collection(uid, action, b):
    key = (uid, b.get("id")) if action == "publish" else (b.get("ownerId"), b.get("id"))
    c = COLLECTIONS.get(key)
    if action == "publish":
        lst = personal_list(uid, b.get("id"))
        check(lst is not None, 404, "not_found")
        c = c or {"id": b["id"], "ownerId": uid, "revision": 0, "editors": [], "entries": {}}
        check(b.get("expectedRevision") == c["revision"] and b.get("expectedListRevision") == lst["revision"],
              409, "revision_conflict")
        c.update(public=True, kind=b.get("kind", "collection"), description=b.get("description", ""), title=lst["name"],
                 entries={e["id"]: {"id": e["id"], "title": e.get("title", ""), "comment": "",
                 "workUrl": e.get("workUrl", ""), "url": e.get("url", ""), "kind": e.get("kind") or "manga",
                 "position": i + 1} for i, e in enumerate(lst["entries"].values())})
        COLLECTIONS[key] = c
    else:
        check(c is not None and (c["public"] or uid == c["ownerId"] or uid in c["editors"]), 404, "not_found")
        check(b.get("expectedRevision") == c["revision"], 409, "revision_conflict")
        mine, editor = uid == c["ownerId"], uid == c["ownerId"] or uid in c["editors"]
        if action == "copy":  # into the member's personal lists, which the catalog part keeps
            check("catalog" in sys.modules, 404, "not_found")
            lists = sys.modules["catalog"].LISTS.setdefault(uid, {})
            check(b.get("newId") and b["newId"] not in lists, 409, "operation_conflict")
            lists[b["newId"]] = {"id": b["newId"], "name": b.get("name") or c["title"], "provider": "", "revision": 1,
                                 "entries": {k: {x: v[x] for x in ("id", "title", "kind", "url", "workUrl")}
                                             for k, v in c["entries"].items()}}
            return
        check(editor and (mine or action in ("metadata", "put", "remove")), 403, "forbidden")
        if action == "privacy":
            c["public"] = bool(b.get("public"))
        elif action == "metadata":
            check(str(b.get("title", "")).strip() != "", 400, "invalid_collection")
            c.update(title=b["title"], description=b.get("description", ""), kind=b.get("kind", c["kind"]))
        elif action == "put":
            entry = b.get("entry") or {}
            check(entry.get("id") and str(entry.get("title", "")).strip(), 400, "invalid_entry")
            c["entries"][entry["id"]] = {k: entry.get(k, "") for k in ("id", "title", "comment", "workUrl", "url", "kind")} \
                | {"position": int(entry.get("position") or 1)}
        elif action == "remove":
            check(c["entries"].pop(b.get("entryId"), None) is not None, 404, "not_found")
        elif action == "editors":
            check(all(e in USERS for e in b.get("editors", [])), 404, "not_found")
            c["editors"] = [e for e in dict.fromkeys(b.get("editors", [])) if e != uid]
        else:
            raise Refused(400, "unknown_action")
    c["revision"] += 1
    c["updatedAt"] = common.now_ms()


def w_contribution(uid, action, b):
    if action == "submit":
        check(b.get("type") in REVIEW and str((b.get("data") or {}).get("explanation", "")).strip(), 400,
              "invalid_contribution")
        cid = "k" + str(next_id())
        CONTRIBUTIONS[cid] = {"id": cid, "user": uid, "type": b["type"], "data": b["data"], "state": "submitted",
                              "revision": 1, "at": common.now_ms(), "decision": None, "reward": None, "decidedAt": 0,
                              "appealed": False,
                              "history": [{"state": "submitted", "created_at": common.iso(common.now_ms()), "reason": ""}]}
        return
    c = CONTRIBUTIONS.get(b.get("contributionId"))
    check(c is not None and c["user"] == uid, 404, "not_found")
    check(action == "appeal", 400, "unknown_action")
    check(b.get("expectedRevision") == c["revision"], 409, "revision_conflict")
    check(c["state"] in ("rejected", "duplicate") and not c["appealed"], 409, "appeal_unavailable")
    c.update(state="appealed", appealed=True)
    decide(c, "appealed", str(b.get("reason", "")))


def decide(c, state, reason):
    c["state"], c["revision"] = state, c["revision"] + 1
    c["history"].append({"state": state, "created_at": common.iso(common.now_ms()), "reason": reason})


def w_review(uid, action, b):
    c = CONTRIBUTIONS.get(b.get("contributionId"))
    check(c is not None, 404, "not_found")
    check(REVIEW[c["type"]] in PERMISSIONS.get(uid, []), 403, "forbidden")
    check(c["user"] != uid, 403, "own_contribution")
    check(b.get("expectedRevision") == c["revision"], 409, "revision_conflict")
    check(c["state"] in ("submitted", "information", "appealed"), 409, "revision_conflict")
    state = {"accept": "accepted", "reject": "rejected", "duplicate": "duplicate", "information": "information"}.get(action)
    check(state is not None, 400, "unknown_action")
    reward = int(b.get("reward") or 0) if state == "accepted" else None
    c.update(decision={"reason": str(b.get("reason", "")), "reward": reward}, reward=reward, decidedAt=common.now_ms())
    decide(c, state, str(b.get("reason", "")))
    if reward:
        credit(c["user"], reward, "contribution:" + c["type"])
    notify(c["user"], "contributions", "contribution_decision", c["id"], state=state, reason=str(b.get("reason", "")))


def w_exchange(uid, action, b):
    p = PRODUCTS.get(b.get("product"))
    check(p is not None, 404, "not_found")
    preview = exchange_preview(uid, b["product"])
    check(b.get("price") == p["price"] and b.get("priceVersion") == 1 and b.get("planRevision") == preview["planRevision"],
          409, "revision_conflict")
    check(balance(uid) >= p["price"], 409, "insufficient_points")
    start = max([common.now_ms()] + [x["endsAt"] for x in BENEFITS if x["user"] == uid and x["product"] == b["product"]])
    BENEFITS.append({"user": uid, "product": b["product"], "startsAt": start, "endsAt": start + p["days"] * DAY_MS})
    credit(uid, -p["price"], "exchange:" + p["benefit"])


def w_devices(uid, action, b):
    devices = devices_of(uid)
    check(b.get("expectedRevision") == devices["revision"], 409, "revision_conflict")
    ids = list(dict.fromkeys(b.get("ids", [])))
    check(all(i in devices["items"] for i in ids), 404, "not_found")
    check(len(ids) <= limits(uid)["devices"], 409, "device_limit")
    for i, d in devices["items"].items():
        d["active"] = i in ids
    devices["revision"] += 1


def w_reserve(uid, action, b):
    devices = DEVICES.get(uid, {"items": {}})["items"]
    check(devices.get(b.get("deviceId"), {}).get("active"), 403, "device_inactive")
    check(quota(uid)["free"] >= 1, 409, "quota_exhausted")
    rid, t = str(uuid.uuid4()), common.now_ms()
    RESERVES[rid] = {"id": rid, "user": uid, "deviceId": b["deviceId"], "day": day(t), "expiresAt": t + 3_600_000,
                     "used": False, "released": False}
    return {"grant": unsigned({"schema": 1, "purpose": "skazka-hub-quota", "userId": uid, "deviceId": b["deviceId"],
                               "capacity": 1, "id": rid, "day": day(t), "expiresAt": t + 3_600_000})}


def w_release(uid, action, b):
    r = RESERVES.get(b.get("reserveId"))
    check(r is not None and r["user"] == uid, 404, "not_found")
    if not r["used"]:
        r["released"] = True


def w_usage(uid, action, b):
    USAGE.setdefault(b.get("eventId"), {"user": uid, "chapter": b.get("chapter"), "day": b.get("day"),
                                        "deviceId": b.get("deviceId"), "deferred": bool(b.get("deferred"))})
    r = RESERVES.get(b.get("reserveId") or "")
    if r and r["user"] == uid:
        r["used"] = True


def w_participation(uid, action, b):
    today, answers = day(common.now_ms()), []
    for item in b.get("days", [])[:31]:
        d = item.get("day", "")
        claimed = PARTICIPATION.setdefault((uid, d), {"catalog": False, "extended": False})
        if d <= today:
            for scope, amount in (("catalog", 3), ("extended", 2)):
                if item.get(scope + "Enabled") and not claimed[scope]:
                    claimed[scope] = True
                    credit(uid, amount, "daily:" + scope, basis={"day": d})
        answers.append({"rewardDay": d, "claimed": dict(claimed)})
    return {"participation": {"serverDay": today, "days": answers}}


def w_activity(uid, action, b):
    sid = str(b.get("sessionId", ""))
    check(sid != "", 400, "invalid_activity")
    ev = b.get("evidence") or {}
    verified = ev.get("origin") == "live" and int(b.get("activeMs") or 0) > 0 \
        and int(b.get("lastPage") or 0) > int(b.get("firstPage") or 0)
    a = ACTIVITY.setdefault((uid, sid), {"user": uid, "sessionId": sid, "at": common.now_ms(), "day": day(common.now_ms()),
                                         "operationId": b.get("operationId")})
    a.update(verified=verified, activeMs=int(b.get("activeMs") or 0), firstPage=b.get("firstPage"),
             lastPage=b.get("lastPage"), completed=bool(b.get("completed")))
    return {"activity": activity_view(a)}


WRITES = {"profile": w_profile, "contact": w_contact, "post": w_post, "reaction": w_reaction, "report": w_report,
          "moderation": w_moderation, "club": w_club, "message": w_message, "dialog": w_dialog,
          "notification": w_notification, "rule": w_rule, "collection": w_collection, "contribution": w_contribution,
          "review": w_review, "exchange": w_exchange, "devices": w_devices, "reserve": w_reserve,
          "release_reserve": w_release, "usage": w_usage, "participation": w_participation, "activity": w_activity}


def handle(req):
    if req.path != PATH:
        return None
    try:
        if req.method == "GET":
            return read(req)
        if req.method != "POST":
            return None
        b = req.json()
        user = req.user()
        if user is None:
            return common.unauthorized()
        uid = account(user)["userId"]
        op = str(b.get("operationId", ""))
        done = OPERATIONS.get((uid, op))
        if done is not None:
            check(done[0] == b, 409, "operation_conflict")
            return common.reply(200, done[1])
        out = dict(write(uid, b), ok=True, protocol=1, operationId=op)
        OPERATIONS[(uid, op)] = (b, out)
        return common.reply(200, out)
    except Refused as refused:
        return common.error(refused.status, refused.error)

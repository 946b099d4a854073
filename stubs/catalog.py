"""Stand-in for the hub's shared catalog and discovery: the catalog index (browse, single
and batch lookups, search and its feedback, card quality, pair confirmation), chapter hints,
recommendations, personal lists and trackers, and catalog contributions (observations). Its index
starts with a few works of its own and grows from what the app contributes and confirms; their
covers are images held by the media gateway (media.py). A tracker is linked through its own sign-in
page (trackers.py), whose account's list the hub imports and writes to."""
import difflib, hashlib, json, re, secrets, urllib.parse, uuid
import common, media
import trackers as tracker_sites

HOSTS = common.HUB_HOSTS
FIELDS = ("TITLE", "DESCRIPTION", "COVER_URL", "TYPE", "AUTHOR", "GENRE", "PUBLICATION_STATUS", "RELEASE_DATE")
PROVIDERS = {"zazaza": "readmanga", "mangalib": "mangalib", "remanga": "remanga"}
WORKS = []          # [{workId, added, rating, editions: [{workId, sourceId, url, claims{FIELD: [values]}, observationId, observedAt}]}]
RECEIPTS = {}       # search receipt -> the result URLs it answered
PICKS = {}          # result URL -> times a search user picked it (search feedback), ranks ties higher
LISTS = {}          # user id -> {list id -> {id, name, provider, revision, entries{id: entry}}}
SEEDS = {}          # user id -> set of work ids the user contributed to or confirmed
MUTATIONS = {}      # (user id, mutationId) -> the reply already given
TRACKERS = {}       # user id -> {provider -> the linked tracker as the app reads it: displayName, linked, state, writeAllowed, ...}
PENDING = {}        # tracker sign-in state -> (user id, provider, write access asked)
TRACKER_NAMES = {"shikimori": "Shikimori", "anilist": "AniList"}


def uid(*parts):
    return str(uuid.uuid5(uuid.NAMESPACE_URL, "|".join(parts)))


def edition(url, source, claims):
    return {"workId": uid("edition", url), "sourceId": source, "url": url, "claims": claims,
            "observationId": uid("observation", url, "seed"), "observedAt": common.now_ms()}


def seed():
    """The stand-in's own index: three works, one of them with a second edition and one on another source."""
    works = [("lunnyi_sad", "Лунный сад", "Девушка-садовник ухаживает за садом, который цветёт только при луне, и узнаёт тайну своей семьи.",
              ["fantasy", "drama"], "manga", "ongoing", "2019", "Ая Мори", 8.7, 41, (40, 60, 120), (200, 200, 90)),
             ("severnyi_veter", "Северный ветер", "Юный капитан ведёт корабль через ледяное море навстречу пиратам и штормам.",
              ["adventure", "action"], "manhwa", "completed", "2015", "Ким Хан", 7.9, 18, (20, 90, 110), (230, 230, 240)),
             ("stekljannyi_gorod", "Стеклянный город", "Детектив раскрывает убийство в городе, где все стены прозрачны.",
              ["detective", "drama"], "manga", "ongoing", "2021", "Рин Сато", 8.1, 27, (90, 90, 100), (180, 40, 40))]
    for index, (slug, title, about, genres, kind, status, year, author, average, votes, top, bottom) in enumerate(works):
        cover = "https://a.zazaza.me/uploads/covers/%s.png" % slug
        media.IMAGES[cover] = media.png(60, 90, top, bottom)
        claims = {"TITLE": [title], "DESCRIPTION": [about], "COVER_URL": [cover], "TYPE": [kind], "AUTHOR": [author],
                  "GENRE": genres, "PUBLICATION_STATUS": [status], "RELEASE_DATE": [year]}
        url = "https://a.zazaza.me/" + slug
        editions = [edition(url, "zazaza", claims)]
        if index == 0:
            colour = url + "_v_cvete"
            editions.append(edition(colour, "zazaza", dict(claims, TITLE=[title + " (в цвете)"])))
            other = "https://mangalib.me/ru/manga/7301--" + slug.replace("_", "-")
            editions.append(edition(other, "mangalib", {"TITLE": [title], "DESCRIPTION": ["История о саде, что цветёт при луне."],
                                                         "GENRE": genres + ["romance"], "TYPE": [kind]}))
        WORKS.append({"workId": uid("work", slug), "added": index, "rating": {"average": average, "votes": votes}, "editions": editions})


seed()


def value(work, field):
    """The first value any edition of the work gives for field."""
    for item in work["editions"]:
        if item["claims"].get(field):
            return item["claims"][field][0]
    return ""


def values(work, field):
    return sorted({v for item in work["editions"] for v in item["claims"].get(field, [])})


def find(url):
    for work in WORKS:
        for item in work["editions"]:
            if item["url"] == url:
                return work, item
    return None, None


def item_json(work):
    """A browse row: the work with its first edition's address, cover and the editions per source."""
    cover, first = value(work, "COVER_URL"), work["editions"][0]
    return {"workId": work["workId"], "title": value(work, "TITLE"), "url": first["url"], "cover": cover, "catalogCover": cover,
            "description": value(work, "DESCRIPTION"), "kind": value(work, "TYPE"), "publicationStatus": value(work, "PUBLICATION_STATUS"),
            "rating": work["rating"], "editions": [{"sourceId": e["sourceId"], "url": e["url"], "title": e["claims"].get("TITLE", [""])[0],
                                                    "readable": True} for e in work["editions"]]}


def catalog_json(work, item):
    return {"ok": True, "protocol": 1, "found": True, "url": item["url"], "workId": item["workId"], "canonicalWorkId": work["workId"],
            "workIds": [work["workId"]] + [e["workId"] for e in work["editions"]],
            "bindings": [{"url": e["url"], "sourceId": e["sourceId"], "workId": e["workId"], "title": e["claims"].get("TITLE", [""])[0]}
                         for e in work["editions"]]}


def single(url):
    work, item = find(url)
    return catalog_json(work, item) if work else {"ok": True, "protocol": 1, "found": False}


def browse(body):
    query = body.get("query", "").strip().casefold()
    rows = []
    for work in WORKS:
        text = " ".join(values(work, "TITLE") + values(work, "AUTHOR")).casefold()
        genres, year = set(values(work, "GENRE")), value(work, "RELEASE_DATE")
        if query and query not in text:
            continue
        if body.get("types") and value(work, "TYPE") not in body["types"]:
            continue
        if body.get("statuses") and value(work, "PUBLICATION_STATUS") not in body["statuses"]:
            continue
        if body.get("sources") and not {PROVIDERS.get(e["sourceId"]) for e in work["editions"]} & set(body["sources"]):
            continue
        wanted = set(body.get("genres") or [])
        if wanted and not (wanted <= genres if body.get("genreMode", "all") == "all" else wanted & genres):
            continue
        if genres & set(body.get("excludedGenres") or []):
            continue
        if year and (body.get("yearFrom") and int(year) < body["yearFrom"] or body.get("yearTo") and int(year) > body["yearTo"]):
            continue
        if not year and (body.get("yearFrom") or body.get("yearTo")) and not body.get("includeUnknownYear"):
            continue
        rows.append(work)
    keys = {"title": lambda w: value(w, "TITLE").casefold(), "year": lambda w: value(w, "RELEASE_DATE") or "0",
            "rating": lambda w: w["rating"]["average"], "added": lambda w: w["added"]}
    sort = body.get("sort", "added")
    rows.sort(key=keys.get(sort, keys["added"]), reverse=sort != "title")
    start, limit = int(body.get("cursor") or 0), max(1, min(int(body.get("limit") or 40), 40))
    page = rows[start:start + limit]
    return {"items": [item_json(w) for w in page], "nextCursor": str(start + limit) if start + limit < len(rows) else ""}


def words(text):
    return {w[:5] for w in re.findall(r"\w+", text.casefold()) if len(w) > 2}


def search(body, sources):
    """Titles that hold the query give a lexical answer; otherwise editions rank by the words of
    the query that their description and genres share (a no-match query finds nothing)."""
    query = body.get("query", "")
    found, lexical = [], False
    for work in WORKS:
        for item in work["editions"]:
            if item["sourceId"] not in sources:
                continue
            title = item["claims"].get("TITLE", [value(work, "TITLE")])[0]
            if query.strip() and query.strip().casefold() in title.casefold():
                found.append((2.0, work, item)); lexical = True
            else:
                shared = words(query) & words(" ".join(values(work, "DESCRIPTION") + values(work, "GENRE") + [title]))
                if shared:
                    found.append((len(shared) / max(1, len(words(query))), work, item))
    if lexical:
        found = [row for row in found if row[0] == 2.0]
    found.sort(key=lambda row: (-row[0], -PICKS.get(row[2]["url"], 0)))
    items = [result_json(work, item) for _, work, item in found[:min(int(body.get("limit") or 30), 50)]]
    receipt = str(uuid.uuid4())
    RECEIPTS[receipt] = [i["url"] for i in items]
    return {"ok": True, "protocol": 1, "query": query, "catalogOnly": True, "mode": "lexical" if lexical else "semantic",
            "filters": [], "receipt": receipt, "items": items, "checkedAt": common.now_ms()}


def result_json(work, item):
    title = item["claims"].get("TITLE", [value(work, "TITLE")])[0]
    return {"url": item["url"], "sourceId": item["sourceId"], "title": title, "description": value(work, "DESCRIPTION")[:600],
            "contentKind": "TEXT" if value(work, "TYPE") == "novel" else "IMAGE", "cover": value(work, "COVER_URL"),
            "kind": value(work, "TYPE"), "sourceExternalId": item["url"].rstrip("/").rsplit("/", 1)[-1]}


def claim(work, item, field):
    return {"field": field, "workId": item["workId"], "bindingId": uid("binding", item["url"]), "claimId": uid("claim", item["url"], field),
            "observationId": item["observationId"], "sourceId": item["sourceId"], "providerId": PROVIDERS[item["sourceId"]],
            "sourceUrl": item["url"], "language": "ru", "observedAt": item["observedAt"], "locked": False, "values": item["claims"][field]}


def quality(url):
    """Compares the claims of the work's editions: selected descriptions, differing values, genres
    only some sources list, and the fields each edition lacks."""
    work, item = find(url)
    if not work:
        return {"ok": True, "protocol": 1, "found": False}
    editions = [e for e in work["editions"] if e["sourceId"] in PROVIDERS]
    descriptions = [claim(work, e, "DESCRIPTION") for e in editions if e["claims"].get("DESCRIPTION")]
    conflicts, suggestions = [], []
    for field in FIELDS:
        listed = [e for e in editions if e["claims"].get(field)]
        if field != "GENRE" and len({tuple(e["claims"][field]) for e in listed}) > 1:
            conflicts.append({"field": field, "code": "description_mismatch" if field == "DESCRIPTION" else "value_mismatch",
                              "requiresReview": True, "evidence": [claim(work, e, field) for e in listed]})
    for genre in values(work, "GENRE"):
        listing = [e for e in editions if genre in e["claims"].get("GENRE", [])]
        if len(listing) < len(editions):
            suggestions.append({"field": "GENRE", "kind": "source", "value": genre, "requiresReview": True,
                                "evidence": [claim(work, e, "GENRE") for e in listing]})
    report = {"protocol": 1, "recipe": "card-quality-1",
              "ai": {"state": "disabled", "localOnly": True, "paidApi": False, "automaticAcceptance": False, "scoreIsProbability": False},
              "descriptions": descriptions, "conflicts": conflicts, "suggestions": suggestions,
              "completeness": [{"field": f, "present": any(e["claims"].get(f) for e in editions)} for f in FIELDS],
              "missingBySource": [{"workId": e["workId"], "fields": [f for f in FIELDS if not e["claims"].get(f)]} for e in editions]}
    report["fingerprint"] = hashlib.sha256(json.dumps(report, sort_keys=True).encode()).hexdigest()
    found = catalog_json(work, item)
    return {"ok": True, "protocol": 1, "found": True, "workId": found["workId"], "canonicalWorkId": found["canonicalWorkId"],
            "workIds": found["workIds"], "quality": report}


def hints(body):
    """Ranks the sent page of target chapters against the source chapter: the same number first, by title likeness;
    titles alone where a chapter has no number. found: the index holds both works' editions (their chapters seen)."""
    source, offset, total = body.get("sourceChapter") or {}, int(body.get("offset") or 0), int(body.get("total") or 0)
    targets = body.get("targetChapters") or []
    scored = []
    for target in targets:
        ratio = difflib.SequenceMatcher(None, source.get("title", "").casefold(), target.get("title", "").casefold()).ratio()
        numbered = source.get("number") and target.get("number")
        score = (0.6 + 0.4 * ratio if source["number"] == target["number"] else 0) if numbered else ratio
        if score >= 0.6:
            scored.append({"left": [body.get("chapterUrl")], "right": [target["url"]], "score": round(min(score, 1.0), 3),
                           "requiresReview": True, "reason": "title"})
    scored.sort(key=lambda s: -s["score"])
    checked, found = min(total, offset + len(targets)), bool(find(body.get("leftUrl"))[0] and find(body.get("rightUrl"))[0])
    pair = [body.get("leftUrl"), body.get("rightUrl"), body.get("targetVariant"), total]
    return {"ok": True, "protocol": 1, "localOnly": True, "paidApi": False, "automaticAcceptance": False, "scoreIsProbability": False,
            "model": "qwen3-embedding:0.6b", "fingerprint": hashlib.sha256(json.dumps(pair).encode()).hexdigest(),
            "aiState": "ready" if found else "disabled", "found": found, "offset": offset, "total": total, "checked": checked,
            "nextOffset": checked if offset < checked < total else None, "suggestions": scored[:8]}


def observe(user, wire):
    """Applies one contributed observation to the index: the metadata claims of an edition (its chapter lists
    only mark it observed), a new work when the edition is not known yet."""
    url, source = wire.get("sourceUrl", ""), wire.get("sourceId", "")
    if source not in PROVIDERS or not url:
        return
    work, item = find(url)
    if not work:
        item = edition(url, source, {})
        work = {"workId": uid("work", url), "added": len(WORKS), "rating": {"average": 0.0, "votes": 0}, "editions": [item]}
        WORKS.append(work)
    if wire.get("kind") == "work_metadata":
        for c in wire.get("claims", []):
            if c.get("field") and c.get("values"):
                item["claims"][c["field"]] = [str(v) for v in c["values"]]
    item["observationId"], item["observedAt"] = wire.get("observationId") or item["observationId"], common.now_ms()
    SEEDS.setdefault(user["id"], set()).add(work["workId"])


def confirm(user, body):
    for wire in body.get("observations") or []:
        observe(user, wire)
    (left, a), (right, b) = find(body.get("leftUrl")), find(body.get("rightUrl"))
    reply = {"ok": True, "protocol": 1, "requestId": body.get("requestId")}
    if not left or not right:
        return dict(reply, approved=True, state="waiting_catalog")
    if left is not right:
        left["editions"] += right["editions"]
        WORKS.remove(right)
    SEEDS.setdefault(user["id"], set()).add(left["workId"])
    return dict(reply, approved=True, state="accepted", catalogs=[catalog_json(left, a), catalog_json(left, b)])


def recommendations(user, body):
    """Works near the user's own (contributed, confirmed or in a personal list): shared genres first;
    with no such work, a cold start by rating."""
    lists = LISTS.get(user["id"], {}).values()
    entries = [e for l in lists for e in l["entries"].values()]
    seeds = set(SEEDS.get(user["id"], set()))
    negative = set()
    for entry in entries:
        work, _ = find(entry.get("workUrl") or entry.get("url") or "")
        if work:
            (negative if entry.get("status") == "dropped" else seeds).add(work["workId"])
    seeds -= negative
    seed_works = [w for w in WORKS if w["workId"] in seeds]
    sources, items = set(body.get("sources") or []), []
    for work in sorted(WORKS, key=lambda w: -w["rating"]["average"]):
        item = next((e for e in work["editions"] if e["sourceId"] in sources), None)
        if not item or work["workId"] in seeds | negative:
            continue
        shared = sorted(set(values(work, "GENRE")) & {g for w in seed_works for g in values(w, "GENRE")})[:3]
        reason = {"code": "genres", "genres": shared} if shared else {"code": "discovery"}
        items.append((bool(shared), dict(result_json(work, item), recommendationReason=reason)))
    items.sort(key=lambda row: not row[0])
    personalized = bool(seeds)
    return {"ok": True, "protocol": 1, "catalogOnly": True, "userId": user["id"], "mode": "metadata" if personalized else "cold_start",
            "personalized": personalized, "profileRevision": hashlib.sha256(json.dumps(sorted(seeds | negative)).encode()).hexdigest(),
            "profile": {"knownWorks": len(seeds | negative), "seedWorks": len(seeds), "negativeWorks": len(negative)},
            "items": [row[1] for row in items[:min(int(body.get("limit") or 30), 50)]], "checkedAt": common.now_ms()}


def personal_lists(user, query):
    lists = LISTS.get(user["id"], {})
    if not query.get("id"):
        return common.reply(200, {"protocol": 1, "items": [{"id": l["id"], "name": l["name"], "entries": len(l["entries"]),
                                                            "provider": l["provider"]} for l in lists.values()]})
    chosen = lists.get(query["id"])
    if not chosen:
        return common.error(404, "list_not_found")
    if query.get("revision") and int(query["revision"]) != chosen["revision"]:
        return common.error(409, "list_changed")
    entries = [e for e in chosen["entries"].values() if not query.get("entryId") or e["id"] == query["entryId"]]
    after = query.get("after", "")
    start = next((i + 1 for i, e in enumerate(entries) if e["id"] == after), 0)
    limit = max(1, min(int(query.get("limit") or 40), 40))
    page = entries[start:start + limit]
    return common.reply(200, {"protocol": 1, "items": page, "nextAfter": page[-1]["id"] if start + limit < len(entries) else None,
                              "list": {"id": chosen["id"], "name": chosen["name"], "provider": chosen["provider"],
                                       "revision": chosen["revision"], "writable": writable(user, chosen)}})


def writable(user, chosen):
    """A tracker's list is writable while that tracker is linked with write access."""
    return TRACKERS.get(user["id"], {}).get(chosen["provider"], {}).get("writeAllowed", False)


def mutate(user, body):
    key = (user["id"], body.get("mutationId"))
    if key in MUTATIONS:
        return common.reply(200, MUTATIONS[key])
    lists, action, list_id = LISTS.setdefault(user["id"], {}), body.get("action"), body.get("id")
    reply = {"ok": True, "mutationProtocol": 1, "mutationId": body.get("mutationId"), "id": list_id}
    if action == "create":
        if list_id in lists or not body.get("name"):
            return common.error(409, "list_exists")
        lists[list_id] = {"id": list_id, "name": body["name"], "provider": "", "revision": 1, "entries": {}}
    else:
        chosen = lists.get(list_id)
        if not chosen:
            return common.error(404, "list_not_found")
        if body.get("expectedRevision") is not None and body["expectedRevision"] != chosen["revision"]:
            return common.error(409, "revision_conflict")
        if action == "delete":
            del lists[list_id]
            reply["deleted"] = True
        elif action == "rename" and body.get("name"):
            chosen["name"] = body["name"]
        elif action in ("put", "tracker_put") and (body.get("entry") or {}).get("id"):
            entry = body["entry"]
            if action == "tracker_put":
                if not writable(user, chosen):
                    return common.error(403, "tracker_write_not_allowed")
                tracker_sites.write(chosen["provider"], entry)
            chosen["entries"][entry["id"]] = dict(chosen["entries"].get(entry["id"], {}), **entry)
        elif action == "remove" and body.get("entryId") in chosen["entries"]:
            del chosen["entries"][body["entryId"]]
        elif action == "link" and body.get("entryId") in chosen["entries"]:
            chosen["entries"][body["entryId"]]["workUrl"] = body.get("workUrl", "")
        else:
            return common.error(400, "bad_mutation")
        if action != "delete":
            chosen["revision"] += 1
            reply["revision"] = chosen["revision"]
    if action == "create":
        reply["revision"] = 1
    MUTATIONS[key] = reply
    return common.reply(200, reply)


def trackers(user, req):
    """The account's trackers. authorize (authorize_sync: with write access) hands out the tracker's
    sign-in page, which comes back to tracker_callback; import copies the tracker account's list into
    the user's personal list of that provider; sync_on/sync_off set the sync flag; disconnect unlinks
    and leaves the imported list."""
    links = TRACKERS.setdefault(user["id"], {})
    if req.method == "GET":
        return common.reply(200, {"protocol": 1, "items": [dict(
            {"provider": p, "displayName": "", "configured": True, "linked": False, "syncEnabled": False, "writeAllowed": False,
             "pendingChanges": 0, "conflicts": 0, "pages": 0}, **links.get(p, {})) for p in TRACKER_NAMES]})
    body = req.json()
    provider, action = body.get("provider"), body.get("action")
    if provider not in TRACKER_NAMES:
        return common.error(400, "unknown_provider")
    if action in ("authorize", "authorize_sync"):
        state = secrets.token_urlsafe(24)
        PENDING[state] = (user["id"], provider, action == "authorize_sync")
        host, path = tracker_sites.PAGES[provider]
        query = urllib.parse.urlencode({"client_id": "skazka-hub", "response_type": "code", "state": state,
                                        "redirect_uri": "https://%s/api/hub/trackers/callback" % req.host})
        return common.reply(200, {"ok": True, "authorizationUrl": "https://%s%s?%s" % (host, path, query)})
    link = links.get(provider)
    if link is None:
        return common.error(409, "tracker_not_linked")
    if action == "import":
        lists, list_id = LISTS.setdefault(user["id"], {}), uid("tracker-list", user["id"], provider)
        chosen = lists.setdefault(list_id, {"id": list_id, "name": TRACKER_NAMES[provider], "provider": provider, "revision": 0, "entries": {}})
        # The tracker's entries replace the list's; an entry keeps the library work the user linked it to.
        chosen["entries"] = {e["id"]: dict(e, workUrl=chosen["entries"].get(e["id"], {}).get("workUrl", ""))
                             for e in tracker_sites.entries(provider)}
        chosen["revision"] += 1
        link.update(syncState="done", pages=1)
    elif action in ("sync_on", "sync_off") and link["writeAllowed"]:
        link["syncEnabled"] = action == "sync_on"
    elif action == "disconnect":
        del links[provider]
    else:
        return common.error(409, "tracker_action_refused")
    return common.reply(200, {"ok": True})


def tracker_callback(query):
    """The tracker's sign-in page redirects the browser here: the code is redeemed with the tracker and
    the tracker linked to the account the state names; the page then sends the user back to the app."""
    pending, account = PENDING.pop(query.get("state"), None), tracker_sites.redeem(query.get("code", ""))
    if pending is None or account is None or account[0] != pending[1]:
        return common.reply(400, "Не удалось подключить трекер: ссылка входа устарела.")
    user_id, provider, write = pending
    link = TRACKERS.setdefault(user_id, {}).setdefault(provider, {"linked": True, "state": "connected", "writeAllowed": False})
    link["displayName"] = account[1]
    link["writeAllowed"] = link["writeAllowed"] or write
    name = TRACKER_NAMES[provider]
    return common.reply(200, "<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\"><title>%s</title></head><body>"
                             "<h1>%s подключён</h1><p>Вернитесь в приложение и обновите личные списки.</p></body></html>"
                        % (name, name), content_type="text/html; charset=utf-8")


def handle(req):
    path, user = req.path, req.user()
    if req.method == "POST" and path == "/api/hub/catalog/browse":
        return common.reply(200, browse(req.json()))
    if req.method == "POST" and path == "/api/hub/catalog":
        body = req.json()
        if "urls" in body:
            urls = body["urls"][:128]
            return common.reply(200, {"ok": True, "protocol": 1, "checkedUrls": urls,
                                      "catalogs": [c for c in map(single, urls) if c["found"]]})
        return common.reply(200, single(body.get("url", "")))
    if req.method == "POST" and path == "/api/hub/catalog/search":
        body = req.json()
        if not body.get("query", "").strip() or len(body["query"]) > 400:
            return common.error(400, "bad_query")
        return common.reply(200, search(body, set(body.get("sources") or [])))
    if req.method == "POST" and path == "/api/hub/catalog/search/feedback":
        body = req.json()
        if body.get("url") in RECEIPTS.get(body.get("receipt"), []):
            PICKS[body["url"]] = PICKS.get(body["url"], 0) + 1
        return common.reply(200, {"ok": True})
    if req.method == "POST" and path == "/api/hub/catalog/quality":
        return common.reply(200, quality(req.json().get("url", "")))
    if req.method == "GET" and path == "/api/hub/trackers/callback":
        return tracker_callback(req.query)
    if path not in (
            "/api/hub/chapter-hints", "/api/hub/recommendations", "/api/hub/personal-lists", "/api/hub/trackers",
            "/api/hub/catalog/confirm", "/api/hub/observations"):
        return None
    if user is None:
        return common.unauthorized()
    if req.method == "POST" and path == "/api/hub/chapter-hints":
        return common.reply(200, hints(req.json()))
    if req.method == "POST" and path == "/api/hub/recommendations":
        return common.reply(200, recommendations(user, req.json()))
    if req.method == "GET" and path == "/api/hub/personal-lists":
        return personal_lists(user, req.query)
    if req.method == "POST" and path == "/api/hub/personal-lists":
        return mutate(user, req.json())
    if path == "/api/hub/trackers":
        return trackers(user, req)
    if req.method == "POST" and path == "/api/hub/catalog/confirm":
        return common.reply(200, confirm(user, req.json()))
    if req.method == "POST" and path == "/api/hub/observations":
        sent = req.json().get("observations") or []
        for wire in sent[:8]:
            observe(user, wire)
        return common.reply(200, {"ok": True, "protocol": 1, "acknowledgements": [{"observationId": w.get("observationId")} for w in sent[:8]]})
    return None

(function () {
    // Reads the MangaLib website session from the page's local storage and returns it as a JSON
    // string for MangaLibWebsiteSessionData.capture: {state: "ready", account, token:
    // {access_token, token_type, expires_in, timestamp}}; "signed_out" while the page holds no
    // session, "invalid" when the stored value cannot be read. MangaLibWebsiteSession.probe
    // defines the __SKAZKA_MANGALIB_* constants and returns this file as one expression, so
    // nothing may stand before the opening parenthesis. The package's sessionProbe rules may name
    // the storage key, the paths to the token and the account id, and other names for the four
    // token fields (storeMap).
    var rules = __SKAZKA_MANGALIB_RULES || {};
    if (location.origin !== __SKAZKA_MANGALIB_ORIGIN) return JSON.stringify({state: 'waiting'});

    function at(value, path) {
        for (var i = 0; i < path.length && value !== null && value !== undefined; i++)
            value = value[path[i]];
        return value;
    }

    var stored = localStorage.getItem(rules.storageKey || 'auth');
    if (!stored) return JSON.stringify({state: 'signed_out'});
    var session;
    try {
        session = JSON.parse(stored);
    } catch (error) {
        return JSON.stringify({state: 'invalid'});
    }
    var token = at(session, rules.tokenPath || ['token']);
    var account = at(session, rules.accountPath || ['auth', 'id']);
    var names = rules.storeMap || {};
    if (!token || !token[names.access_token || 'access_token'] || !account)
        return JSON.stringify({state: 'signed_out'});
    return JSON.stringify({state: 'ready', request: __SKAZKA_MANGALIB_REQUEST, account: account,
        token: {
            access_token: token[names.access_token || 'access_token'],
            token_type: token[names.token_type || 'token_type'],
            expires_in: token[names.expires_in || 'expires_in'],
            timestamp: token[names.timestamp || 'timestamp']
        }});
})()

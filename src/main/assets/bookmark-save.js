(function (request) {
    // MainActivity.saveScript appends "(request)" to this file, so it must stay one function
    // expression with nothing after it. request: chapterUrl, page, count, operation, poll,
    // readOnly. The first call starts the operation through the site's own bookmark client and
    // returns at once; later calls with poll set return its state as a JSON string: waiting,
    // found {resume} or empty (read-only), verified or mismatch {savePage, actualPage,
    // actualPath} (save), or error {code, httpStatus}.
    var operations = window.__skazkaBookmarkOperations || (window.__skazkaBookmarkOperations = {});
    if (request.poll)
        return JSON.stringify(operations[request.operation] || {state: 'waiting'});
    operations[request.operation] = {state: 'waiting'};

    function finish(value) {
        operations[request.operation] = value;
    }

    function failure(error) {
        var response = error && error.response;
        finish({state: 'error',
            code: String(response && response.data && response.data.code || error && error.code
                || 'UNKNOWN'),
            httpStatus: response && response.status || 0});
    }

    // The page of a resume link is its "#page=N" fragment; no fragment means page 0.
    function page(url) {
        var match = /#page=(\d+)$/.exec(url || '');
        return match ? parseInt(match[1], 10) : 0;
    }

    try {
        var progress = document.querySelector('app-bookmark-progress[external-id][vol][num]');
        var api = window.rm_h.xuser.getAxiosInstance();
        var id = {externalId: Number(progress.getAttribute('external-id')),
            siteId: progress.getAttribute('site-id'),
            type: progress.getAttribute('type') || 'MANGA'};
        // Resolves to the account's entry for this work, or null, as BookmarkApi.find does.
        var read = function () {
            return api.post('/getAllList', {elementIds: [id], includeSettings: false})
                .then(function (response) {
                    var list = response.data && response.data.list || [];
                    for (var i = 0; i < list.length; i++) {
                        var remote = list[i].element && list[i].element.elementId;
                        if (remote && String(remote.externalId) === String(id.externalId)
                                && String(remote.siteId) === String(id.siteId)
                                && String(remote.type) === String(id.type)) return list[i];
                    }
                    return null;
                });
        };
        var resume = function (item) {
            var url = item && item.status !== 'FULL_DELETE' && item.resume && item.resume.url;
            return url ? new URL(url, location.origin + '/').href : '';
        };
        if (request.readOnly) {
            read().then(function (item) {
                var url = resume(item);
                finish(url ? {state: 'found', resume: url} : {state: 'empty'});
            }).catch(failure);
        } else {
            var savePage = request.page;
            read().then(function (item) {
                return api.post('/save', {elementId: id, status: item && item.status || 'WATCHING',
                    vol: Number(progress.getAttribute('vol')),
                    num: Number(progress.getAttribute('num')),
                    page: request.page, chapterChange: true});
            }).then(function (response) {
                var saved = resume(response.data);
                if (saved) savePage = page(saved);
                return read();
            }).then(function (item) {
                var url = resume(item);
                var path = url ? new URL(url).pathname : '';
                var expected = new URL(request.chapterUrl).pathname;
                if (path === expected && page(url) === request.page) finish({state: 'verified'});
                else finish({state: 'mismatch', savePage: savePage,
                    actualPage: url ? page(url) : -1, actualPath: path});
            }).catch(failure);
        }
    } catch (error) {
        failure(error);
    }
    return JSON.stringify(operations[request.operation]);
})

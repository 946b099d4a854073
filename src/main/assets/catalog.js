(function () {
    // Captures the work page open in the site view for LocalState.catalog and returns it as a
    // JSON string: url, workTitle, chapters [{url, title}], chapterListComplete, and description
    // and syncMeta when the page has them; {error} when the page is not a work page of the
    // origin. MainActivity.captureCatalog defines __SKAZKA_CATALOG_ORIGIN and returns this file
    // as one expression, so nothing may stand before the opening parenthesis.
    function text(value) {
        return String(value || '').replace(/\s+/g, ' ').trim();
    }

    if (location.origin !== __SKAZKA_CATALOG_ORIGIN)
        return JSON.stringify({error: 'foreign_origin'});
    // Works live at /{slug} and chapters at /{slug}/{volume}/{chapter}.
    var path = location.pathname.replace(/\/+$/, '').split('/');
    var slug = path.length === 2 ? path[1] : '';
    var heading = document.querySelector('h1');
    var title = text(heading ? heading.textContent : document.title);
    if (!slug || !title) return JSON.stringify({error: 'not_work'});
    var work = __SKAZKA_CATALOG_ORIGIN + '/' + slug;
    var chapters = [];
    var seen = {};
    var links = document.querySelectorAll('a[href]');
    for (var i = 0; i < links.length; i++) {
        var link = new URL(links[i].getAttribute('href'), location.href);
        var parts = link.pathname.replace(/\/+$/, '').split('/');
        if (link.origin !== location.origin || parts.length !== 4 || parts[1] !== slug
                || !parts[2] || !parts[3]) continue;
        var url = __SKAZKA_CATALOG_ORIGIN + link.pathname.replace(/\/+$/, '') + link.search;
        var name = text(links[i].textContent) || text(links[i].getAttribute('title'));
        if (seen[url] || !name) continue;
        seen[url] = true;
        chapters.push({url: url, title: name});
    }
    // The list read from the page may be a part only, so stored chapters are merged, not replaced.
    var result = {url: work, workTitle: title, chapters: chapters, chapterListComplete: false};
    var description = document.querySelector('meta[name="description"], meta[property="og:description"]');
    if (description && text(description.getAttribute('content')))
        result.description = text(description.getAttribute('content'));
    var trigger = document.querySelector('app-bookmark-menu-trigger[external-id]');
    var externalId = trigger ? parseInt(trigger.getAttribute('external-id'), 10) : 0;
    if (externalId > 0)
        result.syncMeta = {externalId: externalId, siteId: trigger.getAttribute('site-id'),
            type: trigger.getAttribute('type')};
    return JSON.stringify(result);
})()

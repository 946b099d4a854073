(function () {
    // Reads the chapter open in the page and returns it as a JSON string: url, title, workTitle,
    // complete, expected, pages [{index, url, width, height}] and, when the page carries one,
    // syncMeta. The callers evaluate this file as one expression, so nothing may stand before the
    // opening parenthesis. DownloadService and ChapterAutoJob define __SKAZKA_EXTRACT_CONFIG (the
    // manifest's chapterExtractionJson, the same rules ReaderSourcePages.parse applies to HTML);
    // other callers run it bare, and then the defaults below apply: the built-in manifest's image
    // rules, and the bookmark-progress element that chapter and episode pages carry.
    var config = typeof __SKAZKA_EXTRACT_CONFIG === 'object' && __SKAZKA_EXTRACT_CONFIG
        ? __SKAZKA_EXTRACT_CONFIG : {};
    var image = config.image || {tag: 'img', 'class': 'reader-page', indexAttr: 'data-index',
        widthAttr: 'width', heightAttr: 'height', urlAttrs: ['data-src']};
    var sync = config.syncMeta || {tag: 'app-bookmark-progress', requiredAttr: 'external-id',
        externalIdAttr: 'external-id', siteIdAttr: 'site-id', typeAttr: 'type', volAttr: 'vol',
        numAttr: 'num'};
    var result = {url: location.href, title: text(document.title), workTitle: workTitle(),
        complete: false, expected: 0, pages: []};

    function text(value) {
        return String(value || '').replace(/\s+/g, ' ').trim();
    }

    // The work page is the chapter's first path segment; its title is the text of a link to it.
    function workTitle() {
        var work = location.pathname.split('/')[1];
        if (!work) return '';
        var links = document.querySelectorAll('a[href]');
        for (var i = 0; i < links.length; i++) {
            var link = new URL(links[i].getAttribute('href'), location.href);
            if (link.origin === location.origin && link.pathname.replace(/\/+$/, '') === '/' + work
                    && text(links[i].textContent)) return text(links[i].textContent);
        }
        return '';
    }

    // Like Integer.parseInt: a missing attribute gives the fallback, anything but digits NaN.
    function number(value, fallback) {
        if (value === null || value === undefined) return fallback;
        return /^[-+]?\d+$/.test(value) ? parseInt(value, 10) : NaN;
    }

    function absolute(value) {
        return new URL(value, location.href).href;
    }

    // Reads one JavaScript literal (array, object, string, number, word) at position, leniently
    // like org.json's JSONTokener; returns {value, end} or throws.
    function literal(source, position) {
        function skip() {
            while (position < source.length && /\s/.test(source[position])) position++;
        }
        function value() {
            skip();
            var c = source[position];
            if (c === '[' || c === '{') {
                var close = c === '[' ? ']' : '}', list = c === '[' ? [] : {};
                position++;
                skip();
                if (source[position] === close) { position++; return list; }
                while (true) {
                    if (c === '[') list.push(value());
                    else {
                        var key = value();
                        skip();
                        if (source[position++] !== ':') throw new Error('literal');
                        list[key] = value();
                    }
                    skip();
                    var next = source[position++];
                    if (next === close) return list;
                    if (next !== ',') throw new Error('literal');
                }
            }
            if (c === '"' || c === "'") {
                var out = '';
                position++;
                while (source[position] !== c) {
                    if (position >= source.length) throw new Error('literal');
                    if (source[position] === '\\') {
                        var escaped = source[++position];
                        if (escaped === 'u') {
                            out += String.fromCharCode(parseInt(source.substr(position + 1, 4), 16));
                            position += 4;
                        } else out += {n: '\n', t: '\t', r: '\r', b: '\b', f: '\f'}[escaped] || escaped;
                    } else out += source[position];
                    position++;
                }
                position++;
                return out;
            }
            var word = /^[^,:\]}\s)]+/.exec(source.slice(position));
            if (!word) throw new Error('literal');
            position += word[0].length;
            if (word[0] === 'true') return true;
            if (word[0] === 'false') return false;
            if (word[0] === 'null') return null;
            return isNaN(Number(word[0])) ? word[0] : Number(word[0]);
        }
        var parsed = value();
        return {value: parsed, end: position};
    }

    // Position after a comma that follows at, or -1.
    function comma(at) {
        var match = /^\s*,/.exec(scripts.slice(at));
        return match ? at + match[0].length : -1;
    }

    var candidates = {};
    var found = 0;
    var valid = true;
    // First strategy: page images in the document, by the configured tag, class and attributes.
    var nodes = document.getElementsByTagName(image.tag);
    for (var i = 0; i < nodes.length; i++) {
        var node = nodes[i];
        if (!node.classList.contains(image['class'])) continue;
        var index = number(node.getAttribute(image.indexAttr), -1);
        var width = number(node.getAttribute(image.widthAttr), 0);
        var height = number(node.getAttribute(image.heightAttr), 0);
        var url = '';
        for (var a = 0; a < image.urlAttrs.length && !url; a++)
            url = node.getAttribute(image.urlAttrs[a]) || '';
        if (!url) url = node.getAttribute('src') || '';
        if (index >= 0 && width > 0 && height > 0 && url) {
            if (!candidates.hasOwnProperty(index)) found++;
            candidates[index] = {index: index, url: absolute(url), width: width, height: height};
        }
    }
    var scripts = '';
    for (var s = 0; s < document.scripts.length; s++) scripts += document.scripts[s].text + '\n';
    // Second strategy: an inline rm_h.pics array of {url, w, h}.
    if (!found) {
        var pics = /\brm_h\.pics\s*=\s*\[/.exec(scripts);
        if (pics) {
            try {
                var list = literal(scripts, pics.index + pics[0].length - 1).value;
                for (var p = 0; p < list.length; p++) {
                    candidates[p] = {index: p, url: absolute(list[p].url),
                        width: list[p].w | 0, height: list[p].h | 0};
                    found++;
                }
            } catch (error) { valid = false; }
        }
    }
    // Third strategy: the page list passed to rm_h.readerInit; its fourth argument must be false,
    // or the chapter is not published yet.
    if (!found && valid) {
        var loader = /\brm_h\.readerInit\(\s*chapterInfo\s*,\s*\[/.exec(scripts);
        if (loader) {
            try {
                var read = literal(scripts, loader.index + loader[0].length - 1);
                var items = read.value;
                if (items.length < 1 || items.length > 1000) throw new Error('count');
                for (var r = 0; r < items.length; r++) {
                    var item = items[r];
                    if (item.length < 5 || item.length > 6 || item[5]) throw new Error('variant');
                    candidates[r] = {index: r, url: absolute(String(item[0]) + String(item[2])),
                        width: item[3] | 0, height: item[4] | 0};
                    found++;
                }
                var at = comma(read.end);
                if (at >= 0) at = comma(literal(scripts, at).end);
                if (at >= 0) at = comma(literal(scripts, at).end);
                if (at >= 0 && scripts.slice(at, scripts.indexOf(')', at)).trim() !== 'false')
                    valid = false;
            } catch (error) { valid = false; }
        }
    }
    // Complete only with indexes 0..n-1, every page sized, and between 1 and 1000 pages.
    if (valid && found >= 1 && found <= 1000) {
        for (var k = 0; k < found; k++) {
            var page = candidates[k];
            if (!page || page.width < 1 || page.height < 1) { valid = false; break; }
            result.pages.push(page);
        }
        if (valid) {
            result.complete = true;
            result.expected = result.pages.length;
        } else result.pages = [];
    }
    // The first tag with the required attribute gives the site's bookmark coordinates.
    var marks = document.getElementsByTagName(sync.tag);
    for (var m = 0; m < marks.length; m++) {
        if (!marks[m].hasAttribute(sync.requiredAttr)) continue;
        var meta = {
            externalId: number(marks[m].getAttribute(sync.externalIdAttr), NaN),
            siteId: marks[m].getAttribute(sync.siteIdAttr),
            type: marks[m].getAttribute(sync.typeAttr),
            vol: parseFloat(marks[m].getAttribute(sync.volAttr)),
            num: parseFloat(marks[m].getAttribute(sync.numAttr))
        };
        if (meta.externalId > 0 && isFinite(meta.vol) && isFinite(meta.num)) result.syncMeta = meta;
        break;
    }
    return JSON.stringify(result);
})()

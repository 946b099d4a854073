"""Stand-in for the support page (help-desk.example: GET /support/), which the app opens in the browser
with the context of the problem in its query. Each visit with a context opens a request kept in state;
the page shows its number and the context the app sent, for the user to describe the problem."""
import html

import common

FIELDS = [("category", "Тема"), ("screen", "Экран"), ("operation", "Действие"), ("errorCode", "Код ошибки"),
          ("version", "Версия приложения"), ("androidVersion", "Android"), ("deviceModel", "Устройство"),
          ("sourceName", "Источник")]
REQUESTS = []  # the query of each visit with a context

HOSTS = {"help-desk.example"}


def handle(req):
    if req.method != "GET" or req.path not in ("/support", "/support/"):
        return None
    context = {k: req.query[k] for k, _ in FIELDS if req.query.get(k)}
    heading = "Поддержка"
    if context:
        REQUESTS.append(context)
        heading = "Обращение № %d" % len(REQUESTS)
    rows = "".join("<tr><th>%s</th><td>%s</td></tr>" % (label, html.escape(context[k])) for k, label in FIELDS if k in context)
    page = ("<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\"><title>%s</title></head><body><h1>%s</h1>"
            "<table>%s</table><p>Опишите, что произошло: эти сведения уже приложены к обращению.</p></body></html>"
            % (heading, heading, rows))
    return common.reply(200, page, content_type="text/html; charset=utf-8")

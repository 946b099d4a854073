#!/usr/bin/env python3
"""Stand-in for the outside servers the app calls (see README, "Stand-ins").

    python3 stubs/server.py --port P --state DIR

It is an HTTPS proxy for a JVM that runs with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=P and
-Djavax.net.ssl.trustStore=DIR/truststore.p12 (password "changeit"). It answers CONNECT host:443
for the hosts that a module of this folder serves, ends TLS there with a certificate of its own CA
(made with openssl once per DIR; the trust store holds that CA), and hands each HTTP/1.1 request to
the modules that serve its host. A host that no module serves is refused, as on a device that
can't reach it. A module is a file of this folder with HOSTS (host names) and handle(req), which
returns common.reply(...) or None when the path is not its own. State is in memory, files in DIR.
"""
import argparse, http.server, importlib, os, pathlib, socket, ssl, subprocess, sys, threading, traceback

HERE = pathlib.Path(__file__).resolve().parent
sys.path.insert(0, str(HERE))
import common  # noqa: E402

MODULES = []
LOCK = threading.Lock()


def load_modules():
    for path in sorted(HERE.glob("*.py")):
        if path.stem in ("server", "common"):
            continue
        module = importlib.import_module(path.stem)
        if hasattr(module, "HOSTS") and hasattr(module, "handle"):
            MODULES.append(module)


def hosts():
    return sorted({h for m in MODULES for h in m.HOSTS})


def certificates(state):
    """A CA once per state folder, its trust store, and a server certificate for every served host."""
    state.mkdir(parents=True, exist_ok=True)
    ca_key, ca, store = state / "ca.key", state / "ca.pem", state / "truststore.p12"
    run = lambda *args: subprocess.run(args, check=True, capture_output=True)
    if not store.exists():
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", str(ca_key), "-out", str(ca),
            "-days", "3650", "-subj", "/CN=Stand-in CA", "-addext", "basicConstraints=critical,CA:TRUE",
            "-addext", "keyUsage=critical,keyCertSign,cRLSign")
        run("keytool", "-importcert", "-noprompt", "-storetype", "PKCS12", "-keystore", str(store),
            "-storepass", "changeit", "-alias", "stand-in-ca", "-file", str(ca))
    key, csr, cert, ext = state / "server.key", state / "server.csr", state / "server.pem", state / "server.ext"
    ext.write_text("subjectAltName=" + ",".join("DNS:" + h for h in hosts()) + "\nextendedKeyUsage=serverAuth\n")
    run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", str(key), "-out", str(csr), "-subj", "/CN=stand-in")
    run("openssl", "x509", "-req", "-in", str(csr), "-CA", str(ca), "-CAkey", str(ca_key), "-CAcreateserial",
        "-out", str(cert), "-days", "825", "-extfile", str(ext))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(str(cert), str(key))
    return context


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    tls = None
    host = None

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.host or "-", fmt % args))

    def do_CONNECT(self):
        host, _, port = self.path.rpartition(":")
        if port != "443" or host not in hosts():
            self.send_response(502, "Unreachable")
            self.send_header("Content-Length", "0")
            self.end_headers()
            self.close_connection = True
            return
        self.send_response(200, "Connection established")
        self.end_headers()
        self.wfile.flush()
        try:
            self.connection = self.tls.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError):
            self.close_connection = True
            return
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")
        self.host = host
        self.close_connection = False
        while not self.close_connection:
            self.handle_one_request()
        self.close_connection = True

    def serve(self):
        if self.host is None:
            self.send_error(400, "CONNECT first")
            return
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        req = common.Request(self.command, self.host, self.path, self.headers, body)
        response = None
        try:
            with LOCK:
                for module in MODULES:
                    if self.host in module.HOSTS:
                        response = module.handle(req)
                        if response is not None:
                            break
        except Exception:
            traceback.print_exc()
            response = common.reply(500, {"ok": False, "error": "internal"})
        if response is None:
            response = common.reply(404, {"ok": False, "error": "not_found"})
        status, headers, data = response
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        self.wfile.flush()

    do_GET = do_POST = do_DELETE = serve


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--state", required=True)
    args = parser.parse_args()
    common.STATE_DIR = pathlib.Path(args.state).resolve()
    load_modules()
    Handler.tls = certificates(common.STATE_DIR)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("ready", args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

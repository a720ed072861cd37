#!/usr/bin/env python3
"""Stand-in for the self-hosted cloud sync server that the app's Cloud class talks to.

Not the real server: a small in-memory replacement with the same HTTP paths and JSON.
  GET  /api/ping           -> {"ok": true, "records": <count>}
  POST /api/push           {"device": id, "records": [hazard JSON with "no", "up", ...]}
                           keeps each record unless the stored one has a newer "up"
  GET  /api/pull           -> {"ok": true, "records": [...]}
  HEAD/GET/PUT /api/photo/<sha256>   photo bytes, stored under the SHA-256 of their content
With --token, every request must carry "Authorization: Bearer <token>" or gets 401.
Usage: python3 sync_server.py [--host 127.0.0.1] [--port 8787] [--token KEY]
"""
import argparse
import hashlib
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

records = {}
photos = {}
lock = threading.Lock()
token = ""


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body=b"", kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, obj):
        self.send(200, json.dumps(obj, ensure_ascii=False).encode("utf-8"))

    def allowed(self):
        if token and self.headers.get("Authorization", "") != "Bearer " + token:
            self.send(401, b'{"ok":false,"error":"bad token"}')
            return False
        return True

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", "0")))

    def photo_key(self):
        return self.path[len("/api/photo/"):] if self.path.startswith("/api/photo/") else None

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        if not self.allowed():
            return
        key = self.photo_key()
        with lock:
            if self.path == "/api/ping":
                self.send_json({"ok": True, "records": len(records)})
            elif self.path == "/api/pull":
                self.send_json({"ok": True, "records": list(records.values())})
            elif key is not None and key in photos:
                self.send(200, photos[key], "image/jpeg")
            else:
                self.send(404, b'{"ok":false}')

    def do_PUT(self):
        if not self.allowed():
            return
        key = self.photo_key()
        data = self.body()
        if key is None or hashlib.sha256(data).hexdigest() != key:
            self.send(400, b'{"ok":false,"error":"hash mismatch"}')
            return
        with lock:
            photos[key] = data
        self.send_json({"ok": True})

    def do_POST(self):
        if not self.allowed():
            return
        if self.path != "/api/push":
            self.send(404, b'{"ok":false}')
            return
        try:
            incoming = json.loads(self.body().decode("utf-8")).get("records", [])
        except ValueError:
            self.send(400, b'{"ok":false,"error":"bad json"}')
            return
        taken = 0
        with lock:
            for rec in incoming:
                no = rec.get("no", "")
                old = records.get(no)
                if no and (old is None or old.get("up", 0) <= rec.get("up", 0)):
                    records[no] = rec
                    taken += 1
        self.send_json({"ok": True, "accepted": taken})

    def log_message(self, fmt, *args):
        pass


def main():
    global token
    ap = argparse.ArgumentParser()
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8787)
    ap.add_argument("--token", default="")
    a = ap.parse_args()
    token = a.token
    server = ThreadingHTTPServer((a.host, a.port), Handler)
    print("listening on %s:%d" % server.server_address[:2], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

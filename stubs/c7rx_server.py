#!/usr/bin/env python3
"""Stand-in for the /__c7rx server, the separate program that drives the terminal windows on the
user's computer (it is not rebuilt here). It keeps the windows in memory and serves the endpoints
that the app calls, on 127.0.0.1:

    python3 stubs/c7rx_server.py PORT SESSION NAME...

starts with the named windows in SESSION, numbered from 1. Text sent to a window is kept, and
its summary is the last text it received."""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

windows = {}  # "session:index" -> {"session", "index", "name", "texts"}


def add(session, index, name):
    windows[f"{session}:{index}"] = {"session": session, "index": index, "name": name, "texts": []}
    return f"{session}:{index}"


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def parse(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        return url.path, query, query.get("session", "")

    def do_GET(self):
        path, query, session = self.parse()
        if path == "/__c7rx/windows":
            return self.answer(200, {"windows": [{k: w[k] for k in ("session", "index", "name")}
                                                 for w in windows.values() if w["session"] == session]})
        if path == "/__c7rx/summary" and query.get("win") in windows:
            texts = windows[query["win"]]["texts"]
            return self.answer(200, {"summary": texts[-1] if texts else ""})
        self.answer(404, {"error": "unknown window or endpoint"})

    def do_POST(self):
        path, query, session = self.parse()
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if path == "/__c7rx/win" and query.get("op") == "new":
            index = 1 + max((w["index"] for w in windows.values() if w["session"] == session), default=0)
            return self.answer(200, {"target": add(session, index, f"window {index}")})
        if path == "/__c7rx/send":
            sent = json.loads(body or b"{}")
            if sent.get("win") in windows:
                windows[sent["win"]]["texts"].append(sent.get("text", ""))
                return self.answer(200, {"ok": True})
        self.answer(404, {"error": "unknown window or endpoint"})


if __name__ == "__main__":
    port, session, names = int(sys.argv[1]), sys.argv[2], sys.argv[3:]
    for i, name in enumerate(names, 1):
        add(session, i, name)
    print(f"c7rx stand-in on 127.0.0.1:{port}, session {session}: {', '.join(names)}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

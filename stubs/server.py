#!/usr/bin/env python3
"""Results-server stand-in (the real server can't be had here).

A small HTTP server on 127.0.0.1: it takes the app's form posts to /<methodName>, keeps each
record, and answers with a line made from what it took. GET /records gives every record kept, as
JSON. Prints "listening http://127.0.0.1:<port>" once it is up.
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl

records = []


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = dict(parse_qsl(body, keep_blank_values=True))
        method = self.path.strip("/")
        records.append({"method": method, "form": form})
        self.reply(200, f"saved {method} #{len(records)}, {len(form)} fields, SN {form.get('MAC', '-')}")

    def do_GET(self):
        if self.path == "/records":
            self.reply(200, json.dumps(records, ensure_ascii=False, indent=1))
        else:
            self.reply(404, "not found")

    def reply(self, code, text):
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=0, help="0: any free port")
    server = ThreadingHTTPServer(("127.0.0.1", p.parse_args().port), Handler)
    print(f"listening http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

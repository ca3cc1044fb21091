#!/usr/bin/env python3
"""A stand-in for the Google Books API, which can't be reached here. It answers the one call that the app
makes, GET /books/v1/volumes?q=isbn:<isbn>, by looking the ISBN up in catalogue.json beside this file.
Usage: python3 stubs/books_api.py PORT (it listens on 127.0.0.1)."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

CATALOGUE = json.loads((Path(__file__).parent / "catalogue.json").read_text())


class Volumes(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/books/v1/volumes":
            self.send_error(404)
            return
        query = parse_qs(url.query).get("q", [""])[0]
        isbn = query.removeprefix("isbn:") if query.startswith("isbn:") else None
        answer = {"kind": "books#volumes", "totalItems": 0}
        if isbn in CATALOGUE:
            answer.update(totalItems=1, items=[{"volumeInfo": CATALOGUE[isbn]}])
        body = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[1])), Volumes).serve_forever()

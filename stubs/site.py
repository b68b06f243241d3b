#!/usr/bin/env python3
"""Stand-in for the two hosts the app talks to and that can't be reached here.

tvmon.site: the video site that app/scraper reads. Its pages are built from the titles in
catalog.json: the home page (popular), category pages a page at a time, detail pages with
cast and episodes, episode pages with a video, search results, and solid-colour PNG
placeholders for posters and cast photos.
downloads.example: the update server. /releases/download/... serves the files of the
releases folder (version/version.json and the APK it names); what version is offered is
whatever that folder holds.
While the --down file exists, tvmon.site answers 503, as a site that is down.

Both names are served over HTTPS, told apart by the Host header; anything else is 404.
Usage: site.py --catalog FILE --releases DIR --cert PEM --key PEM [--down FILE] [--port 443]
"""
import argparse
import html
import json
import os
import ssl
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE_SIZE = 6
# The categories whose links the site's home page shows.
POPULAR = ["drama", "movie", "kor_movie", "world", "animation", "ani_movie", "ent", "sisa", "ott_ent"]


def png(seed):
    """A 32x48 PNG of one solid colour derived from seed."""
    rgb = bytes([(seed * 73) % 200 + 40, (seed * 151) % 200 + 40, (seed * 37) % 200 + 40])
    raw = b"".join(b"\x00" + rgb * 32 for _ in range(48))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 48, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def page(title, body):
    return f"<!DOCTYPE html><html><head><meta charset='utf-8'><title>{html.escape(title)} - tvmon</title></head><body>{body}</body></html>"


class Site:
    def __init__(self, catalog, releases, down):
        with open(catalog, encoding="utf-8") as f:
            data = json.load(f)
        self.categories = data["categories"]
        self.titles = data["titles"]
        self.releases = releases
        self.down = down
        # Cast photos are numbered by name, in catalog order.
        self.cast_ids = {}
        for t in self.titles:
            for name in t["cast"]:
                self.cast_ids.setdefault(name, len(self.cast_ids) + 1)

    @staticmethod
    def href(t):
        return f"/{t['category']}/{t['id']}"

    @staticmethod
    def poster(t):
        """The home and search pages' poster; a "lazy" title's has only data-src, as a lazy-loaded image."""
        return f"<img {'data-src' if t.get('lazy') else 'src'}='/img/poster/{t['id']}.png'>"

    def find(self, category, title_id):
        return next((t for t in self.titles if t["category"] == category and str(t["id"]) == title_id), None)

    def home(self):
        items = "".join(
            f"<div class='item'>{self.poster(t)}<a href='{self.href(t)}'>{html.escape(t['title'])}</a></div>"
            for t in self.titles if t["category"] in POPULAR)
        return page("티비몬", f"<div id='main'>{items}</div>")

    def category(self, slug, page_no):
        titles = [t for t in self.titles if t["category"] == slug]
        pages = max(1, -(-len(titles) // PAGE_SIZE))
        shown = titles[(page_no - 1) * PAGE_SIZE: page_no * PAGE_SIZE]
        items = "".join(
            f"<li><a class='img' href='{self.href(t)}'><img src='/img/poster/{t['id']}.png'></a>"
            f"<a class='title' href='{self.href(t)}'>{html.escape(t['title'])}</a></li>" for t in shown)
        links = "".join(f"<a href='?page={n}'>{n}</a>" for n in range(1, pages + 1))
        return page(slug, f"<ul class='list'>{items}</ul><div class='pagination'>{links}</div>")

    def detail(self, t):
        cast = "".join(
            f"<a href='/actor/{self.cast_ids[n]}'><img src='/img/cast/{self.cast_ids[n]}.png'>{html.escape(n)}</a>"
            for n in t["cast"])
        episodes = "".join(
            f"<li class='searchText {n}화' data-ep-idx='{n}'><a href='{self.href(t)}/{n}'>{n}화</a></li>"
            for n in range(1, t["episodes"] + 1))
        body = (f"<h1 id='bo_v_title'>{html.escape(t['title'])}</h1>"
                f"<div id='bo_v_poster'><img src='/img/poster/{t['id']}.png'></div>"
                f"<dl class='bo_v_info'><dd>국가: {html.escape(t['country'])}</dd><dd>개봉: {t['date']}</dd></dl>"
                f"<div id='bo_v_atc'>{html.escape(t['synopsis'])}</div>"
                f"<div class='cast-list'>{cast}</div>")
        if episodes:
            body += f"<ul id='other_list'>{episodes}</ul>"
        return page(t["title"], body)

    def episode(self, t, number):
        return page(f"{t['title']} {number}화", f"<video controls src='/video/{t['id']}/{number}.mp4'></video>")

    def search(self, query):
        q = query.lower()
        items = "".join(
            f"<div class='item'><a class='poster' href='{self.href(t)}'>{self.poster(t)}</a>"
            f"<a class='title' href='{self.href(t)}'>{html.escape(t['title'])}</a></div>"
            for t in self.titles if q and q in t["title"].lower())
        return page(f"검색: {query}", f"<div id='search'>{items}</div>")

    def tvmon(self, path, query):
        """(status, content type, body) for a tvmon.site path."""
        parts = [p for p in path.split("/") if p]
        if not parts:
            return 200, "text/html", self.home()
        if parts == ["search"]:
            return 200, "text/html", self.search(query.get("stx", [""])[0])
        if len(parts) == 3 and parts[0] == "img" and parts[1] in ("poster", "cast") and parts[2].endswith(".png"):
            return 200, "image/png", png(int(parts[2][:-4]) if parts[2][:-4].isdigit() else 0)
        if parts[0] in self.categories:
            if len(parts) == 1:
                page_no = query.get("page", ["1"])[0]
                return 200, "text/html", self.category(parts[0], int(page_no) if page_no.isdigit() else 1)
            t = self.find(parts[0], parts[1])
            if t and len(parts) == 2:
                return 200, "text/html", self.detail(t)
            if t and len(parts) == 3 and parts[2].isdigit() and 1 <= int(parts[2]) <= t["episodes"]:
                return 200, "text/html", self.episode(t, int(parts[2]))
        return 404, "text/html", page("404", "Not found")

    def downloads(self, path):
        prefix = "/releases/download/"
        if path.startswith(prefix) and ".." not in path:
            file = os.path.join(self.releases, path[len(prefix):])
            if os.path.isfile(file):
                with open(file, "rb") as f:
                    kind = "application/json" if file.endswith(".json") else "application/vnd.android.package-archive"
                    return 200, kind, f.read()
        return 404, "text/plain", "Not found"


def handler(site):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            host = (self.headers.get("Host") or "").split(":")[0]
            if host == "downloads.example":
                status, kind, body = site.downloads(url.path)
            elif host in ("tvmon.site", "localhost", "127.0.0.1") and site.down and os.path.exists(site.down):
                status, kind, body = 503, "text/plain", "Service unavailable"
            elif host in ("tvmon.site", "localhost", "127.0.0.1"):
                status, kind, body = site.tvmon(url.path, parse_qs(url.query))
            else:
                status, kind, body = 404, "text/plain", "Not found"
            data = body.encode("utf-8") if isinstance(body, str) else body
            self.send_response(status)
            self.send_header("Content-Type", kind + ("; charset=utf-8" if kind.startswith("text") else ""))
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for tvmon.site and downloads.example")
    parser.add_argument("--catalog", required=True)
    parser.add_argument("--releases", required=True)
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--down", default="")
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(Site(args.catalog, args.releases, args.down)))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"listening on 127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Stand-in for the firmware update server (a small HTTP server on localhost, for tries and tests).

It lists the firmware images of its folder and serves them. The folder holds the images (.hex or
.bin) and firmwares.json, a list of entries:
  {"file": "x.bin", "version": 2702, "id": 1, "title": "...", "description": "...",
   "date": "yyyy-MM-dd", "gui_version": 2702, "gui_url": "...", "flags": 0, "boards": [36]}
flags: 1 beta, 32 experimental; "boards" (optional) lists the board versions it fits.
Entries whose file is missing are left out.

  GET /firmware/versions?board=&firmware=&sn=&beta=&experimental=&compatible_only=
      -> <firmwares latest="V"><firmware version= id= title= date= gui_version= gui_url= flags=>
         description</firmware>...</firmwares>, newest first; latest is the newest stable version
         for the board
  GET /firmware/download?id=&name=&email=&board=&sn=
      -> the image, with Content-Disposition naming its file; any registration data is accepted

The program finds it through its setting update.server.url, e.g. http://127.0.0.1:8080.
Usage: server.py [port] [folder]   (defaults: 8080, the firmware folder beside this file)
"""
import json
import os
import sys
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

FLAG_BETA = 1
FLAG_EXPERIMENTAL = 32
FOLDER = os.path.join(os.path.dirname(os.path.abspath(__file__)), "firmware")


def load_entries():
    with open(os.path.join(FOLDER, "firmwares.json"), encoding="utf-8") as f:
        entries = json.load(f)
    return [e for e in entries if os.path.isfile(os.path.join(FOLDER, e["file"]))]


def fits(entry, board):
    return board is None or "boards" not in entry or board in entry["boards"]


def versions_xml(query):
    board = int(query["board"]) if "board" in query else None
    beta = query.get("beta") == "true"
    experimental = query.get("experimental") == "true"
    compatible_only = query.get("compatible_only", "true") == "true"
    entries = sorted(load_entries(), key=lambda e: e["version"], reverse=True)
    stable = [e["version"] for e in entries
              if fits(e, board) and not e.get("flags", 0) & (FLAG_BETA | FLAG_EXPERIMENTAL)]
    root = ET.Element("firmwares", latest=str(stable[0] if stable else 0))
    for e in entries:
        flags = e.get("flags", 0)
        if (flags & FLAG_BETA and not beta) or (flags & FLAG_EXPERIMENTAL and not experimental):
            continue
        if compatible_only and not fits(e, board):
            continue
        item = ET.SubElement(root, "firmware", version=str(e["version"]), id=str(e["id"]),
                             title=e.get("title", ""), date=e.get("date", ""),
                             gui_version=str(e.get("gui_version", -1)),
                             gui_url=e.get("gui_url", ""), flags=str(flags))
        item.text = e.get("description", "")
    return ET.tostring(root, encoding="utf-8", xml_declaration=True)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            if url.path == "/firmware/versions":
                self.reply(200, versions_xml(query), "application/xml")
            elif url.path == "/firmware/download":
                entry = next((e for e in load_entries() if str(e["id"]) == query.get("id")), None)
                if entry is None:
                    self.reply(404, b"No such firmware", "text/plain")
                    return
                self.log_message("download of %s for %s <%s>", entry["file"],
                                 query.get("name"), query.get("email"))
                with open(os.path.join(FOLDER, entry["file"]), "rb") as f:
                    self.reply(200, f.read(), "application/octet-stream",
                               {"Content-Disposition": 'attachment; filename="%s"' % entry["file"]})
            else:
                self.reply(404, b"Not found", "text/plain")
        except (ValueError, KeyError, OSError) as e:
            self.reply(400, str(e).encode(), "text/plain")

    def reply(self, code, body, content_type, headers=None):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    if len(sys.argv) > 2:
        FOLDER = os.path.abspath(sys.argv[2])
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("Update server on http://127.0.0.1:%d serving %s" % (server.server_port, FOLDER), flush=True)
    server.serve_forever()

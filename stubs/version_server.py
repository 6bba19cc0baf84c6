#!/usr/bin/env python3
# Stand-in for the version-check server, for development and tests.
import argparse, json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

p = argparse.ArgumentParser()
p.add_argument('--port', type=int, default=8766)
p.add_argument('--latest', type=int, required=True)
p.add_argument('--oldest', type=int, default=0)
p.add_argument('--download')
a = p.parse_args()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        v = parse_qs(urlsplit(self.path).query).get('version', [''])[0]
        if not v.isdecimal():
            out = {'error': 'Missing or invalid version %r' % v}
        elif int(v) < a.oldest:
            out = {'error': 'Version %d is no longer supported; the oldest '
                   'supported version is %d' % (int(v), a.oldest)}
        else:
            out = {'error': '', 'desktopIntVers': a.latest, 'linuxIntVers': a.latest,
                   'downloadURL': url}
        body = json.dumps(out).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
port = server.server_address[1]
url = a.download or 'http://127.0.0.1:%d/download' % port
print('Version server on http://127.0.0.1:%d' % port, flush=True)
server.serve_forever()

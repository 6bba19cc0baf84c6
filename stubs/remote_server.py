#!/usr/bin/env python3
# Stand-in for the remote sync server, for development and tests.
import argparse, base64, json, os, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

EXTS = 'mp3 m4a m4b m4v mp4 wav aif'.split()
lock = threading.Lock()


def new_pid():
    return os.urandom(8).hex().upper()


def next_id():
    return max((t['Track ID'] for t in state['tracks']), default=0) + 1


def save():
    with open(STATE, 'w') as f:
        json.dump(state, f)


def rescan():
    known = {t['file'] for t in state['tracks']}
    for d, _, files in sorted(os.walk(ROOT)):
        for n in sorted(files):
            stem, ext = os.path.splitext(n)
            rel = os.path.relpath(os.path.join(d, n), ROOT).replace(os.sep, '/')
            if ext[1:].lower() in EXTS and rel not in known:
                state['tracks'].append({
                    'Persistent ID': new_pid(), 'Track ID': next_id(), 'Name': stem,
                    'Kind': ext[1:].upper() + ' file',
                    'Size': os.path.getsize(os.path.join(d, n)), 'file': rel})
    if len(state['tracks']) > len(known):
        save()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, code, body, ctype='application/json'):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        if code == 401:
            self.send_header('WWW-Authenticate', 'Basic realm="sync"')
        self.end_headers()
        self.wfile.write(body)

    def public(self, track):
        t = {k: v for k, v in track.items() if k != 'file'}
        t['Location'] = 'http://%s/files/%s' % (self.headers['Host'], quote(track['file']))
        return t

    def handle_any(self):
        if self.headers.get('Authorization') != AUTH:
            return self.answer(401, {'error': 'unauthorized'})
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        route = self.command, url.path
        with lock:
            if route == ('GET', '/library'):
                rescan()
                return self.answer(200, {'mediaFolderPath': ROOT,
                                         'tracks': [self.public(t) for t in state['tracks']],
                                         'playlists': state['playlists']})
            if self.command == 'GET' and url.path.startswith('/files/'):
                path = os.path.realpath(os.path.join(ROOT, unquote(url.path[7:])))
                if os.path.commonpath([path, ROOT]) == ROOT and os.path.isfile(path):
                    with open(path, 'rb') as f:
                        return self.answer(200, f.read(), 'application/octet-stream')
            if route == ('POST', '/tracks'):
                meta = {k: v[0] for k, v in parse_qs(url.query).items()}
                name = os.path.basename(meta.pop('file', ''))
                if not name:
                    return self.answer(400, {'error': 'missing file'})
                stem, ext = os.path.splitext(name)
                i = 0
                while os.path.exists(os.path.join(ROOT, name)):
                    i += 1
                    name = '%s (%d)%s' % (stem, i, ext)
                with open(os.path.join(ROOT, name), 'wb') as f:
                    f.write(body)
                track = dict(meta, **{'Persistent ID': new_pid(), 'Track ID': next_id(),
                                      'Size': len(body), 'file': name})
                state['tracks'].append(track)
                save()
                return self.answer(200, self.public(track))
            if route == ('PUT', '/playlists'):
                try:
                    playlists = json.loads(body)['playlists']
                    assert type(playlists) is list
                    state['playlists'] = playlists
                except Exception:
                    return self.answer(400, {'error': 'bad playlists'})
                save()
                return self.answer(200, {'ok': True})
        self.answer(404, {'error': 'not found'})

    do_GET = do_POST = do_PUT = handle_any


p = argparse.ArgumentParser()
p.add_argument('folder')
p.add_argument('--port', type=int, default=8765)
p.add_argument('--user', default='user')
p.add_argument('--password', default='secret')
a = p.parse_args()
ROOT = os.path.realpath(a.folder)
STATE = os.path.join(ROOT, 'remote_library.json')
AUTH = 'Basic ' + base64.b64encode((a.user + ':' + a.password).encode()).decode()
state = {'tracks': [], 'playlists': []}
if os.path.exists(STATE):
    with open(STATE) as f:
        state = json.load(f)
save()
server = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
print('Serving %s on http://127.0.0.1:%d' % (a.folder, server.server_address[1]), flush=True)
server.serve_forever()

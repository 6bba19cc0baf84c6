#!/usr/bin/env python3
# Stand-in for the helper command through which the program drives Apple's Music app,
# for development and tests. Keeps LIBRARY_FOLDER/music_library.json.
import json, os, sys
from urllib.parse import quote

EXTS = 'mp3 m4a m4b m4v mp4 wav aif'.split()
USAGE = 'usage: music_helper.py LIBRARY_FOLDER ping | library | add FILE | update PID JSON'


def new_pid():
    return os.urandom(8).hex().upper()


def make_track(path, track_id):
    stem, ext = os.path.splitext(os.path.basename(path))
    return {'Persistent ID': new_pid(), 'Track ID': track_id, 'Name': stem,
            'Kind': ext[1:].upper() + ' file', 'Size': os.path.getsize(path),
            'Location': 'file://localhost' + quote(path)}


def load(folder, store):
    if os.path.exists(store):
        with open(store) as f:
            return json.load(f)
    if not os.path.isdir(folder):
        raise OSError('not a folder: ' + folder)
    tracks = []
    for d, _, files in sorted(os.walk(folder)):
        for n in sorted(files):
            if os.path.splitext(n)[1][1:].lower() in EXTS:
                tracks.append(make_track(os.path.join(d, n), len(tracks) + 1))
    master = {'persistentID': new_pid(), 'name': 'Library', 'isMaster': True,
              'isVisible': False, 'distinguishedKind': 0, 'kind': 0,
              'pids': [t['Persistent ID'] for t in tracks]}
    return {'mediaFolderPath': folder, 'tracks': tracks, 'playlists': [master]}


def main(folder, cmd, *args):
    folder = os.path.abspath(folder)
    store = os.path.join(folder, 'music_library.json')
    lib = load(folder, store)
    tracks = lib['tracks']
    if cmd == 'ping':
        out = {'ok': True, 'tracks': len(tracks)}
    elif cmd == 'library':
        out = lib
    elif cmd == 'add':
        path = os.path.abspath(args[0])
        if not os.path.isfile(path):
            raise OSError('no such file: ' + path)
        track = make_track(path, max((t['Track ID'] for t in tracks), default=0) + 1)
        tracks.append(track)
        next(p for p in lib['playlists'] if p.get('isMaster'))['pids'].append(track['Persistent ID'])
        out = {'persistentID': track['Persistent ID'], 'trackID': track['Track ID']}
    else:
        changes = json.loads(args[1])
        if not isinstance(changes, dict):
            raise ValueError('JSON must be an object')
        track = next((t for t in tracks if t['Persistent ID'] == args[0]), None)
        if track is None:
            raise LookupError('no track with Persistent ID ' + args[0])
        track.update(changes)
        out = {'ok': True}
    with open(store, 'w') as f:
        json.dump(lib, f)
    print(json.dumps(out))


if __name__ == '__main__':
    arity = {'ping': 0, 'library': 0, 'add': 1, 'update': 2}
    if len(sys.argv) < 3 or arity.get(sys.argv[2]) != len(sys.argv) - 3:
        print(USAGE, file=sys.stderr)
        sys.exit(2)
    try:
        main(*sys.argv[1:])
    except Exception as e:
        print('music_helper: error: %s' % e, file=sys.stderr)
        sys.exit(1)

#!/usr/bin/env python3
"""Stand-in for the app's backend (a hosted REST + storage service), for runs and tests on this machine.

It serves only what the widgets' code calls, computing every answer from a league data file:
  POST /rest/v1/rpc/get_widget_data                 the widget payload for a league/season/tournament/team
  POST /storage/v1/object/sign/club-assets/<path>   {"signedURL": ...} for a file under club-assets/
  GET  /storage/v1/object/sign/club-assets/<path>?token=...   that file, while its token is valid
  GET  /storage/v1/object/public/club-assets/<path>           that file (logos given as http(s) URLs)
The two POSTs need the configured key (apikey and Authorization: Bearer). In the data file, "{base}" in a
logo URL stands for this server's URL.

  python3 stubs/backend.py [--url http://127.0.0.1:54321] [--key local-anon-key] [--data stubs/league.json]
"""
import argparse, hashlib, hmac, json, os, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, 'club-assets')
SIGN, SIGNED, PUBLIC = '/storage/v1/object/sign/club-assets/', '/object/sign/club-assets/', '/storage/v1/object/public/club-assets/'
# points for a win, a draw and a loss in each scoring family
POINTS = {'points_diff': (3, 1, 0), 'wins_losses': (2, 0, 1)}


class NotFound(Exception):
    pass


def find(rows, **keys):
    for row in rows:
        if all(row.get(k) == v for k, v in keys.items()):
            return row
    raise NotFound(f'no {keys}')


def standings(data, matches, family):
    win, draw, loss = POINTS.get(family, POINTS['points_diff'])
    table = {}
    for m in matches:
        for t in (m['home'], m['away']):
            table.setdefault(t, dict(team_id=t, pj=0, pg=0, pe=0, pp=0, gf=0, gc=0))
        if m['home_score'] is None:
            continue
        for t, mine, theirs in ((m['home'], m['home_score'], m['away_score']), (m['away'], m['away_score'], m['home_score'])):
            row = table[t]
            row['pj'] += 1
            row['gf'] += mine
            row['gc'] += theirs
            row['pg' if mine > theirs else 'pp' if mine < theirs else 'pe'] += 1
    for row in table.values():
        row['dg'] = row['gf'] - row['gc']
        row['pts'] = row['pg'] * win + row['pe'] * draw + row['pp'] * loss
        team = find(data['teams'], id=row['team_id'])
        row['team_name'], row['team_color'] = team['name'], team['primary_color']
    rows = sorted(table.values(), key=lambda r: (-r['pts'], -r['dg'], -r['gf'], r['team_name']))
    for i, row in enumerate(rows):
        row['position'] = i + 1
    return rows


def payload(data, base, args):
    league = find(data['leagues'], id=args.get('p_league_id'))
    season = find(data['seasons'], id=args.get('p_season_id'), league_id=league['id'])
    tournament = find(data['tournaments'], id=args.get('p_tournament_id'), season_id=season['id'])
    family = tournament['scoring_family']
    matches = sorted((m for m in data['matches'] if m['tournament_id'] == tournament['id']), key=lambda m: m['scheduled_at'])
    rows = standings(data, matches, family)
    logo = lambda team: team['logo_url'] and team['logo_url'].replace('{base}', base)
    out = {
        'tournament': {'id': tournament['id'], 'name': tournament['name'], 'category': {'name': tournament['category']},
                       'scoring_family': family},
        'season': {'name': season['name']},
        'scoring_family': family,
        'standings_top': [{k: r[k] for k in ('team_id', 'team_name', 'team_color', 'position', 'pj', 'dg', 'pts')} for r in rows[:5]],
    }
    team_id = args.get('p_team_id')
    if team_id is None:
        return out
    team = find(data['teams'], id=team_id)
    out['team'] = {k: team[k] for k in ('id', 'name', 'club_name', 'primary_color')} | {'logo_url': logo(team)}
    own = [m for m in matches if team_id in (m['home'], m['away'])]
    if not own:
        raise NotFound(f'team {team_id} does not play in {tournament["id"]}')
    out['standing'] = {k: r[k] for r in rows if r['team_id'] == team_id for k in ('position', 'pts', 'pj', 'pg', 'pe', 'pp', 'dg')}

    def side(m):
        home = m['home'] == team_id
        rival = find(data['teams'], id=m['away'] if home else m['home'])
        return home, {'opponent_name': rival['name'], 'opponent_color': rival['primary_color'], 'opponent_logo_url': logo(rival)}

    upcoming = [m for m in own if m['home_score'] is None]
    if upcoming:
        m = upcoming[0]
        out['next_match'] = side(m)[1] | {k: m[k] for k in ('scheduled_at', 'venue', 'court_name')}
    played = [m for m in own if m['home_score'] is not None]
    if played:
        m = played[-1]
        home, rival = side(m)
        mine, theirs = (m['home_score'], m['away_score']) if home else (m['away_score'], m['home_score'])
        out['last_match'] = {'team_score': mine, 'opponent_score': theirs} | rival
    return out


def token(key, path, expires):
    return hmac.new(key.encode(), f'{path}:{expires}'.encode(), hashlib.sha256).hexdigest()


def asset(path):
    full = os.path.realpath(os.path.join(ASSETS, path))
    return full if full.startswith(ASSETS + os.sep) and os.path.isfile(full) else None


def serve(url, key, data_file):
    parts = urlsplit(url)
    with open(data_file, encoding='utf-8') as f:
        data = json.load(f)

    class Handler(BaseHTTPRequestHandler):
        def reply(self, code, body, kind='application/json'):
            raw = body if isinstance(body, bytes) else json.dumps(body).encode()
            self.send_response(code)
            self.send_header('Content-Type', kind)
            self.send_header('Content-Length', str(len(raw)))
            self.end_headers()
            self.wfile.write(raw)

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
            if self.headers.get('apikey') != key or self.headers.get('Authorization') != f'Bearer {key}':
                return self.reply(401, {'message': 'Invalid API key'})
            path = urlsplit(self.path).path
            try:
                args = json.loads(body or b'{}')
                if path == '/rest/v1/rpc/get_widget_data':
                    return self.reply(200, payload(data, url.rstrip('/'), args))
                if path.startswith(SIGN) and asset(path[len(SIGN):]):
                    expires = int(time.time()) + int(args.get('expiresIn', 60))
                    name = path[len(SIGN):]
                    return self.reply(200, {'signedURL': f'{SIGNED}{name}?token={expires}.{token(key, name, expires)}'})
                self.reply(404, {'message': f'not found: {path}'})
            except NotFound as e:
                self.reply(404, {'message': str(e)})
            except (ValueError, AttributeError) as e:
                self.reply(400, {'message': str(e)})

        def do_GET(self):
            split = urlsplit(self.path)
            if split.path.startswith('/storage/v1' + SIGNED):
                name = split.path[len('/storage/v1' + SIGNED):]
                expires, _, sig = parse_qs(split.query).get('token', [''])[0].partition('.')
                valid = expires.isdigit() and int(expires) > time.time() and hmac.compare_digest(sig, token(key, name, expires))
                file = asset(name) if valid else None
            elif split.path.startswith(PUBLIC):
                file = asset(split.path[len(PUBLIC):])
            else:
                file = None
            if file is None:
                return self.reply(404, {'message': 'Object not found'})
            with open(file, 'rb') as f:
                self.reply(200, f.read(), 'image/png')

    server = ThreadingHTTPServer((parts.hostname, parts.port or 80), Handler)
    print(f'backend stand-in on {url}, data {data_file}', flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument('--url', default='http://127.0.0.1:54321')
    p.add_argument('--key', default='local-anon-key')
    p.add_argument('--data', default=os.path.join(HERE, 'league.json'))
    a = p.parse_args()
    serve(a.url, a.key, a.data)

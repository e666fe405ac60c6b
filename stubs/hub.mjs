// Stand-in for the house hub that Vantage reaches through AgentsApi and Route (House.address and
// house/key under VANTAGE_HOME). It answers from one JSON data file and keeps what it is sent there.
//   node stubs/hub.mjs <port> <data.json>
// The data file holds "key" (the access key it accepts), "identity" (what api/identity answers) and
// the collections the pages read, by path ("businesses", "agents", "calls", "mail", ...). Paths asked
// with ?business=<id> use data.byBusiness[<id>] when the file has one.
import { load, keep, serve, collections, newId } from './lib.mjs';

const [port = '10000', file = 'hub.json'] = process.argv.slice(2);
const data = load(file, {});
data.files ??= {};

const words = s => String(s ?? '').toLowerCase().split(/[^a-z0-9@.]+/).filter(Boolean);

// Scores each record by the share of the query's words found in its title and detail.
function rank({ query = '', records = [] }) {
  const q = words(query);
  const scores = {};
  for (const r of records) {
    const have = new Set(words(`${r.title} ${r.detail}`));
    scores[r.id] = q.length ? q.filter(w => [...have].some(h => h.startsWith(w))).length / q.length : 0;
  }
  const best = Object.entries(scores).sort((a, b) => b[1] - a[1])[0];
  const kind = best && best[1] > 0 ? records.find(r => r.id === best[0]).kind : null;
  return { intent: kind ?? 'any', intentChances: kind ? { [kind]: best[1] } : {}, direct: best?.[1] >= 1 ? best[0] : null,
    directChances: best ? { [best[0]]: best[1] } : {}, effort: 'low', effortChances: { low: 1 }, scores };
}

function books(ask, d) {
  const year = ask.query.year ?? d.booksYear ?? 'current';
  d.books ??= {};
  const b = d.books[year] ??= { entries: [], rules: {}, categories: [], receipts: [] };
  if (ask.path === 'books/full') return [200, { year, ...b, years: Object.keys(d.books) }];
  if (ask.path === 'books/save') {
    if (b.locked) return [423, { words: b.locked === true ? 'These books are locked.' : b.locked }];
    const byId = new Map(b.entries.map(e => [e.id, e]));
    for (const e of ask.json.entries ?? []) byId.set(e.id, { ...byId.get(e.id), ...e });
    b.entries = [...byId.values()];
    if (ask.json.rules) b.rules = ask.json.rules;
    if (ask.json.categories) b.categories = ask.json.categories;
    return [200, { year, ...b, years: Object.keys(d.books) }];
  }
  if (ask.path === 'books/receipts' && ask.method === 'POST') {
    const name = ask.query.name;
    data.files['receipt:' + name] = ask.body.toString('base64');
    if (!b.receipts.includes(name)) b.receipts.push(name);
    return [200, { name }];
  }
  const name = ask.path.slice('books/receipts/'.length);
  const got = data.files['receipt:' + name];
  return got ? [200, Buffer.from(got, 'base64'), 'application/octet-stream'] : [404, { error: 'not-found' }];
}

serve(port, '127.0.0.1', ask => {
  if (ask.headers.authorization !== `Bearer ${data.key}`) return [401, { error: 'unauthorized' }];
  const d = (ask.query.business && data.byBusiness?.[ask.query.business]) || data;
  const { method, path } = ask;
  let out;
  if (path === 'api/identity') out = [200, data.identity ?? { kind: 'house', id: 'ixterio' }];
  else if (path === 'search/rank') out = [200, rank(ask.json || {})];
  else if (path.startsWith('books/')) out = books(ask, d);
  else if (path === 'uploads' && method === 'POST') {
    const id = newId('u');
    data.files[id] = ask.body.toString('base64');
    out = [200, { id, name: ask.headers['x-file-name'] ?? id, kind: 'file', size: ask.body.length }];
  } else if (path.startsWith('uploads/') || /^profiles\/.*\/image$/.test(path)) {
    if (method === 'GET') {
      const got = data.files[path.replace(/^uploads\//, '')];
      out = got ? [200, Buffer.from(got, 'base64'), 'application/octet-stream'] : [404, { error: 'not-found' }];
    } else { data.files[path] = ask.body.toString('base64'); out = [200, {}]; }
  } else if (path.startsWith('claude-login')) {
    const c = d.claudeLogin ??= { signedIn: false };
    if (path === 'claude-login/begin') { c.code = newId(); c.waiting = true; out = [200, { url: `${c.url ?? 'http://127.0.0.1:' + port + '/claude-login/page'}?code=${c.code}` }]; }
    else if (path === 'claude-login/finish') {
      if (c.waiting && ask.json.code === c.code) { c.signedIn = true; c.waiting = false; c.expiresAt = Date.now() + 30 * 86400e3; out = [200, { ok: true, expiresAt: c.expiresAt, restart: false }]; }
      else out = [400, { error: 'That code was not accepted.' }];
    } else if (path === 'claude-login/cancel') { c.waiting = false; out = [200, {}]; }
    else out = [200, { signedIn: c.signedIn, waiting: !!c.waiting, expiresAt: c.expiresAt ?? null }];
  } else if (path.startsWith('speakers/') && method === 'POST') {
    const s = d['speakers/state'] ??= { status: {}, devices: [], queue: { items: [] } };
    const act = path.slice('speakers/'.length), j = ask.json || {};
    if (act === 'volume') s.status.volume = j.volume;
    else if (act === 'play' || act === 'cast') Object.assign(s.status, { state: 'playing', title: j.name ?? j.url ?? j.id });
    else if (act === 'pause' || act === 'stop') s.status.state = act === 'pause' ? 'paused' : 'idle';
    else if (act === 'queue') s.queue.items.push(j);
    else if (act === 'device') s.status.device = j.name ?? j.id;
    out = [200, s];
  } else if (path === 'mail/move') {
    const m = (d.mail?.messages ?? []).find(x => String(x.id ?? x.uid) === String(ask.json.id));
    if (m) m.group = ask.json.group;
    out = m ? [200, { learned: true }] : [404, { error: 'not-found' }];
  } else if (/^rooms\/[^/]+\/clear$/.test(path)) {
    const room = (d.agents?.rooms ?? []).find(r => r.id === path.split('/')[1]);
    if (room) room.messages = [];
    out = [200, {}];
  } else out = collections(d, ask);
  if (method !== 'GET') keep(file, data);
  return out;
}, 'hub stand-in');

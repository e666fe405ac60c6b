// Shared parts of the stand-ins in this folder: a small HTTP server over a JSON data file that
// holds everything the stand-in knows; what it is sent changes that data, and every answer is
// read from it.
import http from 'node:http';
import https from 'node:https';
import fs from 'node:fs';
import crypto from 'node:crypto';

export function load(file, start = {}) {
  try { return JSON.parse(fs.readFileSync(file, 'utf8')); } catch { return start; }
}

export function keep(file, data) {
  if (!file) return;
  fs.writeFileSync(file + '.tmp', JSON.stringify(data, null, 1));
  fs.renameSync(file + '.tmp', file);
}

export const newId = (prefix = '') => prefix + crypto.randomBytes(6).toString('hex');

export function send(res, code, body, type = 'application/json') {
  const bytes = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body ?? {}));
  res.writeHead(code, { 'Content-Type': type, 'Content-Length': bytes.length });
  res.end(bytes);
}

// Starts a server, over TLS when STAND_PFX names a PKCS#12 key and certificate (STAND_PASS its
// password), as the house hub is reached only over https; handle(req) gets {method, path (no leading slash, no query), query, body (Buffer),
// json (parsed or {}), headers, raw (the path and query as sent)} and returns [code, body, type?].
export function serve(port, host, handle, name) {
  const tls = process.env.STAND_PFX ? { pfx: fs.readFileSync(process.env.STAND_PFX), passphrase: process.env.STAND_PASS ?? '' } : null;
  const server = (tls ? https.createServer.bind(null, tls) : http.createServer)((req, res) => {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', async () => {
      const body = Buffer.concat(chunks);
      const url = new URL(req.url, 'http://x');
      let json = {};
      try { if (body.length) json = JSON.parse(body.toString('utf8')); } catch { json = null; }
      const ask = {
        method: req.method, path: decodeURIComponent(url.pathname.replace(/^\/+/, '')),
        query: Object.fromEntries(url.searchParams), body, json, headers: req.headers, raw: req.url, secure: !!tls,
      };
      try {
        const [code, out, type] = (await handle(ask)) ?? [404, { error: 'not-found' }];
        send(res, code, out, type);
      } catch (e) {
        send(res, 500, { error: String(e && e.message || e) });
      }
    });
  });
  server.listen(Number(port), host || '127.0.0.1', () => console.log(`${name} on ${tls ? 'https' : 'http'}://${host || '127.0.0.1'}:${port}/`));
  return server;
}

// Plain collections kept in the data file: "a/b" is found as data["a/b"], or as the item with id
// (or slug, or kind) "b" inside the first array of data["a"]. PATCH merges into an item, PUT replaces an
// item or a record, POST to a collection adds an item with a new id, POST to ".../<verb>" on an item
// sets that verb's mark on it (what was sent wins), DELETE removes it. A new item's id is makeId(list),
// a random one unless the stand-in numbers its records.
export function collections(data, ask, makeId = () => newId()) {
  const { method, path } = ask;
  const itemOf = (coll, id) => {
    const c = data[coll];
    if (!c || typeof c !== 'object') return null;
    const list = Array.isArray(c) ? c : Object.values(c).find(Array.isArray);
    if (!list) return null;
    return { list, item: list.find(x => x && [x.id, x.slug, x.kind].some(k => k !== undefined && String(k) === id)) };
  };
  const parts = path.split('/');
  if (method === 'GET') {
    if (path in data) return [200, data[path]];
    for (let i = parts.length - 1; i > 0; i--) {
      const got = itemOf(parts.slice(0, i).join('/'), parts[i]);
      if (got && got.item && i === parts.length - 1) return [200, got.item];
    }
    return null;
  }
  if (method === 'POST' && !(path in data)) {
    for (let i = parts.length - 2; i > 0; i--) {
      const got = itemOf(parts.slice(0, i).join('/'), parts[i]);
      if (got && got.item) {
        const verb = parts.slice(i + 1).join('/');
        if (verb === 'archive') { got.list.splice(got.list.indexOf(got.item), 1); (data[parts.slice(0, i).join('/') + '/archived'] ??= []).push(got.item); }
        else Object.assign(got.item, { [verb.replace(/\W+/g, '_')]: ask.json && Object.keys(ask.json).length ? ask.json : true }, ask.json || {});
        return [200, got.item];
      }
    }
  }
  if (method === 'PUT') {
    const got = itemOf(parts.slice(0, -1).join('/'), parts.at(-1));
    if (got && got.item) return [200, got.list[got.list.indexOf(got.item)] = { id: got.item.id, slug: got.item.slug, kind: got.item.kind, ...(ask.json || {}) }];
    return [200, data[path] = ask.json || {}];
  }
  if (method === 'POST') {
    const got = itemOf(path, '');
    if (got) {
      const item = { id: makeId([...got.list, ...(data[path + '/archived'] ?? [])]), ...(ask.json || {}) };
      got.list.push(item);
      return [200, item];
    }
    if (path in data) { data[path] = { ...(data[path] || {}), ...(ask.json || {}) }; return [200, data[path]]; }
    return null;
  }
  const coll = parts.slice(0, -1).join('/');
  const got = itemOf(coll, parts.at(-1));
  if (!got || !got.item) return null;
  if (method === 'PATCH') { Object.assign(got.item, ask.json || {}); return [200, got.item]; }
  if (method === 'DELETE') { got.list.splice(got.list.indexOf(got.item), 1); return [200, {}]; }
  return null;
}

// A calendar's sources: data.calendar {events[], sources[{id, name, connected, account, calendar, health,
// canChange, waiting?}], apple?{appleId: app password}}. Apple connects with an Apple ID and an app
// password (only those of "apple" when it is there); Outlook hands out a code, which the person
// types at the device page (calendar/outlook/device?code=…&account=…, opened in the browser) to
// finish the sign-in; a source comes off with disconnect. Other calendar paths return null.
export function calendarSources(data, ask, base) {
  const p = ask.path.split('/'), j = ask.json || {}, cal = (data.calendar ??= {}), sources = (cal.sources ??= []);
  const source = (id, name) => sources.find(x => x.id === id) ?? sources[sources.push({ id, name, connected: false }) - 1];
  if (ask.path === 'calendar/sources' && ask.method === 'GET') return [200, { sources: withGoogle(data, sources) }];
  if (ask.path === 'calendar/outlook/device') {
    const s = sources.find(x => x.waiting && x.waiting.code === String(ask.query.code ?? '').toUpperCase());
    if (!s) return [404, 'That code is not known.', 'text/plain'];
    Object.assign(s.waiting, { signed: true, account: ask.query.account ?? null });
    return [200, 'Signed in. You can go back to Vantage.', 'text/plain'];
  }
  if (ask.method !== 'POST' || p.length !== 3) return null;
  if (p[1] === 'icloud' && p[2] === 'connect') {
    if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(j.appleId ?? '')) return [400, { error: 'apple-id-looks-wrong' }];
    if (!/^[a-z]{4}-[a-z]{4}-[a-z]{4}-[a-z]{4}$/.test(j.password ?? '')) return [400, { error: 'app-password-looks-wrong' }];
    if (cal.apple && cal.apple[j.appleId] !== j.password) return [403, { error: 'icloud-refused-password' }];
    Object.assign(source('icloud', 'Apple Calendar'), { connected: true, account: j.appleId, calendar: j.calendar ?? null, health: 'ok', canChange: true });
    return [200, {}];
  }
  if (p[1] === 'outlook' && p[2] === 'start') {
    if (!j.tenant || !j.clientId) return [400, { error: 'microsoft-details-look-wrong' }];
    const code = crypto.randomBytes(4).toString('hex').toUpperCase();
    source('outlook', 'Outlook Calendar').waiting = { code, url: `${base}calendar/outlook/device`, tenant: j.tenant, clientId: j.clientId };
    return [200, { code, url: `${base}calendar/outlook/device` }];
  }
  if (p[1] === 'outlook' && p[2] === 'finish') {
    const s = sources.find(x => x.id === 'outlook' && x.waiting);
    if (!s) return [400, { error: 'sign-in-code-expired' }];
    if (!s.waiting.signed) return [200, { waiting: true }];
    Object.assign(s, { connected: true, account: s.waiting.account, health: 'ok', canChange: true, waiting: undefined });
    return [200, {}];
  }
  if (p[2] === 'disconnect') {
    const s = sources.find(x => x.id === p[1]);
    if (!s) return [404, { error: 'not-found' }];
    Object.assign(s, { connected: false, account: null, calendar: null, health: null });
    return [200, {}];
  }
  return null;
}

// Google Calendar is connected as one of the tools (data.connectors, kind "googlecalendar"): its source follows that tool.
const withGoogle = (data, sources, g = data.connectors?.services?.find(x => x.kind === 'googlecalendar')) => !g ? sources : [...sources.filter(x => x.id !== 'googlecalendar'),
  { id: 'googlecalendar', name: 'Google Calendar', connected: !!g.connected, account: g.account ?? null, calendar: data.secrets?.googlecalendar?.calendar ?? null,
    health: g.connected ? g.health ?? 'ok' : null, canChange: !!g.connected }];

// A calendar: data.calendar {events[], problems[], sources[]}. The views answer the events of the
// range asked (from/to in epoch ms) as they stand; adding, moving and cancelling change them.
export function calendar(data, ask) {
  const c = data.calendar, j = ask.json || {};
  if (!c) return [404, { error: 'not-found' }];
  const events = c.events ??= [];
  if (ask.method === 'GET') {
    const from = Number(ask.query.from ?? -Infinity), to = Number(ask.query.to ?? Infinity);
    return [200, { ...c, sources: withGoogle(data, c.sources ?? []), events: events.filter(e => Date.parse(e.at) < to && Date.parse(e.end ?? e.at) >= from) }];
  }
  if (ask.path === 'calendar/events') {
    const e = { id: newId('e-'), source: j.source, title: j.title, at: j.at, end: j.end, allDay: !!j.allDay, where: j.where, notes: j.notes, canChange: true };
    events.push(e);
    return [200, e];
  }
  const e = events.find(x => x.source === j.source && x.id === j.id);
  if (!e) return [404, { error: 'not-found' }];
  if (ask.path === 'calendar/events/move') { Object.assign(e, { title: j.title ?? e.title, at: j.at, end: j.end, allDay: !!j.allDay }); return [200, e]; }
  if (ask.path === 'calendar/events/cancel') { events.splice(events.indexOf(e), 1); return [200, {}]; }
  return null;
}

// A business's tools (connectors): data.connectors {services[{kind, connected, ...}]}, and
// data.keys[kind] {field: value} for a tool that takes only those keys. Connecting with fields
// checks them and keeps them; one-click connect hands out a ticket whose page (opened in the
// browser) finishes it; disconnecting drops the connection. Other paths return null.
export function connectors(data, ask, base, tickets = (data.tickets ??= {})) {
  const p = ask.path.split('/');
  if (p[0] !== 'connectors' || p.length < 3 && p[1] !== 'one-click' || ask.method !== 'POST' && p[1] !== 'one-click') return null;
  if (p[1] === 'one-click') {
    const t = tickets[ask.query.ticket];
    if (!t) return [404, 'That sign-in is not known.', 'text/plain'];
    t.signed = true;
    return [200, 'Connected. You can go back to Vantage.', 'text/plain'];
  }
  const kind = p[1], verb = p[2], j = ask.json || {};
  const services = (data.connectors ??= { services: [] }).services ??= [];
  let s = services.find(x => x.kind === kind);
  if (!s) { s = { kind, name: kind, connected: false }; services.push(s); }
  const connect = fields => {
    Object.assign(s, { connected: true, health: 'ok', trouble: null, account: fields.account ?? fields.shop ?? fields.site ?? s.account ?? null });
    (data.secrets ??= {})[kind] = fields;
    return s;
  };
  if (verb === 'connect') {
    const wanted = data.keys?.[kind];
    if (wanted && Object.entries(wanted).some(([k, v]) => String(j[k] ?? '').trim() !== v)) return [400, { error: 'key-refused' }];
    return [200, connect(j)];
  }
  if (verb === 'begin') {
    if (!j.account) return [401, { error: 'account-unknown' }];
    const ticket = newId('t-');
    tickets[ticket] = { kind, signed: false };
    return [200, { url: `${base}connectors/one-click?ticket=${ticket}`, ticket }];
  }
  if (verb === 'finish') {
    const t = tickets[j.ticket];
    if (!t || t.kind !== kind) return [400, { error: 'sign-in-expired' }];
    if (!t.signed) return [200, { waiting: true }];
    delete tickets[j.ticket];
    return [200, connect({})];
  }
  if (verb === 'disconnect') {
    Object.assign(s, { connected: false, account: null });
    if (data.secrets) delete data.secrets[kind];
    return [200, {}];
  }
  return null;
}

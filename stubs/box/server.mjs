// Stand-in for a box (and for the engine that Vantage's LocalEngine starts on this machine as
// <VANTAGE_ENGINE>/node <VANTAGE_ENGINE>/box/server.mjs). It pairs devices, checks every signed
// request against the device's P-256 key, and answers the cafe, store, setup, calendar, connectors
// and calls paths from its state file, which what it is sent changes.
//   DESK_PORT=47100 DESK_HOST=127.0.0.1 DESK_CONFIG=<dir with box.json> STATE_DIRECTORY=<dir> node stubs/box/server.mjs
// box.json: the box's identity {box, name, trade, colours, runs, pages, tools, secretKey?}.
// state/box-state.json: {devices{id:{publicKey,name}}, owner{id}, cafe{...}, store{...}, calendar{...}, ...}.
// Licences: this stand-in refuses every licence key ("licence-lapsed"); only the pairing that the
// engine on this machine makes, with an empty licence and an account token, is taken.
import crypto from 'node:crypto';
import fs from 'node:fs';
import path from 'node:path';
import { load, keep, serve, collections, connectors, calendar, calendarSources, newId } from '../lib.mjs';

// The box keeps the cafe's own time, the one the program reads its bookings in.
process.env.TZ ??= 'Australia/Melbourne';
const port = process.env.DESK_PORT ?? '47100';
const host = process.env.DESK_HOST ?? '127.0.0.1';
const config = load(path.join(process.env.DESK_CONFIG ?? '.', 'box.json'), {});
const stateDir = process.env.STATE_DIRECTORY ?? '.';
fs.mkdirSync(stateDir, { recursive: true });
const file = path.join(stateDir, 'box-state.json');
const state = load(file, {});
state.devices ??= {};
const save = () => { keep(file, state); keep(path.join(stateDir, 'desk.json'), { owner: state.owner ?? null }); };

function business() {
  return { name: config.name ?? 'Your business', colours: config.colours ?? {}, runs: config.runs ?? [], pages: config.pages ?? [],
    setupNeeded: !!config.setupNeeded, trade: config.trade ?? null, tools: config.tools ?? [] };
}

function pair(j) {
  if (!j || !j.device || !j.device.publicKey) return [400, { error: 'bad-request' }];
  if (j.licence) return [403, { error: 'licence-lapsed' }];
  if (!j.account) return [403, { error: 'needs-owner-link' }];
  if (config.secretKey && j.secretKey !== undefined && j.secretKey.replace(/[\s-]/g, '') !== config.secretKey) return [403, { error: 'key-refused' }];
  const id = newId('d-');
  state.devices[id] = { publicKey: j.device.publicKey, name: j.device.name, kind: j.device.kind, at: Date.now() };
  state.owner ??= { id: j.account.split('.').length === 3 ? JSON.parse(Buffer.from(j.account.split('.')[1], 'base64url')).sub ?? id : id };
  save();
  return [200, { deviceId: id, business: business() }];
}

// The device's signature covers "METHOD\nPATH\nTIME\nhex(sha256(body))" with ECDSA P-256 over SHA-256.
function signedBy(ask) {
  const id = ask.headers['ixterio-device'], time = ask.headers['ixterio-time'], sig = ask.headers['ixterio-signature'];
  const device = id && state.devices[id];
  if (!device || !time || !sig) return null;
  if (Math.abs(Date.now() - Number(time)) > 5 * 60e3) return null;
  const xy = Buffer.from(device.publicKey, 'base64');
  const key = crypto.createPublicKey({ key: { kty: 'EC', crv: 'P-256', x: xy.subarray(0, 32).toString('base64url'), y: xy.subarray(32, 64).toString('base64url') }, format: 'jwk' });
  const hash = crypto.createHash('sha256').update(ask.body).digest('hex');
  const paths = [ask.raw, ask.raw.replace(/^\//, '')];
  return paths.some(p => crypto.verify('sha256', Buffer.from(`${ask.method}\n${p}\n${time}\n${hash}`), { key, dsaEncoding: 'ieee-p1363' }, Buffer.from(sig, 'base64'))) ? id : null;
}

const now = () => new Date().toISOString();

function kitchen(id, action) {
  const o = (state.cafe?.orders ?? []).find(x => x.id === id);
  if (!o) return [404, { error: 'not-found' }];
  const from = { start: 'new', finish: 'making', collect: 'ready' }[action];
  if (!from) return [400, { error: 'bad-request' }];
  if (o.status !== from) return [409, { error: 'moved-on' }];
  if (action === 'start') Object.assign(o, { status: 'making', startedAt: now() });
  if (action === 'finish') Object.assign(o, { status: 'ready', finishedAt: now() });
  if (action === 'collect') Object.assign(o, { status: 'collected', collectedAt: now() });
  return [200, o];
}

// A pre-order still new and due more than 45 minutes from now waits off the board, out of the kitchen's count.
const later = o => o.status === 'new' && Date.parse(o.preorderFor) - Date.now() > 2700e3;

function cafeState() {
  const c = state.cafe ?? {};
  const orders = c.orders ?? [];
  return { settings: { kitchenLimit: c.kitchenLimit ?? null }, load: orders.filter(o => (o.status === 'new' || o.status === 'making') && !later(o)).length,
    wait: c.wait ?? null, orders: orders.filter(o => ['new', 'making', 'ready'].includes(o.status)) };
}

// The cafe home's summary, worked out from the orders kept: those paid today and in the last 7 days
// (takings in cents), the tickets in the kitchen, how long the last 20 finished ones took (paid to
// ready, started to ready, ready to collected), the wait quoted from those (the starting guess in
// cafe.wait until one has finished), what sold most and least in 30 days, and the latest paid orders.
function summary() {
  const c = state.cafe, orders = c.orders ?? [], paidAt = o => o.paidAt ?? o.paid?.at, count = s => orders.filter(o => o.status === s && !later(o)).length;
  const paid = days => orders.filter(o => paidAt(o) && new Date(paidAt(o)) >= new Date(new Date().setHours(0, 0, 0, 0) - (days - 1) * 864e5)).sort((x, y) => paidAt(y).localeCompare(paidAt(x)));
  const day = l => ({ orders: l.length, takings: l.reduce((a, o) => a + (o.totals?.total ?? 0), 0), lastPaidAt: l.length ? paidAt(l[0]) : null });
  const mean = (l, from, to) => (l = l.filter(o => o[from] && o[to]).map(o => (Date.parse(o[to]) - Date.parse(o[from])) / 60e3)).length ? l.reduce((a, m) => a + m, 0) / l.length : null;
  const done = orders.filter(o => o.finishedAt).map(o => ({ ...o, paidAt: paidAt(o) })).sort((x, y) => y.finishedAt.localeCompare(x.finishedAt)).slice(0, 20);
  const collected = done.filter(o => o.collectedAt), open = count('new') + count('making'), waitMinutes = mean(done, 'paidAt', 'finishedAt'), sold = {};
  for (const o of paid(30)) for (const l of o.priced?.lines ?? o.lines ?? []) sold[l.name] = (sold[l.name] ?? 0) + (l.qty ?? 1);
  const items = Object.entries(sold).map(([name, n]) => ({ id: name, name, count: n })).sort((x, y) => y.count - x.count);
  return { currency: c.currency ?? 'AUD', today: day(paid(1)), week: day(paid(7)), kitchen: { new: count('new'), making: count('making'), ready: count('ready') },
    timing: { waitMinutes, cookMinutes: mean(done, 'startedAt', 'finishedAt'), from: done.length },
    wait: { minutes: Math.round(waitMinutes ?? c.wait?.minutes ?? 0), busy: !!c.kitchenLimit && open >= c.kitchenLimit, open, learned: waitMinutes !== null, from: done.length },
    pickup: collected.length ? { minutes: mean(collected, 'finishedAt', 'collectedAt'), from: collected.length, late: collected.filter(o => Date.parse(o.collectedAt) - Date.parse(o.finishedAt) > 10 * 60e3).length } : null,
    popular: { days: 30, top: items.slice(0, 5), least: items.slice(5).slice(-3).reverse() },
    recent: paid(7).slice(0, 8).map(o => ({ id: o.id, name: o.caller?.name ?? null, total: o.totals?.total ?? 0, status: o.status, mode: o.mode ?? null, paidAt: paidAt(o),
      finishedAt: o.finishedAt ?? null, items: (o.priced?.lines ?? o.lines ?? []).map(l => (l.qty > 1 ? `${l.qty}x ` : '') + l.name).join(', ') })) };
}

// Whether a booking held (confirmed, awaiting its deposit or seated) has table t for any of the minutes from at.
const held = (b, t, at, minutes) => b.bookings.some(k => ['confirmed', 'awaiting_deposit', 'seated'].includes(k.status ?? 'confirmed') && (k.tables ?? []).includes(t.id) &&
  new Date(k.at) < new Date(at.getTime() + minutes * 60e3) && new Date(new Date(k.at).getTime() + (k.minutes ?? minutes) * 60e3) > at);

// Bookings: free start times of a day for a party, from the tables that seat it and the bookings held,
// from the lead time on; each names the smallest free table that seats the party.
function times({ size, date, limit = 500, tables }) {
  const b = state.bookings ??= { settings: { tables: [], step: 15, lengths: [{ minutes: 90 }] }, bookings: [], hours: {} };
  const s = b.settings;
  const day = new Date(date + 'T00:00:00');
  const hours = b.hours[['sun', 'mon', 'tue', 'wed', 'thu', 'fri', 'sat'][day.getDay()]] ?? [];
  const minutes = (s.lengths ?? []).find(l => !l.upTo || size <= l.upTo)?.minutes ?? 90;
  const fits = (s.tables ?? []).filter(t => t.seats >= size && (!tables || tables.includes(t.id))).sort((x, y) => x.seats - y.seats);
  const out = [];
  for (const [open, close] of hours) {
    const [oh, om] = open.split(':').map(Number), [ch, cm] = close.split(':').map(Number);
    for (let m = oh * 60 + om; m + minutes <= ch * 60 + cm && out.length < limit; m += s.step ?? 15) {
      const at = new Date(day.getTime() + m * 60e3);
      const free = fits.filter(t => !held(b, t, at, minutes));
      if (free.length && at >= Date.now() + (s.leadMinutes ?? 0) * 60e3) out.push({ at: at.toISOString(), time: `${String(Math.floor(m / 60)).padStart(2, '0')}:${String(m % 60).padStart(2, '0')}`, tables: [free[0].id] });
    }
  }
  return { times: out, minutes, deposit: s.deposit?.on && size >= (s.deposit.fromSize ?? 1) ? s.deposit.perPerson * size : 0, why: out.length ? null : 'no-free-table' };
}

function bookings(ask) {
  const b = state.bookings ??= { settings: { tables: [], step: 15, lengths: [{ minutes: 90 }] }, bookings: [], hours: {}, history: {} };
  b.history ??= {};
  const p = ask.path.split('/').slice(2), j = ask.json || {};
  const log = (id, what) => (b.history[id] ??= []).push({ when: now(), who: 'Vantage', after: what });
  if (ask.method === 'GET' && !p.length) {
    const from = ask.query.from ? new Date(ask.query.from) : null, to = ask.query.to ? new Date(ask.query.to) : null;
    return [200, { settings: b.settings, hours: b.hours, bookings: b.bookings.filter(k => (!from || new Date(k.at) >= from) && (!to || new Date(k.at) < to)) }];
  }
  if (ask.method === 'GET') {
    const k = b.bookings.find(x => x.id === p[0]);
    return k ? [200, { booking: k, history: b.history[k.id] ?? [] }] : [404, { error: 'not-found' }];
  }
  if (p[0] === 'times') return [200, times(j)];
  if (p[0] === 'settings') { b.settings = { ...b.settings, ...j }; return [200, {}]; }
  if (!p.length || p[0] === 'walk-in') {
    const walkIn = p[0] === 'walk-in';
    const at = walkIn ? now() : j.at;
    const date = new Date(at).toLocaleDateString('en-CA');
    const free = walkIn ? (b.settings.tables ?? []).filter(t => t.seats >= j.size && !held(b, t, new Date(at), times({ size: j.size, date }).minutes)).map(t => t.id) : times({ size: j.size, date }).times.find(t => t.at === new Date(at).toISOString())?.tables;
    if (!j.tables && (!free || !free.length)) return [409, { error: 'no-free-table' }];
    const deposit = walkIn ? 0 : times({ size: j.size, date }).deposit;
    const k = { id: newId('b-'), name: j.name ?? 'Walk-in', size: j.size, at, minutes: times({ size: j.size, date }).minutes, status: walkIn ? 'seated' : deposit ? 'awaiting_deposit' : 'confirmed',
      deposit: deposit ? { amount: deposit, paidAt: null, payBy: new Date(Date.now() + (b.settings.deposit?.payWithinMinutes ?? 60) * 60e3).toISOString() } : null,
      tables: j.tables ?? [free[0]], phone: j.phone ?? null, phoneEnd: j.phone ? j.phone.slice(-3) : null, notes: j.notes ?? null, source: 'vantage', seatedAt: walkIn ? at : null };
    b.bookings.push(k); log(k.id, { status: k.status, name: k.name });
    return [200, { booking: k }];
  }
  const k = b.bookings.find(x => x.id === p[0]);
  if (!k) return [404, { error: 'not-found' }];
  const to = { seat: 'seated', finish: 'finished', 'no-show': 'no_show', cancel: 'cancelled' }[p[1]];
  if (to) { k.status = to; if (to === 'seated') k.seatedAt = now(); log(k.id, { status: to }); return [200, { booking: k }]; }
  if (p[1] === 'move') { log(k.id, { at: j.at, movedFrom: k.at }); k.at = j.at; return [200, { booking: k }]; }
  return [404, { error: 'not-found' }];
}

// A store's customer in the shape the program reads: {id, name, email, since, account}.
const customer = c => ({ id: c.id, name: [c.first_name, c.last_name].filter(Boolean).join(' ') || null, email: c.email ?? null,
  since: c.created_at ?? null, account: c.has_account ?? null });
// An order and a product likewise; the store keeps its amounts in cents, the program reads them in the currency's units.
const order = o => ({ id: o.id, number: o.display_id ?? null, at: o.created_at ?? null, status: o.status ?? null, paid: o.payment_status ?? null,
  shipped: o.fulfillment_status ?? null, currency: o.currency_code ?? null, customer: o.customer ? customer(o.customer).name : null, email: o.email ?? null,
  total: o.total == null ? null : o.total / 100, items: o.items?.length ?? null });
// A product's price is its lowest variant's, and its stock that of the variants whose stock is kept (none kept: not tracked).
const product = (p, v = p.variants ?? [], prices = v.flatMap(x => x.prices ?? []).map(x => x.amount), kept = v.filter(x => x.manage_inventory !== false && x.inventory_quantity != null)) => ({
  id: p.id, title: p.title, status: p.status ?? null, image: p.thumbnail ?? null, variants: p.variants?.length ?? null, price: prices.length ? Math.min(...prices) / 100 : null,
  stock: kept.length ? kept.reduce((a, x) => a + x.inventory_quantity, 0) : null });

async function store(ask) {
  const s = state.store ??= {};
  const what = ask.path.split('/')[1];
  if (ask.method === 'POST' && what === 'connect') {
    const { address, key } = ask.json || {};
    if (!address || !/^https?:\/\/[^\s]+$/.test(address)) return [400, { error: 'bad-address' }];
    if (!key) return [400, { error: 'no-key' }];
    try {
      const r = await fetch(address.replace(/\/?$/, '/') + 'admin/products', { headers: { Authorization: `Basic ${Buffer.from(key + ':').toString('base64')}`, 'x-medusa-access-token': key } });
      if (r.status === 401 || r.status === 403) return [403, { error: 'store-key-refused' }];
      if (!r.ok) return [400, { error: 'not-a-medusa-store' }];
    } catch { return [502, { error: 'store-unreachable' }]; }
    Object.assign(s, { address, key });
    return [200, {}];
  }
  if (!s.address) return [409, { error: 'store-not-connected' }];
  const got = await fetch(s.address.replace(/\/?$/, '/') + 'admin/' + what, { headers: { 'x-medusa-access-token': s.key } }).catch(() => null);
  if (!got || !got.ok) return [502, { error: 'store-unreachable' }];
  const j = await got.json();
  const list = (j[what] ?? []).map(x => ({ customers: customer, orders: order, products: product })[what]?.(x) ?? x);
  return [200, { count: j.count ?? list.length, [what]: list }];
}

// The setup call: the times offered ({start, end} in ms, kept in state.setup.slots) grouped by day,
// and the one booked.
function setup(ask) {
  const s = state.setup ??= { slots: [], booked: null };
  const taken = at => s.booked && s.booked.start === at;
  if (ask.path === 'setup/connect-slots') {
    const days = {};
    for (const slot of s.slots.filter(x => !taken(x.start) && x.start > Date.now())) (days[new Date(slot.start).toISOString().slice(0, 10)] ??= []).push(slot);
    return [200, { days: Object.entries(days).sort().map(([date, slots]) => ({ date, slots })), booked: s.booked ? { start: s.booked.start, end: s.booked.end } : null }];
  }
  if (ask.path === 'setup/connect-book') {
    const j = ask.json || {};
    const slot = s.slots.find(x => x.start === j.start);
    if (!slot || taken(j.start)) return [409, { error: 'That time has just gone. Pick another.' }];
    s.booked = { ...slot, tools: j.tools ?? [], free: !!j.free, price: j.price ?? 0 };
    return [200, { booked: s.booked }];
  }
  return null;
}

const watchers = new Set();

serve(port, host, async ask => {
  const { method, path: p } = ask;
  if (p === '.well-known/ixterio-box') return [200, { new: Object.keys(state.devices).length === 0 }];
  if (p === 'pair' && method === 'POST') return pair(ask.json);
  // The one-click page is opened in the person's browser, which signs nothing.
  if (p === 'connectors/one-click') { const done = connectors(state, ask, ''); save(); return done; }
  if (p === 'calendar/outlook/device') { const done = calendarSources(state, ask, ''); save(); return done; }
  const device = signedBy(ask);
  if (!device) return [401, { error: 'unknown-device' }];
  let out;
  if (p === 'identity') out = [200, { ...business(), box: config.box ?? null, device }];
  else if (p === 'licence/watch') {
    out = await new Promise(done => { const w = () => done([200, { state: 'ok' }]); watchers.add(w); setTimeout(() => { watchers.delete(w); w(); }, 60e3); });
  } else if (p === 'cafe/state') out = state.cafe ? [200, cafeState()] : [404, { error: 'no-cafe' }];
  else if (p === 'cafe/limit') {
    const n = ask.json?.limit;
    out = Number.isInteger(n) && n >= 1 && n <= 200 ? [200, { limit: (state.cafe ??= {}).kitchenLimit = n }] : [400, { error: 'bad-limit' }];
  } else if (p.startsWith('cafe/kitchen/')) out = kitchen(p.split('/')[2], p.split('/')[3]);
  else if (p === 'cafe/summary') out = state.cafe ? [200, summary()] : [404, { error: 'no-cafe' }];
  else if (p.startsWith('cafe/orders/')) {
    const o = (state.cafe?.orders ?? []).find(x => x.id === p.slice('cafe/orders/'.length));
    out = o ? [200, o] : [404, { error: 'not-found' }];
  } else if (p.startsWith('cafe/bookings')) out = bookings(ask);
  else if (p.startsWith('store/')) out = await store(ask);
  else if (p.startsWith('setup/')) out = setup(ask);
  else if (p === 'calendar' || p.startsWith('calendar/events')) out = calendar(state, ask);
  else out = connectors(state, ask, `http://${host}:${port}/`) ?? (p.startsWith('calendar/') ? calendarSources(state, ask, `http://${host}:${port}/`) : null) ?? collections(state, ask);
  if (method !== 'GET') save();
  return out;
}, 'box stand-in');

// Stand-in for the house hub that Vantage reaches through AgentsApi and Route (House.address and
// house/key under VANTAGE_HOME). It answers from one JSON data file and keeps what it is sent there.
//   node stubs/hub.mjs <port> <data.json>
// The data file holds "key" (the access key it accepts), "identity" (what api/identity answers) and
// the collections the pages read, by path ("businesses", "agents", "calls", "mail", ...). Paths asked
// with ?business=<id> use data.byBusiness[<id>] when the file has one; a call's recording is
// files["calls/<id>/audio"] (base64), as agents' pictures are files["profiles/.../image"] and a mail's
// attachments files["mail/<id>/parts/<part>"]. The money tools' actions
// (sending, cards, payments: the connectors/... paths below) change those collections as the tools
// would; a money tool's exchange rates are "rates" {"AUD:USD": 0.65}. The calendar is "calendar",
// answered as a box's (lib.mjs).
import { load, keep, serve, collections, connectors, calendar, calendarSources, newId } from './lib.mjs';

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

// ── Money: sending (payees, the name check, pay, move, schedules), cards and payments ──
// The tool's own records stand in the data file, under the paths the pages read:
//   "connectors/<kind>/money/payees/all" {accounts[{id,name,currency,balance}], payees[], waiting[]}: one tool's book;
//   "connectors/payees" {payees[{id,name,business,ways,email,in[kinds],tools{kind: the tool's payee id}}],
//     leftovers[]}: the payee book;
//   "connectors/transfers" {transfers[]} and "connectors/schedules" {schedules[]};
//   "connectors/together/cards" (or "connectors/<kind>/money") and "connectors/together/payments";
//   "connectors/<kind>/money/accounts/all" and ".../transactions/all", which a payment or a move changes.
// "holders" lists who holds each account ({bsb, account, name} or {payid, name}): the name check
// compares the typed name with it. "bsbs" maps a BSB's six digits to {bank, branch, state,
// takesTransfers, merged, movedTo}. An immediate payment is paid "settleSeconds" (default 2) after
// it is made. Mail sent for the payments (pay links, receipts) is kept in "outbox"; "mailConnected":
// false refuses it.
const tools = { airwallex: 'Airwallex', wise: 'Wise Business', revolutcards: 'Revolut Business', stripe: 'Stripe', revolut: 'Revolut' };
const sydneyDay = (t = new Date()) => new Intl.DateTimeFormat('en-CA', { timeZone: 'Australia/Sydney' }).format(t);
const no = (code, error, detail) => [code, detail ? { error, detail } : { error }];
const digits = s => String(s ?? '').replace(/\D/g, '');
const round2 = n => Math.round(Number(n) * 100) / 100;

// Words of a name as the banks compare them: lower case, no punctuation, no "pty"/"ltd".
const nameWords = s => String(s ?? '').toLowerCase().replace(/[^a-z0-9 ]+/g, ' ').split(/\s+/).filter(w => w && !['pty', 'ltd', 'limited'].includes(w));

// "matched" when the words are the same; "close_match" when one word differs, a word is given
// only by its initial, or one word is left out; else "not_matched".
function compareNames(typed, held) {
  const a = nameWords(typed), b = nameWords(held);
  if (a.join(' ') === b.join(' ')) return 'matched';
  const initial = (x, y) => x.length === 1 && y.startsWith(x) || y.length === 1 && x.startsWith(y);
  if (a.length === b.length) {
    const off = a.filter((w, i) => w !== b[i]);
    const full = a.filter((w, i) => w !== b[i] && !initial(w, b[i])).length;
    if (off.length && full <= 1 && off.length < a.length) return 'close_match';
  } else if (Math.abs(a.length - b.length) === 1) {
    const [short, long] = a.length < b.length ? [a, b] : [b, a];
    let i = 0;
    for (const w of long) if (w === short[i]) i++;
    if (i === short.length && short.length) return 'close_match';
  }
  return 'not_matched';
}

function holderOf(d, j) {
  const list = d.holders ?? [];
  if (j.payid) {
    const v = typeof j.payid === 'object' ? j.payid.value : j.payid;
    return list.find(h => h.payid && String(h.payid).toLowerCase() === String(v).toLowerCase());
  }
  return list.find(h => digits(h.bsb) === digits(j.bsb) && digits(h.account) === digits(j.account));
}

// A check made of these very details that found the account and a name like the one typed.
const checked = (d, j) => (d.checks ?? []).some(c => c.id === j.check && ['matched', 'close_match'].includes(c.result)
  && c.bsb === digits(j.bsb) && c.account === digits(j.account));

const bookOf = d => d['connectors/payees'] ??= { payees: [], leftovers: [] };
const toolBook = (d, kind) => d[`connectors/${kind}/money/payees/all`] ??= { accounts: [], payees: [], waiting: [] };
const transfersOf = d => (d['connectors/transfers'] ??= { transfers: [] }).transfers;
const schedulesOf = d => (d['connectors/schedules'] ??= { schedules: [] }).schedules;

function wayOf(d, j, id) {
  if (j.payid) {
    const p = typeof j.payid === 'object' ? j.payid : { type: 'email', value: j.payid };
    return { id, currency: 'AUD', label: `PayID ${p.value}`, country: 'AU', kind: 'payid', payid: p, only: ['airwallex'] };
  }
  const b = digits(j.bsb), a = digits(j.account);
  return { id, currency: 'AUD', label: `BSB ${b.slice(0, 3)}-${b.slice(3)}, account ending ${a.slice(-4)}`, country: 'AU',
    kind: 'local', bank: d.bsbs?.[b]?.bank ?? null };
}

// Pays move on: a payment still processing is sent once settleSeconds have passed, and its
// remittance email goes then.
function settle(d) {
  const after = (d.settleSeconds ?? 2) * 1000;
  for (const t of d['connectors/transfers']?.transfers ?? []) {
    if (t.status === 'processing' && Date.now() - Date.parse(t.at) >= after) {
      t.status = 'sent'; t.paidAt = new Date().toISOString();
      if (t.remit?.state === 'waiting') { t.remit.state = 'sent'; t.remit.at = t.paidAt; }
      const x = d[`connectors/${t.kind}/money/transactions/all`]?.items?.find(y => y.id === t.id);
      if (x) Object.assign(x, { status: t.status, remit: x.remit && { ...x.remit, state: t.remit.state, at: t.remit.at } });
    }
  }
}

// A payment or a move as the tool's Accounts read it: the accounts it left and reached, and what is
// held in their currencies, change by its amount, and it is the newest of the transactions.
function booked(d, kind, t, from, to) {
  const accounts = d[`connectors/${kind}/money/accounts/all`], lines = d[`connectors/${kind}/money/transactions/all`] ??= { items: [], waiting: [] };
  for (const [a, n] of [[from, -t.amount], [to, t.amount]].filter(x => x[0])) {
    const row = accounts?.details?.find(x => x.id === a.id), h = accounts?.currencies?.find(x => x.currency === (a.currency ?? t.currency));
    if (row) row.balance = row.balance && typeof row.balance === 'object' ? { ...row.balance, available: round2(row.balance.available + n) } : round2((row.balance ?? 0) + n);
    if (h) h.available = round2(h.available + n);
  }
  (lines.items ??= []).unshift({ id: t.id, at: t.at, amount: -t.amount, currency: t.currency, kind: to ? 'move' : 'payment',
    title: to ? `${from.name} to ${to.name}` : t.name, status: t.status, note: t.reference || null, account: from.id, to: to?.id ?? null,
    after: from.balance, remit: t.remit && { to: t.remit.to, state: t.remit.state, files: t.files.map(f => ({ name: f.name, id: t.id })) } });
}

function payState(t) {
  return { state: { sent: 'paid', failed: "didn't go", returned: 'sent back', cancelled: "didn't go" }[t.status] ?? 'on its way', at: t.paidAt ?? t.at };
}

function sendAct(d, kind, verb, j) {
  const tool = toolBook(d, kind), book = bookOf(d), name = tools[kind] ?? kind;
  if (verb === 'check') {
    if (!j.name) return no(400, 'missing', 'name');
    const h = holderOf(d, j);
    const check = { id: newId('chk_'), kind, name: j.name, bsb: digits(j.bsb), account: digits(j.account), payid: j.payid ?? null };
    if (j.payid) check.result = 'cannot_be_checked';
    else if (!h) Object.assign(check, { result: 'not_matched', reason: 'account_does_not_exist' });
    else check.result = compareNames(j.name, h.name);
    if (check.result === 'close_match') check.held = h.name;
    if (check.result === 'not_matched' && !check.reason) check.reason = 'not_matched';
    (d.checks ??= []).push(check);
    return [200, { done: 'check', id: check.id, result: check.result, reason: check.reason ?? null, name: check.held ?? null, payid: !!j.payid }];
  }
  if (verb === 'payee') {
    if (!j.name || !(j.payid || (j.bsb && j.account))) return no(400, 'missing', 'name and account');
    if (j.payid && kind !== 'airwallex') return no(400, 'payid-not-in-tool');
    if (j.noCheck !== 'confirmed' && !checked(d, j)) return no(400, 'missing', 'a name check, or your tick that the details are theirs');
    const toolId = newId('ben_'), bookId = newId('bp_');
    const payee = { id: toolId, name: j.name, business: j.business === 'true', ways: [wayOf(d, j, toolId)] };
    tool.payees.push(payee);
    book.payees.push({ id: bookId, name: j.name, business: j.business === 'true', ways: [wayOf(d, j, bookId)], in: [kind], tools: { [kind]: toolId } });
    return [200, { done: 'payee', id: toolId, to: toolId, book: bookId }];
  }
  if (verb === 'move') {
    const from = tool.accounts.find(a => a.id === j.from), to = tool.accounts.find(a => a.id === j.to);
    const amount = Number(j.amount);
    if (!from || !to) return no(404, 'not-found');
    if (!(amount > 0) || from.balance < amount) return no(400, 'service-said-400', `not enough in ${from.name}`);
    from.balance = round2(from.balance - amount); to.balance = round2(to.balance + amount);
    const t = { id: newId('tx_'), kind, toolName: name, name: to.name, amount, currency: j.currency, at: new Date().toISOString(),
      reference: j.reference, status: 'sent', key: j.key };
    transfersOf(d).unshift(t);
    booked(d, kind, t, from, to);
    return [200, { done: 'move', id: t.id, state: 'arrived' }];
  }
  if (verb !== 'pay') return no(400, 'unknown-action');
  const again = transfersOf(d).find(t => j.key && t.key === j.key) ?? schedulesOf(d).find(s => j.key && s.key === j.key);
  if (again) return [200, again.next ? { done: 'scheduled', id: again.id, next: again.next, repeat: again.repeat ?? null } : { done: 'pay', id: again.id, ...payState(again), remit: again.remit ?? null }];
  let payee, added = false;
  if (j.book) {
    const bp = book.payees.find(p => p.id === j.book);
    if (!bp) return no(404, 'not-found');
    if (!(bp.in ?? []).includes(kind)) {
      if (j.addTo !== 'yes') return no(409, 'payee-not-in-tool', name);
      const toolId = newId('ben_');
      tool.payees.push({ id: toolId, name: bp.name, business: bp.business, ways: bp.ways.map(w => ({ ...w, id: toolId })) });
      (bp.in ??= []).push(kind); (bp.tools ??= {})[kind] = toolId; added = true;
    }
    payee = bp;
  } else payee = tool.payees.find(p => p.id === j.payee);
  if (!payee) return no(404, 'not-found');
  const from = tool.accounts.find(a => a.id === j.from);
  if (!from) return no(404, 'not-found');
  const amount = Number(j.amount);
  const remit = j.remit === 'yes' && j.email ? { to: j.email, state: 'waiting', message: j.message ?? null } : null;
  const files = j.files ? JSON.parse(j.files).map(f => ({ name: f.filename, content: f.content })) : [];
  const repeat = j.repeat ? JSON.parse(j.repeat) : null;
  if (j.when && (j.when > sydneyDay() || repeat)) {
    const s = { id: newId('sch_'), kind, toolName: name, name: payee.name, amount, currency: j.currency, fromName: from.name,
      reference: j.reference, next: j.when, repeat, remit: !!remit, paused: false, skipping: null, key: j.key, payee: payee.id };
    schedulesOf(d).push(s);
    return [200, { done: 'scheduled', id: s.id, next: s.next, repeat, remit: remit && { to: remit.to, state: 'waiting' }, added }];
  }
  if (!(amount > 0) || from.balance < amount) return no(400, 'service-said-400', `not enough in ${from.name}`);
  from.balance = round2(from.balance - amount);
  const t = { id: newId('tx_'), kind, toolName: name, name: payee.name, amount, currency: j.currency, at: new Date().toISOString(),
    reference: j.reference, status: 'processing', key: j.key, remit, files };
  transfersOf(d).unshift(t);
  booked(d, kind, t, from);
  return [200, { done: 'pay', id: t.id, ...payState(t), remit: remit && { to: remit.to, state: remit.state }, added }];
}

function payeesAct(d, parts, j) {
  const book = bookOf(d);
  if (parts[0] === 'leftovers') {
    const [, k, p] = parts;
    const before = book.leftovers.length;
    book.leftovers = book.leftovers.filter(l => !(l.kind === k && l.payee === p));
    const tb = d[`connectors/${k}/money/payees/all`];
    if (tb) tb.payees = tb.payees.filter(x => x.id !== p);
    return before === book.leftovers.length ? no(404, 'not-found') : [200, { done: 'removed', id: p, note: `Taken out of ${tools[k] ?? k}.` }];
  }
  const [id, verb] = parts;
  const bp = book.payees.find(p => p.id === id);
  if (!bp) return no(404, 'not-found');
  const held = (bp.in ?? []).map(k => tools[k] ?? k).join(' and ');
  if (verb === 'delete') {
    book.payees.splice(book.payees.indexOf(bp), 1);
    for (const k of bp.in ?? []) { const tb = toolBook(d, k); tb.payees = tb.payees.filter(x => x.id !== bp.tools?.[k] && x.name !== bp.name); }
    return [200, { done: 'payeedelete', id, note: held ? `Taken off your payees and out of ${held}.` : 'Taken off your payees.' }];
  }
  if (verb !== 'edit') return no(400, 'unknown-action');
  const newWay = j.payid || (j.bsb && j.account);
  if (newWay && j.noCheck !== 'confirmed' && !checked(d, j))
    return no(400, 'missing', 'a name check, or your tick that the details are theirs');
  const change = p => {
    if (j.name) p.name = j.name;
    if (j.business) p.business = j.business === 'true';
    if (newWay) p.ways = [wayOf(d, j, p.ways?.[0]?.id ?? p.id)];
  };
  change(bp);
  for (const k of bp.in ?? []) { const tp = toolBook(d, k).payees.find(x => x.id === bp.tools?.[k]); if (tp) change(tp); }
  return [200, { done: 'payeeedit', id, note: held ? `Changed in your payees and in ${held}.` : 'Changed in your payees.' }];
}

function scheduleAct(d, id, verb) {
  const list = schedulesOf(d), s = list.find(x => x.id === id);
  if (!s) return no(404, 'not-found');
  if (verb === 'pause') { s.paused = true; return [200, { done: 'paused', id, note: 'Paused. Nothing is paid until you resume it.' }]; }
  if (verb === 'resume') { s.paused = false; s.skipping = null; return [200, { done: 'resumed', id, note: `Resumed. Next payment ${s.next}.` }]; }
  if (verb === 'skip') { s.skipping = s.next; return [200, { done: 'skipped', id, note: `Skipping ${s.next}. The one after keeps its date.` }]; }
  if (verb === 'cancel') { list.splice(list.indexOf(s), 1); return [200, { done: 'cancelled', id, note: 'Stopped. Nothing more will be paid.' }]; }
  return no(400, 'unknown-action');
}

// The cards page that holds [src]'s cards: the merged one, else the tool's own.
const cardPage = (d, src) => d['connectors/together/cards'] ?? d[`connectors/${src}/money`];
// The payments page: the merged one, else Stripe's own.
const payPage = d => d['connectors/together/payments'] ?? d['connectors/stripe/money'];

function limitsFrom(rows, used, prior = []) {
  return rows.map(l => {
    const amount = Number(l.amount);
    if (l.interval === 'PER_TRANSACTION') return { interval: l.interval, amount };
    const old = prior.find(p => p.interval === l.interval);
    const spent = old && old.remaining != null ? old.amount - old.remaining : used;
    return { interval: l.interval, amount, remaining: Math.max(0, round2(amount - spent)) };
  });
}

function setLimits(c, limits) {
  c.limits = limits;
  c.perCharge = limits.find(l => l.interval === 'PER_TRANSACTION')?.amount ?? null;
  c.period = limits.find(l => l.interval !== 'PER_TRANSACTION') ?? null;
}

function applyControls(c, k) {
  if (Array.isArray(k.limits)) setLimits(c, limitsFrom(k.limits, c.used ?? 0, c.limits ?? (c.period ? [c.period] : [])));
  if (k.currency) c.currency = k.currency;
  if ('from' in k) c.from = k.from || null;
  if ('to' in k) c.to = k.to || null;
  if (Array.isArray(k.merchants)) c.merchantIds = k.merchants;
  if (Array.isArray(k.categories)) c.categories = k.categories;
  if (Array.isArray(k.contacts)) c.contacts = k.contacts;
  if (k.types) c.types = { ...(c.types ?? {}), ...k.types };
}

function cardAct(d, src, verb, j) {
  const page = cardPage(d, src);
  if (!page) return no(409, 'not-connected');
  page.cards ??= [];
  if (verb === 'newcard') {
    const again = page.cards.find(c => j.key && c.key === j.key);
    if (again) return [200, { done: 'newcard', id: again.id, amount: again.period?.amount ?? null }];
    if (!j.name) return no(400, 'missing', 'a name');
    const amount = Number(j.amount ?? 0), physical = j.physical === 'true';
    const c = { id: newId('card_'), name: j.name, last4: String(1000 + page.cards.length * 731 % 9000), brand: 'VISA',
      status: physical ? 'pending' : 'active', currency: j.currency ?? 'AUD', used: 0, purpose: j.purpose ?? null, holder: j.holder ?? null,
      singleUse: j.single === 'true', employee: physical || j.employee === 'true', formFactor: physical ? 'physical' : 'virtual',
      at: new Date().toISOString(), source: src, key: j.key };
    setLimits(c, limitsFrom(j.limits ? JSON.parse(j.limits) : amount > 0 ? [{ interval: j.interval ?? 'MONTHLY', amount }] : [], 0));
    if (j.contacts) c.contacts = JSON.parse(j.contacts);
    if (j.controls) applyControls(c, JSON.parse(j.controls));
    page.cards.unshift(c);
    return [200, { done: 'newcard', id: c.id, amount }];
  }
  const c = page.cards.find(x => x.id === j.card && (x.source ?? src) === src);
  if (!c) return no(404, 'not-found');
  if (c.status === 'closed') return no(400, 'service-said-400', 'this card is closed');
  switch (verb) {
    case 'freeze': c.status = 'frozen'; break;
    case 'unfreeze': c.status = 'active'; break;
    case 'close': c.status = 'closed'; break;
    case 'rename': if (!j.name) return no(400, 'missing', 'a name'); c.name = j.name; break;
    case 'purpose': c.purpose = j.purpose; break;
    case 'controls': applyControls(c, j.controls ?? {}); break;
    case 'limit': {
      const amount = Number(j.amount), per = j.perCharge != null ? Math.min(Number(j.perCharge), amount) : c.perCharge != null ? Math.min(c.perCharge, amount) : null;
      setLimits(c, [...(per != null ? [{ interval: 'PER_TRANSACTION', amount: per }] : []),
        { interval: j.interval ?? c.period?.interval ?? 'MONTHLY', amount, remaining: Math.max(0, round2(amount - (c.used ?? 0))) }]);
      break;
    }
    case 'templimit': {
      if (c.temp) return no(400, 'service-said-400', 'this card already has a temporary limit');
      const amount = Number(j.amount);
      const was = c.temp?.was ?? c.limits ?? (c.period ? [c.period] : []);
      const main = was.find(l => l.interval !== 'PER_TRANSACTION');
      if (!main) return no(400, 'service-said-400', 'this card has no limit to raise');
      if (!(amount > main.amount)) return no(400, 'service-said-400', 'a temporary limit must be above the card\'s own');
      setLimits(c, was.map(l => l.interval === main.interval ? { interval: l.interval, amount, remaining: Math.max(0, round2(amount - (c.used ?? 0))) }
        : l.interval === 'PER_TRANSACTION' && l.amount < amount ? { interval: l.interval, amount } : l));
      c.temp = { amount, until: j.until, normal: main.amount, was };
      break;
    }
    case 'tempoff': {
      if (!c.temp) return no(400, 'service-said-400', 'this card has no temporary limit');
      setLimits(c, limitsFrom(c.temp.was, c.used ?? 0));
      c.temp = null;
      break;
    }
    default: return no(400, 'unknown-action');
  }
  return [200, { done: verb, id: c.id }];
}

function payAct(d, src, verb, j) {
  const page = payPage(d);
  if (!page) return no(409, 'not-connected');
  const find = (k, id) => (page[k] ??= []).find(x => x.id === id);
  const now = new Date().toISOString();
  switch (verb) {
    case 'refund': {
      const p = find('payments', j.charge);
      if (!p) return no(404, 'not-found');
      const left = round2(p.amount - (p.refunded ?? 0)), amount = Number(j.amount);
      if (!(amount > 0) || amount > left) return no(400, 'service-said-400', `at most ${left} can be refunded`);
      p.refunded = round2((p.refunded ?? 0) + amount); p.status = p.refunded >= p.amount ? 'refunded' : 'part';
      (p.refunds ??= []).push({ amount, reason: j.reason, at: now });
      return [200, { done: 'refund', id: p.id, amount }];
    }
    case 'paylink': {
      const l = { id: newId('plink_'), url: `http://127.0.0.1/pay/${newId()}`, active: true, amount: Number(j.amount), what: j.what,
        who: j.who ?? null, reusable: false, source: src, currency: j.currency ?? page.currency, discounts: !!j.discounts };
      (page.links ??= []).unshift(l);
      return [200, { done: 'paylink', id: l.id, url: l.url, amount: l.amount }];
    }
    case 'receipt': {
      const p = find('payments', j.charge);
      if (!p) return no(404, 'not-found');
      if (!j.email) return no(400, 'missing', 'email');
      (d.outbox ??= []).push({ to: j.email, subject: `Receipt for ${p.what ?? 'your payment'}`, charge: p.id, at: now });
      p.receipt = now;
      return [200, { done: 'receipt', id: p.id, email: j.email }];
    }
    case 'fixcard': {
      const s = find('subscriptions', j.subscription);
      if (!s) return no(404, 'not-found');
      if (s.status !== 'late') return no(400, 'nothing-owing');
      return [200, { done: 'fixcard', id: s.id, url: `http://127.0.0.1/card/${s.id}`, email: s.email ?? null, name: s.who ?? null,
        owingCents: Math.round(s.amount * 100), currency: s.currency ?? page.currency }];
    }
    case 'linkoff': { const l = find('links', j.link); if (!l) return no(404, 'not-found'); l.active = false; return [200, { done: 'linkoff', id: l.id }]; }
    case 'invoice': {
      const lines = (j.lines ?? []).map(l => ({ what: l.what, cents: Math.round(Number(l.cents)) }));
      const net = lines.reduce((a, l) => a + l.cents, 0), gstCents = j.gst ? Math.round(net / 10) : 0;
      const v = { id: newId('in_'), number: `INV-${String((page.invoices ?? []).length + 1).padStart(4, '0')}`, who: j.customer?.name ?? null,
        email: j.customer?.email, what: lines[0]?.what ?? null, lines, totalCents: net + gstCents, gstCents, owingCents: net + gstCents,
        currency: String(j.currency ?? page.currency ?? 'aud').toUpperCase(), status: 'due', sentAt: now,
        dueAt: new Date(Date.now() + Number(j.dueDays ?? 14) * 86400e3).toISOString(), quote: j.quote ?? null };
      (page.invoices ??= []).unshift(v);
      return [200, { done: 'invoice', id: v.id, invoice: v }];
    }
    case 'remind': {
      const v = find('invoices', j.invoice);
      if (!v) return no(404, 'not-found');
      if (v.status === 'paid') return no(400, 'service-said-400', 'this invoice is paid');
      (v.reminders ??= []).push(now);
      return [200, { done: 'remind', id: v.id, email: v.email }];
    }
    case 'discount': {
      if ((page.discounts ?? []).some(c => c.code === j.code && c.status === 'on')) return no(400, 'service-said-400', `${j.code} is already in use`);
      const c = { id: newId('promo_'), code: j.code, percent: j.kind === 'percent' ? Number(j.percent) : null, cents: j.kind === 'amount' ? Number(j.cents) : null,
        currency: j.currency ?? null, used: 0, newCustomersOnly: !!j.newCustomersOnly, endsAt: j.endsAt ?? null, status: 'on' };
      (page.discounts ??= []).unshift(c);
      return [200, { done: 'discount', id: c.id, code: c }];
    }
    case 'discountoff': { const c = find('discounts', j.code); if (!c) return no(404, 'not-found'); c.status = 'off'; return [200, { done: 'discountoff', id: c.id }]; }
    case 'pause': case 'resume': case 'cancel': {
      const s = find('subscriptions', j.subscription);
      if (!s) return no(404, 'not-found');
      if (verb === 'pause') { s.status = 'paused'; s.resumes = j.until ?? null; }
      else if (verb === 'resume') { s.status = 'active'; s.resumes = null; }
      else { s.status = 'ending'; s.endedAt = s.next ?? null; }
      return [200, { done: verb, id: s.id, ends: verb === 'cancel' ? s.next ?? null : null }];
    }
    case 'accept': case 'evidence': {
      const x = find('disputes', j.dispute);
      if (!x) return no(404, 'not-found');
      if (x.answer === false) return no(400, 'service-said-400', 'this dispute has been answered');
      x.answer = false;
      if (verb === 'accept') x.status = 'lost';
      else { if (!j.text) return no(400, 'missing', 'the evidence'); x.submitted = true; x.status = 'under_review'; x.evidence = { text: j.text, files: (j.files ?? []).map(f => f.name) }; }
      return [200, { done: verb, id: x.id }];
    }
    case 'payout': {
      const bal = page.balance ?? (page.balances ?? []).find(b => b.source === 'stripe');
      const amount = Number(j.amount);
      if (!bal || !(amount > 0) || amount > bal.ready) return no(400, 'service-said-400', 'nothing that much is ready to pay out');
      bal.ready = round2(bal.ready - amount);
      const arrives = new Date(Date.now() + 86400e3).toISOString();
      const p = { id: newId('po_'), amount, currency: String(j.currency ?? 'aud').toUpperCase(), at: arrives, status: 'coming', automatic: false, source: src };
      // It is made of what the source took that no payout has held yet, less refunds and fees; the
      // rest came from, or stays in, the balance.
      const ins = (page.payments ?? []).filter(x => (x.source ?? 'stripe') === src && !x.payout && ['paid', 'part', 'refunded'].includes(x.status));
      const sum = k => round2(ins.reduce((a, x) => a + (x[k] ?? 0), 0)), rest = round2(amount - sum('amount') + sum('refunded') + sum('fee'));
      const count = (n, w) => `${n} ${w}${n === 1 ? '' : 's'}`;
      for (const x of ins) x.payout = p.id;
      Object.assign(p, { charges: ins.map(x => x.id), lines: [[count(ins.length, 'payment'), sum('amount')], [count(ins.filter(x => x.refunded).length, 'refund'), -sum('refunded')],
        [`${tools[src] ?? src}'s fees`, -sum('fee')], [rest < 0 ? 'Kept in your balance' : 'From your balance before', rest]].filter(l => l[1]) });
      (page.payouts ??= []).unshift(p);
      return [200, { done: 'payout', id: p.id, amount, arrives }];
    }
  }
  return no(400, 'unknown-action');
}

// Sends a pay link by email: the mail is kept in the data's "outbox", and the link is marked sent.
function mailLink(d, j) {
  const page = payPage(d) ?? {};
  if (d.mailConnected === false) return no(400, 'mail-not-connected');
  if (!j.to) return no(400, 'missing', 'to');
  const remindAt = j.remind ? new Date(Date.now() + 3 * 86400e3).toISOString() : null;
  (d.outbox ??= []).push({ to: j.to, name: j.name, subject: j.subject, body: j.body, link: j.link, at: new Date().toISOString() });
  const l = (page.links ?? []).find(x => x.id === j.link);
  if (l) { l.sentTo = j.to; l.remindAt = remindAt; }
  return [200, { sent: true, to: j.to, remindAt }];
}

const cardVerbs = new Set(['newcard', 'freeze', 'unfreeze', 'close', 'rename', 'purpose', 'controls', 'limit', 'templimit', 'tempoff']);

function money(ask, d) {
  const { method, path } = ask, j = ask.json || {};
  settle(d);
  let m;
  if ((m = path.match(/^connectors\/bsb\/(\d{6})$/))) {
    const b = d.bsbs?.[m[1]], bsb = `${m[1].slice(0, 3)}-${m[1].slice(3)}`;
    return [200, b ? { found: true, bsb, ...b } : { found: false, bsb }];
  }
  if ((m = path.match(/^connectors\/([^/]+)\/money\/payment\/(.+)$/))) {
    const t = transfersOf(d).find(x => x.id === m[2] && x.kind === m[1]);
    return t ? [200, payState(t)] : no(404, 'not-found');
  }
  if ((m = path.match(/^connectors\/transfers\/([^/]+)\/(.+)$/))) {
    const t = transfersOf(d).find(x => x.id === m[2] && x.kind === m[1]);
    return t ? [200, { transfer: t }] : no(404, 'not-found');
  }
  if ((m = path.match(/^connectors\/stripe\/money\/payout\/(.+)$/)) && method === 'GET') {
    const p = (payPage(d)?.payouts ?? []).find(x => x.id === m[1] && x.lines);
    if (p) return [200, { id: p.id, lines: p.lines, charges: p.charges ?? [] }];
  }
  if ((m = path.match(/^connectors\/([^/]+)\/money\/remitfile\/(.+)$/))) {
    const f = transfersOf(d).find(x => x.id === m[2] && x.kind === m[1])?.files?.[0];
    return f ? [200, { name: f.name, content: f.content }] : no(404, 'not-found');
  }
  if (path.match(/^connectors\/[^/]+\/money\/rate$/)) {
    // From the data's rates {"AUD:USD": 0.65}: the one asked, or the other way round's inverse.
    const [f, t] = String(ask.query.q ?? '').split(':'), r = d.rates?.[`${f}:${t}`] ?? (d.rates?.[`${t}:${f}`] && 1 / d.rates[`${t}:${f}`]);
    return r ? [200, { rate: r }] : no(404, 'no-rate');
  }
  if ((m = path.match(/^connectors\/([^/]+)\/money\/controls\/(.+)$/))) {
    const c = (cardPage(d, m[1])?.cards ?? []).find(x => x.id === m[2] && (x.source ?? m[1]) === m[1]);
    if (!c) return no(404, 'not-found');
    const brands = cardPage(d, m[1]).merchants ?? [];
    return [200, { id: c.id, currency: c.currency, limits: c.limits ?? (c.period ? [c.period] : []), from: c.from ?? null, to: c.to ?? null,
      categories: c.categories ?? [], types: c.types ?? null, contacts: c.contacts ?? [],
      merchants: (c.merchantIds ?? []).map(id => brands.find(b => b.id === id) ?? { id }),
      parts: cardPage(d, m[1]).parts?.[m[1]] ?? ['limits', 'perCharge', 'dates', 'merchants', 'categories', 'types'] }];
  }
  // A card's spend is its page's spend for that card; a merchant search, the page's merchants whose name holds q.
  if ((m = path.match(/^connectors\/([^/]+)\/money\/spend\/(.+)$/)))
    return [200, { spend: (cardPage(d, m[1])?.spend ?? []).filter(x => x.card === m[2] && (x.source ?? m[1]) === m[1]) }];
  if ((m = path.match(/^connectors\/([^/]+)\/money\/merchants$/))) {
    const q = String(ask.query.q ?? '').toLowerCase();
    return [200, { merchants: (cardPage(d, m[1])?.merchants ?? []).filter(b => String(b.name ?? '').toLowerCase().includes(q)) }];
  }
  if (method !== 'POST') return undefined;
  if ((m = path.match(/^connectors\/schedules\/([^/]+)\/([a-z]+)$/))) return scheduleAct(d, m[1], m[2]);
  if (path.startsWith('connectors/payees/')) return payeesAct(d, path.split('/').slice(2), j);
  if (path === 'connectors/stripe/paylink/send') return mailLink(d, j);
  if ((m = path.match(/^connectors\/([^/]+)\/act\/([a-z]+)$/))) {
    const [, kind, verb] = m;
    if (['check', 'payee', 'pay', 'move'].includes(verb)) return sendAct(d, kind, verb, j);
    if (cardVerbs.has(verb)) return cardAct(d, kind, verb, j);
    return payAct(d, kind, verb, j);
  }
  return undefined;
}

// The mail of one group ("all": all but what was sent; "reply": what needs a reply), of one address
// (the one it came to) and with every word of q in its sender, subject or gist. Each group of
// data.mail.groups [{id, name}], and each of data.mail.addresses [{address}], is counted from the
// messages as they stand.
function mailOf(mail, { group = 'all', address, q = '' }) {
  const want = q.toLowerCase().split(/\s+/).filter(Boolean);
  return (mail.messages ?? []).filter(m => (group === 'all' ? m.group !== 'sent' : group === 'reply' ? m.reply && m.group !== 'sent' : m.group === group)
    && (!address || (m.cameTo ?? m.from?.email) === address)
    && want.every(w => `${m.from?.name ?? ''} ${m.from?.email ?? ''} ${m.subject ?? ''} ${m.gist ?? ''}`.toLowerCase().includes(w)));
}

// A job asked for one source: the lines, rows and tiles of that source, with the money totals worked
// out from its lines (paid today and in the last 7 days, by currency; waiting; failed or cancelled).
// Every source stays listed, so that the others can still be picked.
function jobOf(job, source) {
  const items = job.items?.filter(x => x.source === source), today = new Date().toDateString();
  const paid = keep => items.filter(x => x.status === 'paid' && keep(new Date(x.at))).reduce((t, x) => ({ ...t, [x.currency]: round2((t[x.currency] ?? 0) + x.amount) }), {});
  return { ...job, items, rows: job.rows?.filter(x => x.source === source), tiles: job.tiles?.filter(x => x.kind === source), ...(items && {
    today: paid(at => at.toDateString() === today), week: paid(at => Date.now() - at <= 7 * 86400e3),
    waiting: items.filter(x => x.status === 'pending').length, failed: items.filter(x => ['failed', 'cancelled'].includes(x.status)).length }) };
}

// The phone's calls in data.calls: a call asked for joins the queue; a queued call's OK (call, retry)
// queues it and a skip, cancel or dismiss takes it off; a call's booking is confirmed or declined; a
// call marked handled needs no more, and one marked not handled needs you again; what waits is the
// calls that need you and the people waiting for an OK to be called; a live call is read from the
// lines after the one asked and is hung up.
function calls(ask, d) {
  const c = d.calls ??= {}, j = ask.json || {};
  let m;
  if (ask.path === 'calls') return [200, { ...c, waiting: (c.calls ?? []).filter(x => x.needs).length + (c.queue ?? []).filter(x => x.status === 'waiting').length }];
  if ((m = ask.path.match(/^calls\/([^/]+)\/handled$/))) {
    const x = (c.calls ?? []).find(y => y.id === m[1]);
    if (!x) return no(404, 'not-found');
    return [200, Object.assign(x, { handled: !!j.handled, needs: !j.handled })];
  }
  if (ask.path === 'calls/outbound') {
    if (!j.to) return no(400, 'missing', 'to');
    const q = { id: newId('q'), to: j.to, name: j.name ?? null, reason: j.reason, clientId: j.clientId ?? null, source: 'you', status: 'queued' };
    (c.queue ??= []).push(q);
    return [200, q];
  }
  if ((m = ask.path.match(/^calls\/queue\/([^/]+)$/))) {
    const q = (c.queue ?? []).find(x => x.id === m[1]);
    if (!q) return no(404, 'not-found');
    if (j.call === false || j.cancel || j.dismiss) c.queue.splice(c.queue.indexOf(q), 1);
    else Object.assign(q, { status: 'queued', lastError: null });
    return [200, q];
  }
  if ((m = ask.path.match(/^calls\/bookings\/([^/]+)$/))) {
    const bk = (c.calls ?? []).flatMap(x => x.bookings ?? []).find(x => x.id === m[1]);
    if (!bk) return no(404, 'not-found');
    bk.status = j.confirm ? 'confirmed' : 'declined';
    return [200, bk];
  }
  m = ask.path.match(/^calls\/live\/([^/]+)(\/hangup)?$/);
  const l = (c.live ?? []).find(x => x.id === m[1]);
  if (!l) return no(404, 'not-found');
  if (m[2]) { l.ended = true; return [200, {}]; }
  return [200, { ...l, lines: (l.lines ?? []).filter(x => x.seq > Number(ask.query.after ?? 0)), saying: l.saying ?? [] }];
}

serve(port, '127.0.0.1', ask => {
  // The one-click page is opened in the person's browser, which carries no key.
  if (ask.path === 'connectors/one-click') { const out = connectors(data, ask, '', data.tickets ??= {}); keep(file, data); return out; }
  const d = (ask.query.business && data.byBusiness?.[ask.query.business]) || data;
  if (ask.path === 'calendar/outlook/device') { const out = calendarSources(d, ask, ''); keep(file, data); return out; }
  if (ask.headers.authorization !== `Bearer ${data.key}`) return [401, { error: 'unauthorized' }];
  const { method, path } = ask;
  let out, m;
  if (path === 'api/identity') out = [200, data.identity ?? { kind: 'house', id: 'ixterio' }];
  else if (path === 'search/rank') out = [200, rank(ask.json || {})];
  else if (path.startsWith('books/')) out = books(ask, d);
  else if (path === 'calendar' || path.startsWith('calendar/events')) out = calendar(d, ask);
  else if (path.startsWith('calendar/')) out = calendarSources(d, ask, `${ask.secure ? 'https' : 'http'}://127.0.0.1:${port}/`);
  else if (path === 'uploads' && method === 'POST') {
    const id = newId('u');
    data.files[id] = ask.body.toString('base64');
    const name = decodeURIComponent(ask.headers['x-file-name'] ?? id);
    out = [200, (data.uploads ??= {})[id] = { id, name, kind: /\.(png|jpe?g|gif|webp)$/i.test(name) ? 'image' : 'file', size: ask.body.length }];
  } else if (path.startsWith('uploads/') || /^(profiles\/.*\/image|calls\/[^/]+\/audio|mail\/[^/]+\/parts\/[^/]+)$/.test(path)) {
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
    const titleOf = x => x.name ?? x.title ?? (s.library ?? []).find(l => l.id === x.id)?.title ?? x.url ?? x.id;
    if (act === 'volume') s.status.volume = j.volume;
    else if (['play', 'cast', 'playlink', 'play-item'].includes(act)) Object.assign(s.status, { state: 'PLAYING', title: titleOf(j) });
    else if (act === 'toggle') s.status.state = s.status.state === 'PLAYING' ? 'PAUSED' : 'PLAYING';
    else if (act === 'pause' || act === 'stop') s.status.state = act === 'pause' ? 'PAUSED' : 'idle';
    else if (act === 'mute') s.status.volume_muted = !s.status.volume_muted;
    else if (act === 'queue' || act === 'queue/add') s.queue.items.push({ ...j, title: titleOf(j) });
    else if (act === 'queue/next') { const n = s.queue.items.shift(); if (n) Object.assign(s.status, { state: 'PLAYING', title: n.title }); }
    else if (act === 'device') { s.status.device = j.name ?? j.id; for (const x of s.devices ?? []) x.selected = x.name === s.status.device; }
    out = [200, s];
  } else if (path === 'mail' && method === 'GET' && d.mail) out = [200, { ...d.mail, messages: mailOf(d.mail, ask.query),
    groups: (d.mail.groups ?? []).map(g => (l => ({ ...g, count: l.length, unread: l.filter(x => x.unread).length }))(mailOf(d.mail, { group: g.id }))),
    addresses: (d.mail.addresses ?? []).map(a => (l => ({ ...a, count: l.length, unread: l.filter(x => x.unread).length }))(mailOf(d.mail, { address: a.address }))) }];
  else if ((m = path.match(/^mail\/([^/]+)$/)) && method === 'GET' && (m = (d.mail?.messages ?? []).find(x => String(x.id ?? x.uid) === m[1])))
    out = [200, m];
  else if (path === 'mail/move') {
    const m = (d.mail?.messages ?? []).find(x => String(x.id ?? x.uid) === String(ask.json.id));
    if (m) m.group = ask.json.group;
    const g = (d.mail?.groups ?? []).find(x => x.id === ask.json.group);
    out = m ? [200, { learned: `Moved to ${g?.name ?? ask.json.group}.` }] : [404, { error: 'not-found' }];
  } else if (path === 'mail/reply' && method === 'POST') {
    // A reply is kept as sent mail to the sender, and the mail it answers needs no more reply.
    const m = (d.mail?.messages ?? []).find(x => String(x.id ?? x.uid) === String(ask.json.id));
    const sent = m && { id: newId('s'), subject: ask.json.subject, at: new Date().toISOString(), gist: String(ask.json.text ?? '').slice(0, 80),
      group: 'sent', text: ask.json.text, html: ask.json.html, sent: { to: m.from?.email ?? '' } };
    if (m) { Object.assign(m, { reply: false, answered: true }); d.mail.messages.push(sent); }
    out = m ? [200, sent] : [404, { error: 'not-found' }];
  } else if (path === 'mail/addresses' && method === 'POST') {
    // The business's own addresses as sent, with their names, and whether only their mail is read.
    const was = d.mail?.addresses ?? [];
    d.mail = { ...d.mail, only: !!ask.json.only, addresses: (ask.json.addresses ?? []).map(a => ({ ...was.find(x => x.address === a.address), ...a })) };
    out = [200, d.mail];
  } else if ((m = path.match(/^mail\/accounts\/([^/]+)\/remove$/)) && method === 'POST') {
    const was = d.mail?.addresses ?? [];
    if (d.mail) d.mail.addresses = was.filter(a => a.mailbox !== m[1]);
    out = was.some(a => a.mailbox === m[1]) ? [200, {}] : [404, { error: 'not-found' }];
  } else if (path === 'mail/disconnect' && method === 'POST') {
    d.mail = { ...d.mail, connected: false };
    out = [200, {}];
  } else if (path === 'mail/consent' && method === 'POST') {
    // Someone who agreed to announcements is kept under "agreed" and no longer under "stopped".
    const c = d[path] ??= {};
    (c.agreed ??= {})[ask.json.email] = { how: ask.json.how, at: new Date().toISOString() };
    if (c.stopped) delete c.stopped[ask.json.email];
    out = [200, c];
  } else if (path === 'mail/templates' && method === 'POST') {
    // A template sent with the specimen_id of one kept replaces it; any other is added.
    const list = (d[path] ??= {}).templates ??= [];
    const at = ask.json.specimen_id ? list.findIndex(t => t.specimen_id === ask.json.specimen_id) : -1;
    const t = { ...list[at], ...ask.json, specimen_id: ask.json.specimen_id ?? newId('s') };
    if (at >= 0) list[at] = t; else list.push(t);
    out = [200, t];
  } else if (path === 'mail/connect' && method === 'POST') {
    // A mailbox connects with what was sent, or, when the data gives a sign-in code, once the
    // sheet comes back to finish.
    const c = d[path] ??= {};
    if (!ask.json.finish) Object.assign(c, ask.json);
    if (c.code && !ask.json.finish) out = [200, { code: c.code, url: c.url, every: c.every }];
    else {
      d.mail = { ...d.mail, connected: true, health: 'ok', provider: c.provider, address: c.address ?? d.mail?.address };
      out = [200, { connected: true }];
    }
  } else if ((m = path.match(/^messages\/connect\/([^/]+)(\/info)?$/)) && method === 'POST' && (!m[2] || ask.json.wait)) {
    // Connecting an app (for Teams, the poll after its sign-in code) adds its account to the feed.
    const kept = m[2] ? d[path] ?? {} : Object.assign(d[path] ??= {}, ask.json);
    const apps = (d.messages ??= {}).apps ??= [];
    const app = apps.find(a => a.app === m[1]) ?? apps[apps.push({ app: m[1], accounts: [] }) - 1];
    const account = { id: newId(m[1] + '-'), app: m[1], label: kept.site ?? kept.number ?? kept.tenant ?? m[1], health: 'ok', unread: 0 };
    (app.accounts ??= []).push(account);
    out = [200, m[2] ? { account } : { ...kept, account }];
  } else if ((m = path.match(/^messages\/accounts\/([^/]+)\/remove$/)) && method === 'POST') {
    // Leaving an app takes its account out of the feed.
    const app = (d.messages?.apps ?? []).find(a => (a.accounts ?? []).some(x => x.id === m[1]));
    if (app) app.accounts = app.accounts.filter(x => x.id !== m[1]);
    out = app ? [200, {}] : [404, { error: 'not-found' }];
  } else if ((m = path.match(/^messages\/([^/]+)\/reply$/)) && method === 'POST') {
    // A conversation answered is read, and its account's unread count is that of its conversations.
    const c = (d.messages?.conversations ?? []).find(x => x.id === m[1]);
    const msg = { id: newId('r'), who: 'us', at: Date.now(), text: ask.json.text, by: 'you' };
    if (c) Object.assign(c, { messages: [...(c.messages ?? []), msg], last: { at: msg.at, text: msg.text, who: 'us' }, unread: false, needs: false, count: (c.count ?? 0) + 1 });
    for (const a of (d.messages?.apps ?? []).flatMap(x => x.accounts ?? [])) if (a.id === c?.account) a.unread = d.messages.conversations.filter(x => x.account === a.id && x.unread).length;
    out = c ? [200, msg] : [404, { error: 'not-found' }];
  } else if (/^calls\/(outbound|queue\/[^/]+|bookings\/[^/]+|live\/[^/]+\/hangup|[^/]+\/handled)$/.test(path) && method === 'POST' || /^calls\/live\/[^/]+$/.test(path)
    || path === 'calls' && method === 'GET' && d.calls) out = calls(ask, d);
  else if (/^phone\/(settings|connect|standby-key)$/.test(path) && method === 'POST') {
    // The phone line's settings, its keys and the standby key are kept under "phone", whose status each answers.
    const p = d.phone ??= {};
    if (path === 'phone/settings') p.settings = { ...p.settings, ...ask.json };
    else if (path === 'phone/connect') Object.assign(p, { connected: true, number: ask.json.number, keys: ask.json });
    else p.standbyKey = ask.json;
    out = [200, p];
  } else if (path === 'business-settings' && method === 'POST') {
    const s = d[path] ??= {};
    out = [200, Object.assign(s, ask.json, { settings: { ...s.settings, ...ask.json.settings } })];
  } else if ((m = path.match(/^rooms\/([^/]+)\/(clear|messages)$/)) && method === 'POST') {
    // A room is served from rooms.list: its Clear and what is sent to it are kept there, and its row on
    // the roster takes the last line (none once cleared), read.
    const list = (d.rooms ??= {}).list ??= [];
    const room = list.find(r => r.id === m[1]) ?? list[list.push({ id: m[1], messages: [] }) - 1];
    const msg = { id: newId('m'), from: 'you', text: ask.json.text, files: (ask.json.files ?? []).map(id => data.uploads?.[id] ?? { id }), ts: Date.now() };
    room.messages = m[2] === 'clear' ? [] : [...(room.messages ?? []), msg];
    const row = (d.agents?.rooms ?? []).find(r => r.id === m[1]);
    if (row) Object.assign(row, m[2] === 'clear' ? { lastText: null, lastSenderId: null } : { lastText: msg.text, lastSenderId: msg.from, lastTs: msg.ts }, { unread: 0 });
    out = [200, m[2] === 'clear' ? {} : msg];
  } else if (path === 'agents' && method === 'GET' && d.agents && ask.query.business) {
    // A business's roster: its own agents and those of no business.
    out = [200, { ...d.agents, agents: (d.agents.agents ?? []).filter(a => !a.business || a.business === ask.query.business) }];
  } else if ((m = path.match(/^agents\/([^/]+)\/business$/)) && method === 'PUT') {
    const a = (d.agents?.agents ?? []).find(x => x.id === m[1]);
    if (a) a.business = ask.json.business;
    out = a ? [200, a] : [404, { error: 'not-found' }];
  } else if ((m = path.match(/^agents\/([^/]+)\/skills$/)) && method === 'POST') {
    // A skill installed is added to the agent's skills, which the reply lists.
    const a = (d.agents?.agents ?? []).find(x => x.id === m[1]);
    if (a && !(a.skills ??= []).some(k => k.reference === ask.json.reference)) a.skills.push({ reference: ask.json.reference });
    out = a ? [200, { skills: a.skills }] : [404, { error: 'not-found' }];
  } else if ((m = path.match(/^profiles\/agent\/([^/]+)$/)) && method === 'DELETE') {
    // An agent's profile is its picture: deleting it drops the picture kept for the agent.
    delete data.files[`profiles/agent/${m[1]}/image`];
    out = (d.agents?.agents ?? []).some(x => x.id === m[1]) ? [200, {}] : [404, { error: 'not-found' }];
  } else if ((m = path.match(/^rooms\/([^/]+)$/)) && (method === 'PATCH' || method === 'DELETE')) {
    // A room's settings are kept on the room the roster lists; closing it stamps its topic's close
    // time there, reopening clears it, and deleting takes it off the roster with its messages.
    const rooms = d.agents?.rooms ?? [], r = rooms.find(x => x.id === m[1]), { closed, ...rest } = ask.json || {};
    if (r && method === 'DELETE') { rooms.splice(rooms.indexOf(r), 1); if (d.rooms?.list) d.rooms.list = d.rooms.list.filter(x => x.id !== m[1]); }
    else if (r) { Object.assign(r, rest); if (closed !== undefined) r.topicClosed = closed ? Date.now() : null; }
    out = r ? [200, method === 'DELETE' ? {} : r] : [404, { error: 'not-found' }];
  } else if (/^connectors\/jobs\/[^/]+$/.test(path) && method === 'GET' && d[path] && ask.query.source) out = [200, jobOf(d[path], ask.query.source)];
  else if ((out = money(ask, d)) !== undefined) keep(file, data);
  else out = connectors(d, ask, `${ask.secure ? 'https' : 'http'}://127.0.0.1:${port}/`, data.tickets ??= {}) ?? collections(d, ask);
  if (method !== 'GET') keep(file, data);
  return out;
}, 'hub stand-in');

// Stand-in for the quote evaluator (IXTERIO_SERVER, or settings.json "evaluator"): the catalogue,
// the pricing of a quote's scope, the client register, the business-register lookups, the client
// email and the owing ledger, all answered from one data file that what it is sent changes.
//   node stubs/evaluator.mjs <port> <data.json>
// The data file holds:
//   rate, used, gst          the hourly cost, the share of care hours used, the GST rate
//   groups [{id,n,d}]        the catalogue's groups of services
//   items [{id,kind,...}]    the catalogue: kind "service" {group,name,price,hrs,hard,countable,each,
//                            includes[]}, "hardware" {name,sell,cost,hrs}, "care" {name,price,infra,
//                            amort,cap,for[],required}; prices are before GST
//   plans [{name,count,every}] payment plans offered beside the stages
//   clients [{id,person{name,phone,email},business{name,abn,address{}}}]
//   register [{abn,name,type,state,postcode,status,gst}], postcodes [{from,to,state}]
//   senders [{address,name}], outbox [] (mail sent), invoices [{id,who,amount,raised,due,paid,...}]
import { load, keep, serve, newId } from './lib.mjs';

const [port = '20150', file = 'evaluator.json'] = process.argv.slice(2);
const data = load(file, {});

const cents = v => Math.round(v * 100) / 100;
const money = v => '$' + cents(v).toLocaleString('en-AU', { minimumFractionDigits: 2, maximumFractionDigits: 2 });
const num = v => Number(v ?? 0) || 0;
const items = kind => (data.items ?? []).filter(i => (i.kind ?? 'service') === kind);
const on = (o, id) => !!(o && o[id]);
const days = (from, to) => Math.round((Date.parse(to) - Date.parse(from)) / 86400000);
const today = () => new Date().toISOString().slice(0, 10);

// What an item costs the business, as the price list counts it.
function cost(i) {
  const rate = num(data.rate);
  if (i.kind === 'hardware') return num(i.cost) + num(i.hrs) * rate;
  if (i.kind === 'care') return num(i.infra) + num(i.amort) + num(i.cap) * num(data.used) * rate;
  return num(i.hrs) * rate + num(i.hard);
}

// Prices the scope the quote page sends: {picked{}, qty{staff}, hw{}, manual{}, prices{}, costs{},
// stages, depositPct}. Overridden prices and costs are before GST.
function quote(scope) {
  const gst = data.gst ?? 0.1;
  const inc = v => cents(v * (1 + gst));
  const picked = scope.picked ?? {}, hw = scope.hw ?? {}, manual = scope.manual ?? {};
  const prices = scope.prices ?? {}, costs = scope.costs ?? {};
  const staff = Math.max(1, num(scope.qty?.staff) || 1);
  const services = items('service');
  // What a picked service brings with it rides in its tier.
  const included = new Set(services.filter(s => on(picked, s.id)).flatMap(s => s.includes ?? []));
  const costOf = i => (i.id in costs ? num(costs[i.id]) : cost(i));

  const allServices = services.map(s => {
    const extra = s.countable ? staff - 1 : 0;
    const listEx = num(s.price) + num(s.each) * extra;
    const tier = included.has(s.id);
    const chargedEx = tier ? 0 : (s.id in prices ? num(prices[s.id]) : listEx);
    const costEx = costOf(s) * (s.countable ? staff : 1);
    return {
      id: s.id, group: s.group, name: s.name, countable: !!s.countable, on: on(picked, s.id) || tier,
      qty: s.countable ? staff : 1, eachInc: inc(num(s.each)), listInc: inc(listEx),
      chargedEx: cents(chargedEx), chargedInc: inc(chargedEx), discountEx: tier ? 0 : cents(Math.max(0, listEx - chargedEx)),
      edited: s.id in prices, includedInTier: tier, hours: num(s.hrs) * (s.countable ? staff : 1),
      costEx: cents(costEx), profitEx: cents(chargedEx - costEx),
    };
  });
  const allHardware = items('hardware').map(h => {
    const rides = included.has(h.id);
    const sellEx = rides ? 0 : (h.id in prices ? num(prices[h.id]) : num(h.sell));
    const costEx = costOf(h);
    return {
      id: h.id, name: h.name, on: on(hw, h.id) || rides, ridesInTier: rides, includedUpgraded: false,
      listEx: num(h.sell), sellEx: cents(sellEx), sellInc: inc(sellEx), costEx: cents(costEx),
      profitEx: cents(sellEx - costEx), edited: h.id in prices,
    };
  });
  const allCare = items('care').map(c => {
    const free = included.has(c.id);
    // A care plan follows the services it looks after, unless it was switched by hand.
    const auto = !!c.required || (c.for ?? []).some(id => on(picked, id));
    const isOn = !!c.required || (c.id in manual ? !!manual[c.id] : auto);
    const monthlyEx = free ? 0 : (c.id in prices ? num(prices[c.id]) : num(c.price));
    const costEx = costOf(c);
    return {
      id: c.id, name: c.name, on: isOn, required: !!c.required, freeWithTier: free, listEx: num(c.price),
      monthlyInc: inc(monthlyEx), costEx: cents(costEx), profitEx: cents(monthlyEx - costEx), edited: c.id in prices,
    };
  });

  const ones = [
    ...allServices.map(s => ({ id: s.id, name: s.name, inc: s.chargedInc, on: s.on })),
    ...allHardware.map(h => ({ id: h.id, name: h.name, inc: h.sellInc, on: h.on })),
  ];
  const monthly = allCare.map(c => ({ id: c.id, name: c.name, inc: c.monthlyInc, on: c.on }));
  const lines = [...ones.map(l => ({ ...l, monthly: false })), ...monthly.map(l => ({ ...l, monthly: true }))]
    .filter(l => l.on).map(({ on: _, ...l }) => l);
  const oneOffInc = cents(ones.filter(l => l.on).reduce((a, l) => a + l.inc, 0));
  const monthlyInc = cents(monthly.filter(l => l.on).reduce((a, l) => a + l.inc, 0));

  // The one-off total is paid as a deposit, then the rest in equal parts: over the stages, or
  // over one of the file's plans.
  const stages = Math.max(1, num(scope.stages) || 1);
  const depositPct = scope.depositPct ?? 0.5;
  const deposit = cents(oneOffInc * depositPct);
  const split = (name, count, duration) =>
    ({ name, count, deposit, instalment_amount: cents((oneOffInc - deposit) / count), duration });
  const schedules = oneOffInc <= 0 ? [] : [
    ...(stages > 1 ? [split(`${stages} stages`, stages - 1, `${stages - 1} ${stages - 1 === 1 ? 'stage' : 'stages'} after the deposit`)] : []),
    ...(data.plans ?? []).map(p => split(p.name, num(p.count), `${p.count} ${p.every ?? 'month'}${num(p.count) === 1 ? '' : 's'}`)),
  ];

  const warnings = [];
  if (!lines.length) warnings.push({ level: 'warn', text: 'Nothing is picked yet.' });
  for (const s of [...allServices, ...allHardware]) {
    if (!s.on || s.includedInTier || s.ridesInTier) continue;
    const ex = s.chargedEx ?? s.sellEx;
    if (ex === 0) warnings.push({ level: 'warn', text: `${s.name} has no price yet.` });
    else if (ex < s.costEx) warnings.push({ level: 'warn', text: `${s.name} is priced below what it costs (${money(s.costEx)}).` });
    else if (s.discountEx > 0) warnings.push({ level: 'info', text: `${s.name} is ${money(s.discountEx)} below its list price.` });
  }
  for (const c of allCare) {
    if (c.on && !c.freeWithTier && c.profitEx < 0) warnings.push({ level: 'warn', text: `${c.name} costs more each month than it brings in.` });
  }
  for (const s of allServices.filter(s => s.on && !s.includedInTier)) {
    const care = items('care').filter(c => (c.for ?? []).includes(s.id));
    if (care.length && !care.some(c => allCare.find(a => a.id === c.id).on)) warnings.push({ level: 'info', text: `${s.name} goes without care.` });
  }

  return {
    allServices, allHardware, allCare, lines, warnings, schedules, stages, depositPct,
    picture: { ones, monthly },
    totals: { oneOffInc, gst: cents(oneOffInc - oneOffInc / (1 + gst)), monthlyInc, deposit },
  };
}

// A client as the register keeps it, and as the lists show it.
function full(c) {
  return {
    id: c.id,
    person: c.person ?? { name: c.name ?? '', phone: c.phone ?? '', email: c.email ?? '' },
    business: c.business && typeof c.business === 'object' ? c.business : { name: c.company ?? c.business ?? '', abn: c.abn ?? '', address: c.address ?? {} },
  };
}
function flat(c) {
  const f = full(c);
  const out = {
    id: f.id, name: f.person.name || f.business.name, company: f.business.name, business: f.business.name,
    email: f.person.email, phone: f.person.phone, abn: f.business.abn,
  };
  // What the register does not know is left out, not sent empty.
  return Object.fromEntries(Object.entries(out).filter(([, v]) => v !== undefined && v !== null && v !== ''));
}

function clients(ask, id) {
  const list = (data.clients ??= []);
  if (!id) {
    if (ask.method === 'GET') {
      const q = (ask.query.q ?? '').trim().toLowerCase();
      return [200, { clients: list.map(flat).filter(c => !q || [c.name, c.company, c.email, c.phone].some(v => (v ?? '').toLowerCase().includes(q))) }];
    }
    if (ask.method !== 'POST') return null;
    const body = ask.json ?? {};
    if (!body.person?.name && !body.business?.name) return [400, { error: 'A client needs a name or a business name.' }];
    const c = { id: newId('c'), person: body.person ?? {}, business: body.business ?? {} };
    list.push(c);
    keep(file, data);
    return [200, { client: { ...flat(c), ...full(c) } }];
  }
  const at = list.findIndex(c => String(c.id) === id);
  if (at < 0) return [404, { error: 'No client ' + id }];
  if (ask.method === 'POST' || ask.method === 'PATCH') {
    const was = full(list[at]), body = ask.json ?? {};
    list[at] = { ...was, person: { ...was.person, ...(body.person ?? {}) }, business: { ...was.business, ...(body.business ?? {}) } };
    keep(file, data);
  } else if (ask.method !== 'GET') return null;
  return [200, { client: { ...flat(list[at]), ...full(list[at]) } }];
}

function lookup(ask, what) {
  const register = data.register ?? [];
  if (what === 'abn' && ask.query.name !== undefined) {
    const q = ask.query.name.trim().toLowerCase();
    return [200, { results: register.filter(r => r.name.toLowerCase().includes(q))
      .map(r => ({ name: r.name, abn: r.abn, state: r.state, postcode: r.postcode, type: r.type, active: r.status === 'Active' })) }];
  }
  if (what === 'abn' && ask.query.abn !== undefined) {
    const r = register.find(r => String(r.abn).replace(/\D/g, '') === ask.query.abn.replace(/\D/g, ''));
    return [200, { details: r ? { entityName: r.name, entityType: r.type, active: r.status === 'Active', status: r.status,
      gst: r.gst ?? null, state: r.state, postcode: r.postcode } : null }];
  }
  if (what === 'hints') {
    const pc = Number(ask.query.postcode);
    const hit = (data.postcodes ?? []).find(p => pc >= p.from && pc <= p.to);
    return [200, { postcode: ask.query.postcode, state: hit?.state ?? null }];
  }
  return null;
}

// Draws a client email from the fields either form sends.
function render(f) {
  const subject = f.subjectEdit ?? f.subject ?? '';
  const headline = f.headlineEdit ?? f.headline ?? subject;
  const blurb = [].concat(f.blurbEdit ?? f.blurb ?? []).filter(Boolean).join(' ');
  const paragraphs = [].concat(f.paragraphs ?? f.body ?? []).filter(Boolean);
  const hello = `Hi ${f.firstName || 'there'},`;
  const from = (data.senders ?? []).find(s => s.address === f.from);
  const signed = from?.name ?? f.from ?? '';
  const text = [hello, ...paragraphs, signed].filter(Boolean).join('\n\n');
  const esc = s => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
  const html = [f.eyebrow && `<p class="eyebrow">${esc(f.eyebrow)}</p>`, headline && `<h1>${esc(headline)}</h1>`,
    blurb && `<p class="blurb">${esc(blurb)}</p>`, `<p>${esc(hello)}</p>`, ...paragraphs.map(p => `<p>${esc(p)}</p>`),
    ...(f.buttons ?? []).map(b => `<a href="${esc(b.url ?? '')}">${esc(b.label ?? '')}</a>`), signed && `<p>${esc(signed)}</p>`]
    .filter(Boolean).join('\n');
  return { to: f.to, from: f.from, subject, text, html };
}

function email(ask, what) {
  if (what === 'senders' && ask.method === 'GET') return [200, { senders: data.senders ?? [] }];
  if (ask.method !== 'POST') return null;
  const f = ask.json ?? {};
  if (what === 'preview') return [200, render(f)];
  if (what === 'send') {
    if (!/^[^\s@]+@[^\s@]+\.[^\s@]{2,}$/.test(f.to ?? '')) return [400, { error: 'That is not an email address.' }];
    const mail = { id: newId('m'), at: new Date().toISOString(), ...render(f) };
    (data.outbox ??= []).push(mail);
    keep(file, data);
    return [200, { sentTo: mail.to, id: mail.id }];
  }
  return null;
}

// The open invoices, their age and lateness counted from today.
function owing() {
  const now = today();
  const rows = (data.invoices ?? []).filter(i => !i.paid).map(i => {
    const due = i.due ? days(now, i.due) : null;
    return {
      id: i.id, who: i.who, amount: num(i.amount), raisedDaysAgo: i.raised ? days(i.raised, now) : 0,
      dueInDays: due, overdue: due !== null && due < 0, instalment: i.instalment ?? null,
      hosted: i.hosted ?? null, dashboard: i.dashboard ?? null,
    };
  });
  return {
    rows, total: cents(rows.reduce((a, r) => a + r.amount, 0)),
    overdue: cents(rows.filter(r => r.overdue).reduce((a, r) => a + r.amount, 0)),
  };
}

serve(port, '127.0.0.1', ask => {
  const parts = ask.path.split('/'), head = parts.slice(0, 2).join('/'), what = parts[2];
  if (ask.method === 'GET' && ask.path === 'model.json') return [200, { groups: data.groups ?? [] }];
  if (ask.method === 'GET' && ask.path === 'api/prices') return [200, { rate: num(data.rate), used: num(data.used), gst: data.gst ?? 0.1, items: data.items ?? [] }];
  if (ask.method === 'POST' && ask.path === 'api/quote') return [200, quote(ask.json ?? {})];
  if (ask.method === 'GET' && ask.path === 'api/owing') return [200, owing()];
  if (head === 'api/clients') return clients(ask, what);
  if (head === 'api/lookup') return lookup(ask, what);
  if (head === 'api/email') return email(ask, what);
  return null;
}, 'evaluator stand-in');

// Stand-in for the Pulse server (IXTERIO_PULSE) and a shop's store (a business's store.api): plain
// JSON collections kept in one data file.
//   node stubs/data.mjs <port> <data.json>
// GET answers from the file; POST, PUT, PATCH and DELETE change it (see lib.mjs collections).
// Machines: "api/host" is the record of a machine, or a list of them, each with its "id": a machine
// is answered with the one of the host asked. A task made, renamed, paused, resumed or archived shows
// so in its project in "api/state", which the Work page reads, and the one running in "api/today".
// Pulse's expected payments: "api/money" {occurrences[], alerts} is what is read; the items behind
// them are kept in "api/money/items" {items[]}. Adding or changing an item puts its next payment in
// the occurrences; marking one paid or skipped moves a repeating item on to the one after.
import { load, keep, serve, collections } from './lib.mjs';

const [port = '4477', file = 'data.json'] = process.argv.slice(2);
const data = load(file, {});

const nextId = list => list.reduce((a, x) => Math.max(a, Number(x.id) || 0), 0) + 1;

// The day an item next falls due, in epoch milliseconds: its day of the month (noon, this
// machine's time) for a monthly item, else its date.
function firstDue(item) {
  if (item.recurrence !== 'monthly') return Number(item.due_date);
  const now = new Date(), at = new Date(now.getFullYear(), now.getMonth(), item.due_day ?? 1, 12);
  if (at < new Date(now.getFullYear(), now.getMonth(), now.getDate())) at.setMonth(at.getMonth() + 1);
  return at.getTime();
}

function after(item, ts) {
  const d = new Date(ts);
  if (item.recurrence === 'weekly') d.setDate(d.getDate() + 7);
  else if (item.recurrence === 'monthly') d.setMonth(d.getMonth() + 1);
  else if (item.recurrence === 'yearly') d.setFullYear(d.getFullYear() + 1);
  else return null;
  return d.getTime();
}

function occurrence(m, item, due) {
  const o = { id: nextId(m.occurrences), item_id: item.id, name: item.name, direction: item.direction, status: 'expected',
    amount: item.amount, currency: item.currency, amount_aud: item.currency === 'AUD' ? item.amount : (data.rates?.[item.currency] ?? 0) * item.amount,
    due_ts: due, client_name: item.client_name ?? null, recurrence: item.recurrence, note: item.note ?? null };
  m.occurrences.push(o);
  return o;
}

function pulseMoney(ask) {
  const m = data['api/money'] ??= {};
  m.occurrences ??= [];
  const items = (data['api/money/items'] ??= { items: [] }).items;
  const parts = ask.path.split('/').slice(2);
  if (parts[0] === 'items') {
    if (parts.length === 1) {
      const item = { id: nextId(items), ...ask.json };
      items.push(item);
      return [200, { item, occurrence: occurrence(m, item, firstDue(item)) }];
    }
    const item = items.find(x => String(x.id) === parts[1]);
    if (!item) return [404, { error: 'not-found' }];
    m.occurrences = m.occurrences.filter(o => !(o.item_id === item.id && o.status === 'expected'));
    if (parts[2] === 'archive') { item.archived = true; return [200, { item }]; }
    delete item.due_day; delete item.due_date;
    Object.assign(item, ask.json);
    return [200, { item, occurrence: occurrence(m, item, firstDue(item)) }];
  }
  const o = m.occurrences.find(x => String(x.id) === parts[1]);
  if (!o || !['paid', 'skip'].includes(parts[2])) return [404, { error: 'not-found' }];
  o.status = parts[2] === 'paid' ? 'paid' : 'skipped';
  const item = items.find(x => x.id === o.item_id && !x.archived), due = item && after(item, o.due_ts);
  return [200, { occurrence: o, next: due ? occurrence(m, item, due) : null }];
}

serve(port, '127.0.0.1', ask => {
  if (ask.method === 'POST' && /^api\/money\/(items|occurrences)(\/|$)/.test(ask.path)) { const out = pulseMoney(ask); keep(file, data); return out; }
  if (ask.method === 'GET' && ask.path === 'api/host') {
    const h = [data['api/host'] ?? []].flat().find(x => x.id === ask.query.host);
    return h ? [200, h] : [404, { error: 'not-found' }];
  }
  // A store's listing counts the records it holds.
  const [, kind] = ask.method === 'GET' && ask.path.match(/^admin\/(\w+)$/) || [];
  if (Array.isArray(data[ask.path]?.[kind])) return [200, { ...data[ask.path], count: data[ask.path][kind].length }];
  // Pulse numbers its records (api/...); a store's keep the random ids.
  const out = collections(data, ask, ask.path.startsWith('api/') ? nextId : undefined);
  // A task's steps are counted into its entry in its project.
  const step = ask.method === 'POST' && out?.[0] === 200 && ask.path === 'api/items' && (data['api/state']?.projects ?? []).flatMap(p => p.tasks ?? []).find(x => String(x.id) === String(ask.json?.task_id));
  if (step) step.total = (step.total ?? 0) + 1;
  const m = ask.method === 'POST' && out?.[0] === 200 && ask.path.match(/^api\/tasks(?:\/([^/]+)\/(archive|rename|status|resume))?$/);
  if (m) {
    const projects = data['api/state']?.projects ?? [], j = ask.json || {};
    const t = m[1] ? projects.flatMap(p => p.tasks ?? []).find(x => String(x.id) === m[1])
      : (p => p && ((p.tasks ??= [])[p.tasks.push({ id: out[1].id, title: j.title, status: 'queued' }) - 1]))(projects.find(p => p.id === j.project_id));
    if (t && m[2]) Object.assign(t, { archive: { archived_at: Date.now() }, rename: { title: j.title }, status: { status: j.status }, resume: { status: 'running' } }[m[2]]);
    // The task that runs is what api/today reads as running; pausing or archiving it stops it there.
    const x = out[1], today = data['api/today'] ??= {}, was = m[1] && String(today.running?.id) === m[1];
    if (m[2] === 'resume' || j.status === 'running' || was && m[2] === 'rename') {
      // One task runs at a time: the one that ran before is paused.
      for (const o of projects.flatMap(p => p.tasks ?? [])) if (o !== t && o.status === 'running') o.status = 'paused';
      today.running = { id: x.id, title: x.title, project_name: projects.find(p => p.id === x.project_id)?.name, elapsed_ms: 0 };
    } else if (was) delete today.running;
  }
  if (ask.method !== 'GET') keep(file, data);
  return out;
}, 'data stand-in');

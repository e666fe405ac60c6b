// Stand-in for the Pulse server (IXTERIO_PULSE), the quote evaluator (IXTERIO_SERVER) and a shop's
// store (a business's store.api): plain JSON collections kept in one data file.
//   node stubs/data.mjs <port> <data.json>
// GET answers from the file; POST, PATCH and DELETE change it (see lib.mjs collections).
// The evaluator's POST api/quote prices the picked lines from the file's "api/prices".
import { load, keep, serve, collections } from './lib.mjs';

const [port = '4477', file = 'data.json'] = process.argv.slice(2);
const data = load(file, {});

function quote(scope) {
  const prices = data['api/prices']?.prices ?? data['api/prices'] ?? {};
  const price = id => Number((Array.isArray(prices) ? prices.find(p => p.id === id)?.price : prices[id]) ?? 0);
  const picked = [...(scope.services ?? []), ...(scope.hardware ?? [])].map(x => typeof x === 'string' ? { id: x, qty: 1 } : x);
  const lines = picked.map(p => ({ id: p.id, qty: p.qty ?? 1, price: price(p.id) * (p.qty ?? 1) }));
  const total = lines.reduce((a, l) => a + l.price, 0);
  return { lines, total, gst: Math.round(total / 11 * 100) / 100 };
}

serve(port, '127.0.0.1', ask => {
  if (ask.method === 'POST' && ask.path === 'api/quote') return [200, quote(ask.json || {})];
  const out = collections(data, ask);
  if (ask.method !== 'GET') keep(file, data);
  return out;
}, 'data stand-in');

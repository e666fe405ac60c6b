// Stand-in for the account service at VANTAGE_ACCOUNT_SITE: accounts, sign-in and sessions (a plain
// stand-in, not the real sign-in service), devices and their trust, sign-in requests between
// devices, the owner's businesses, the cloud phone line, records, recordings, tool connections and
// the newest version of the app. Everything it knows is kept in one JSON data file.
//   node stubs/account.mjs <port> <data.json>
// Codes it would e-mail are kept in the data file under "outbox" instead.
import crypto from 'node:crypto';
import { load, keep, serve, newId } from './lib.mjs';

const [port = '8790', file = 'account.json'] = process.argv.slice(2);
const data = load(file, {});
for (const k of ['users', 'sessions', 'refresh', 'devices', 'requests', 'codes', 'outbox', 'businesses', 'records', 'connections'])
  data[k] ??= k === 'records' || k === 'outbox' || k === 'connections' ? [] : {};

const fail = (status, code, message) => [status, { error: { code, message } }];
const hash = (pw, salt) => crypto.scryptSync(pw, salt, 32).toString('hex');
const code6 = () => String(crypto.randomInt(0, 1e6)).padStart(6, '0');

// An access token is a three-part token whose middle part names its user as `sub`, as a box reads
// its owner from the token it is paired with.
const part = o => Buffer.from(JSON.stringify(o)).toString('base64url');
function session(userId) {
  const access = [part({ typ: 'JWT' }), part({ sub: userId }), newId()].join('.'), refresh = newId('r-') + newId();
  data.sessions[access] = { userId, expires: Date.now() + 3600e3 };
  data.refresh[refresh] = userId;
  return { access_token: access, refresh_token: refresh, expires_in: 3600, user: { id: userId, email: data.users[userId]?.email } };
}
const userByEmail = email => Object.entries(data.users).find(([, u]) => u.email === String(email ?? '').trim().toLowerCase())?.[0];
function mail(email, kind) {
  const code = code6();
  data.codes[`${kind}:${email}`] = { code, expires: Date.now() + 15 * 60e3 };
  data.outbox.push({ to: email, kind, code, at: new Date().toISOString() });
  return code;
}
function takeCode(email, kind, code) {
  const c = data.codes[`${kind}:${email}`];
  if (!c || c.expires < Date.now() || c.code !== String(code ?? '').replace(/\D/g, '')) return false;
  delete data.codes[`${kind}:${email}`];
  return true;
}

// Sign-in calls: sign up, log in by password or emailed code, reset, providers, renewal, log out.
function auth(p, j, user) {
  const email = String(j.email ?? '').trim().toLowerCase();
  switch (p) {
    case 'signup': {
      if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) return fail(400, 'bad_email', 'That email address does not look right.');
      if (String(j.password ?? '').length < 8) return fail(400, 'weak_password', 'Use at least 8 characters.');
      if (userByEmail(email) && data.users[userByEmail(email)].confirmed) return fail(409, 'email_taken', 'There is already an account with that email.');
      const id = userByEmail(email) ?? newId('u-');
      const salt = newId();
      data.users[id] = { email, salt, password: hash(j.password, salt), confirmed: false, name: j.name ?? null };
      mail(email, 'signup');
      return [200, { sent: true }];
    }
    case 'resend': if (!userByEmail(email)) return fail(404, 'no_account', 'No account has that email.'); mail(email, 'signup'); return [200, { sent: true }];
    case 'login': {
      const id = userByEmail(email), u = data.users[id];
      if (!u || hash(String(j.password ?? ''), u.salt) !== u.password) return fail(401, 'invalid_credentials', 'That email and password do not match.');
      if (!u.confirmed) return fail(403, 'email_not_confirmed', 'Confirm your email first: we sent you a code.');
      return [200, session(id)];
    }
    case 'code': if (userByEmail(email)) mail(email, 'email'); return [200, { sent: true }];
    case 'reset': if (userByEmail(email)) mail(email, 'recovery'); return [200, { sent: true }];
    case 'verify': {
      const id = userByEmail(email), kind = j.type ?? 'email';
      if (!id || !takeCode(email, kind, j.code)) return fail(400, 'bad_code', 'That code is wrong or has run out.');
      data.users[id].confirmed = true;
      return [200, session(id)];
    }
    case 'password': {
      if (!user) return fail(401, 'signed_out', 'Sign in again.');
      if (String(j.password ?? '').length < 8) return fail(400, 'weak_password', 'Use at least 8 characters.');
      const u = data.users[user];
      u.salt = newId(); u.password = hash(j.password, u.salt);
      return [200, {}];
    }
    case 'refresh': {
      const id = data.refresh[j.refresh_token];
      if (!id) return fail(401, 'bad_refresh', 'Sign in again.');
      delete data.refresh[j.refresh_token];
      return [200, session(id)];
    }
    case 'logout': delete data.refresh[j.refresh_token]; return [200, {}];
    case 'user': return user ? [200, { user: { id: user, email: data.users[user].email } }] : fail(401, 'signed_out', 'Sign in again.');
    case 'ticket': {
      const t = data.codes['provider:' + j.ticket];
      if (!t || t.expires < Date.now()) return fail(400, 'bad_ticket', 'That sign-in ran out. Try again.');
      if (!t.email) return [200, { status: 'waiting' }];
      delete data.codes['provider:' + j.ticket];
      let id = userByEmail(t.email);
      if (!id) { id = newId('u-'); data.users[id] = { email: t.email, confirmed: true, via: t.which }; }
      return [200, session(id)];
    }
  }
  if (p === 'provider-page') {
    // The provider's page: opened with the ticket and the person's email, it finishes that sign-in.
    const t = data.codes['provider:' + j.ticket];
    if (!t || !/^[^@\s]+@[^@\s]+$/.test(j.email ?? '')) return [400, 'That sign-in cannot be finished here.', 'text/plain'];
    t.email = j.email.trim().toLowerCase();
    return [200, 'Signed in. You can go back to Vantage.', 'text/plain'];
  }
  if (p.startsWith('provider/')) {
    // A provider's page would sign the person in; here the page itself is the stand-in's, and
    // finishing it with the email gives a session for that email's account.
    const which = p.split('/')[1];
    const ticket = newId('t-');
    data.codes['provider:' + ticket] = { which, expires: Date.now() + 600e3 };
    return [200, { url: `http://127.0.0.1:${port}/v1/auth/provider-page?ticket=${ticket}`, ticket }];
  }
  return null;
}

function me(user) {
  const list = Object.values(data.businesses).filter(b => b.members?.[user]);
  if (!list.length) return fail(409, 'no_business', 'No business yet.');
  return [200, { user: { id: user, email: data.users[user].email }, businesses: list.map(b => ({ id: b.id, name: b.name, trade: b.trade, created_at: b.created_at, role: b.members[user] })) }];
}

serve(port, '127.0.0.1', ask => {
  const { method, path, query } = ask;
  const j = ask.json || {};
  const token = (ask.headers.authorization ?? '').replace(/^Bearer /, '');
  const s = data.sessions[token];
  const user = s && s.expires > Date.now() ? s.userId : null;
  let out;
  if (path === 'v1/version' || path === 'v1/updates/latest') out = [200, data.latest ?? { version: null }];
  else if (path.startsWith('v1/updates/files/')) out = data.files?.[path] ? [200, Buffer.from(data.files[path], 'base64'), 'application/octet-stream'] : [404, {}];
  else if (path.startsWith('v1/auth/')) out = auth(path.slice('v1/auth/'.length), method === 'GET' ? { ...query, ...j } : j, user);
  else if (!user) out = fail(401, 'signed_out', 'Sign in again.');
  else {
    const deviceId = ask.headers['vantage-device'];
    const device = data.devices[deviceId];
    const biz = data.businesses[ask.headers['vantage-business']];
    if (path === 'v1/devices' && method === 'POST') {
      // A device this account already knows (the id the app kept) stays as it is, trust and all.
      const mine = Object.values(data.devices).filter(d => d.userId === user);
      const d = device?.userId === user ? device : { id: newId('dev-'), userId: user, ...j, trusted: mine.length === 0 };
      data.devices[d.id] = d;
      out = [200, { device: { id: d.id, trusted: d.trusted } }];
    } else if (deviceId && !device) out = fail(401, 'device_unknown', 'This device is not known.');
    else if (path === 'v1/sign-in/requests' && method === 'POST') {
      const r = { id: newId('req-'), userId: user, device: deviceId, number: String(crypto.randomInt(10, 100)), status: 'waiting', expires: Date.now() + 300e3 };
      const choices = new Set([r.number]);
      while (choices.size < 3) choices.add(String(crypto.randomInt(10, 100)));
      r.choices = [...choices].sort();
      data.requests[r.id] = r;
      out = [200, { request: r.id, number: r.number, ways: ['device', 'email'] }];
    } else if (path === 'v1/sign-in/requests') {
      out = [200, { requests: Object.values(data.requests).filter(r => r.userId === user && r.device !== deviceId && r.status === 'waiting' && r.expires > Date.now())
        .map(r => ({ id: r.id, device: { kind: data.devices[r.device]?.kind, name: data.devices[r.device]?.name }, choices: r.choices, expires_at: new Date(r.expires).toISOString() })) }];
    } else if (path.startsWith('v1/sign-in/requests/')) {
      const r = data.requests[path.split('/')[3]];
      if (!r || r.userId !== user) out = fail(404, 'not_found', 'No such request.');
      else if (method === 'GET') out = [200, { status: r.status === 'waiting' && r.expires < Date.now() ? 'expired' : r.status }];
      else if (!device?.trusted) out = fail(403, 'device_not_trusted', 'Trust this device first.');
      else {
        r.status = j.allow && String(j.pick) === r.number ? 'approved' : 'refused';
        if (r.status === 'approved') data.devices[r.device].trusted = true;
        out = [200, { status: r.status, ok: r.status === 'approved' || !j.allow }];
      }
    } else if (path === 'v1/sign-in/email') {
      const r = data.requests[j.request];
      if (!r || r.userId !== user) out = fail(404, 'not_found', 'No such request.');
      else if (!j.code) { r.emailCode = code6(); data.outbox.push({ to: data.users[user].email, kind: 'device', code: r.emailCode, at: new Date().toISOString() }); out = [200, {}]; }
      else if (j.code === r.emailCode) { r.status = 'approved'; data.devices[r.device].trusted = true; out = [200, { status: 'approved' }]; }
      else out = fail(400, 'bad_code', 'That code is wrong.');
    } else if (path === 'v1/sign-in/authenticator') out = fail(400, 'no_authenticator', 'This account has no authenticator app.');
    else if (device && !device.trusted) out = fail(403, 'device_not_trusted', 'Trust this device first.');
    else if (path === 'v1/me') out = me(user);
    else if (path === 'v1/businesses' && method === 'POST') {
      if (!String(j.name ?? '').trim()) out = fail(400, 'no_name', 'Give the business a name.');
      else {
        const b = { id: newId('biz-'), name: j.name.trim(), trade: j.trade ?? null, way: j.way ?? null, created_at: new Date().toISOString(), members: { [user]: 'owner' } };
        data.businesses[b.id] = b;
        out = [200, { business: { id: b.id } }];
      }
    } else if (path === 'v1/connections' && method === 'POST') { data.connections.push({ user, business: biz?.id, ...j }); out = [200, {}]; }
    else if (!biz || !biz.members?.[user]) out = fail(403, 'not_a_member', 'That business is not yours.');
    else if (path === 'v1/phone') out = [200, { line: biz.line ?? { status: 'none' }, settings: biz.phone ?? {} }];
    else if (path === 'v1/phone/settings' && method === 'PUT') {
      biz.phone ??= {};
      for (const [k, v] of Object.entries(j)) if (v === null) delete biz.phone[k]; else biz.phone[k] = v;
      out = [200, { settings: biz.phone }];
    } else if (path === 'v1/phone/numbers') {
      // The data file's numbers not yet taken, of the type and state asked; a pattern's letters are
      // spelled on a phone's keypad, and it is matched against the number's digits.
      const pad = p => String(p).toUpperCase().replace(/[A-Z]/g, c => '22233344455566677778889999'[c.charCodeAt(0) - 65]).replace(/\D/g, '');
      const how = ['contains', 'starts', 'ends'].find(k => query[k]);
      const pat = how ? pad(query[how]) : '';
      const digits = n => n.number.replace(/\D/g, '');
      const free = (data.numbers ?? []).filter(n => !n.taken && n.type === query.type);
      const pool = free.filter(n => n.state === query.state);
      const found = pool.filter(n => !pat || (how === 'contains' ? digits(n).includes(pat) : how === 'starts' ? digits(n).startsWith(pat) : digits(n).endsWith(pat)));
      const places = list => new Set(list.map(n => n.city)).size;
      out = [200, { numbers: found.map(({ taken, ...n }) => n), search: { contains: query.contains ?? null, starts: query.starts ?? null, ends: query.ends ?? null, places: places(pool), of: places(free), looked: pool.length } }];
    } else if (path === 'v1/phone/register' && method === 'POST') {
      const n = (data.numbers ?? []).find(x => x.number === j.number);
      if (biz.members[user] !== 'owner') out = fail(403, 'not_owner', 'Only the owner can take a number.');
      else if (!n || n.taken) out = fail(409, 'taken', 'Someone has just taken that number.');
      else if (!j.agree || Number(j.monthly) !== Number(n.monthly)) out = fail(400, 'price_changed', 'The price has changed.');
      else { n.taken = biz.id; biz.line = { status: 'active', number: n.number }; out = [200, { line: biz.line }]; }
    } else if (path === 'v1/records') {
      const since = Number(query.since ?? 0);
      const mine = data.records.map((r, i) => ({ ...r, seq: i + 1 })).filter(r => r.business === biz.id && r.kind === query.kind && r.seq > since);
      const page = mine.slice(0, 100);
      out = [200, { records: page.map(({ seq, business, ...r }) => r), cursor: String(page.at(-1)?.seq ?? since), more: mine.length > page.length }];
    } else if (/^v1\/calls\/[^/]+\/recording$/.test(path)) {
      const key = `v1/updates/files/recording-${path.split('/')[2]}`;
      out = data.files?.[key] ? [200, { url: `http://127.0.0.1:${port}/${key}` }] : fail(404, 'not_ready', 'The recording is on its way.');
    } else if (/^v1\/calls\/[^/]+\/handled$/.test(path)) {
      const r = data.records.find(x => x.business === biz.id && x.kind === 'call' && x.id === path.split('/')[2]);
      if (!r) out = fail(404, 'not_found', 'No such call.');
      else { r.data = { ...r.data, handled: !!j.handled }; data.records.splice(data.records.indexOf(r), 1); data.records.push({ ...r, updated_at: new Date().toISOString() }); out = [200, {}]; }
    }
  }
  if (method !== 'GET') keep(file, data);
  return out;
}, 'account stand-in');

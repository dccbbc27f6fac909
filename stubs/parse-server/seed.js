// Stand-in for the gartara app's real (unavailable) Parse backend: seeds the rows and config the app names (idempotent).
// Run with the server up: node seed.js   (talks REST with the master key to http://127.0.0.1:1337/parse)
const SERVER_URL = 'http://127.0.0.1:1337/parse';
const HEADERS = { 'X-Parse-Application-Id': 'gartara', 'X-Parse-Master-Key': 'gartara-master', 'Content-Type': 'application/json' };

const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const S = { type: 'String' }, N = { type: 'Number' }, B = { type: 'Boolean' }, D = { type: 'Date' }, G = { type: 'GeoPoint' };
const P = (targetClass) => ({ type: 'Pointer', targetClass });

// Classes the app reads or writes, with the fields whose type matters (the rest are added as the app saves them).
const SCHEMAS = {
  StatusCorrida: { descricao: S },
  StatusCredito: { descricao: S },
  MetodoPagamento: { nome: S },
  Estado: { nome: S },
  Cidade: {
    nome: S, estado: P('Estado'), regularizada: B, corridas_gratuitas: N, valor_credito: N,
    mototaximetro_ativo: B, valor_fixo: B, bandeirada: N, bandeira1: N, bandeira2: N,
    valor_minimo: N, valor_minimo_2: N, horario_bandeira1: N, horario_bandeira2: N,
  },
  Taxista: {
    user: P('_User'), nome: S, email: S, cidade: P('Cidade'), creditos: N, livre: B, ativo: B, blocked: B,
    conta_teste: B, regularizado: B, localizacao: G,
  },
  Cliente: { user: P('_User'), nome: S, telefone: S, celular: S },
  Corrida: {
    cliente: P('Cliente'), taxista: P('Taxista'), status: P('StatusCorrida'), status_credito: P('StatusCredito'),
    metodo_pagamento: P('MetodoPagamento'), origem: S, origemGeoPoint: G, data: D, total: N,
  },
  AvaliacaoCorrida: { corrida: P('Corrida') },
  Mensagens: { titulo: S, mensagem: S, destinatario: S, cobertura: { type: 'Array' } },
};

const ROWS = {
  // ids: com/gartara/utils/RideStatus.java
  StatusCorrida: [
    ['nZm9e4LRuk', { descricao: 'Solicitada' }],
    ['sBGLbWBwJs', { descricao: 'Aceita' }],
    ['6D4XAMuQid', { descricao: 'Em andamento' }],
    ['DPf7qKDK3c', { descricao: 'Corrida Finalizada' }],
    ['bQEpVux5DR', { descricao: 'Mototaxista Cancelou' }],
    ['Nyl4fwm7N5', { descricao: 'Passageiro Cancelou' }],
    ['xY8m5EOhYp', { descricao: 'Não finalizada' }],
  ],
  // ids: com/gartara/utils/PaymentStatus.java
  StatusCredito: [
    ['3bY7UgruZr', { descricao: 'Debitado' }],
    ['MIuODqt6CV', { descricao: 'Estornado' }],
  ],
  // ids: com/gartara/utils/PaymentMethods.java
  MetodoPagamento: [
    ['gEoLHFnrMH', { nome: 'Dinheiro' }],
    ['o8xXu5ofIj', { nome: 'Cartão de Débito' }],
    ['tBAtGIJKPR', { nome: 'Cartão de Crédito' }],
  ],
  Estado: [
    ['EstadoPE01', { nome: 'Pernambuco' }],
    ['EstadoPB01', { nome: 'Paraíba' }],
  ],
  // horario_bandeira1/2 are UTC hours (the fares screen shows them minus 3): flag 1 from 06h to 20h Brazil time.
  Cidade: [
    ['CidadeREC1', { // regularized, taximeter with per-km fares and flag schedules
      nome: 'Recife', estado: ptr('Estado', 'EstadoPE01'), regularizada: true, corridas_gratuitas: 10, valor_credito: 1,
      mototaximetro_ativo: true, valor_fixo: false, bandeirada: 3, bandeira1: 2, bandeira2: 2.5,
      valor_minimo: 6, valor_minimo_2: 7, horario_bandeira1: 9, horario_bandeira2: 23,
    }],
    ['CidadeOLI1', { // not regularized, taximeter with a fixed fare per flag
      nome: 'Olinda', estado: ptr('Estado', 'EstadoPE01'), regularizada: false, corridas_gratuitas: 5, valor_credito: 0.5,
      mototaximetro_ativo: true, valor_fixo: true, bandeirada: 0, bandeira1: 8, bandeira2: 10,
      valor_minimo: 8, valor_minimo_2: 10, horario_bandeira1: 9, horario_bandeira2: 23,
    }],
    ['CidadeJPA1', { // regularized, no taximeter (the driver types the price)
      nome: 'João Pessoa', estado: ptr('Estado', 'EstadoPB01'), regularizada: true, corridas_gratuitas: 0, valor_credito: 1.5,
      mototaximetro_ativo: false, valor_fixo: false,
    }],
  ],
};

// Parse Config defaults, written on every seed; tests change them with PUT /parse/config (master key).
const CONFIG = {
  telefone_atendimento: '(81) 3000-0000',
  timeAceitar_gartara: 30000,
  phone_whatsapp: true,
  tela_compartilhar_codigo_ativa: true,
  mensagem_compartilhar_codigo: 'Envie seu código de indicação para amigos e ganhe 2 créditos quando eles se cadastrarem.',
};

async function call(method, path, body) {
  const res = await fetch(SERVER_URL + path, { method, headers: HEADERS, body: body && JSON.stringify(body) });
  const json = await res.json();
  return { ok: res.ok, json };
}

async function must(method, path, body) {
  const r = await call(method, path, body);
  if (!r.ok) throw new Error(`${method} ${path}: ${JSON.stringify(r.json)}`);
  return r.json;
}

async function ensureSchema(className, fields) {
  const got = await call('GET', `/schemas/${className}`);
  if (!got.ok) {
    await must('POST', `/schemas/${className}`, { className, fields });
    return;
  }
  const missing = {};
  for (const [name, def] of Object.entries(fields)) {
    const have = got.json.fields[name];
    if (!have) missing[name] = def;
    else if (have.type !== def.type) console.warn(`seed: ${className}.${name} is ${have.type}, expected ${def.type}; left as is`);
  }
  if (Object.keys(missing).length) await must('PUT', `/schemas/${className}`, { className, fields: missing });
}

async function upsert(className, objectId, fields) {
  const r = await call('PUT', `/classes/${className}/${objectId}`, fields);
  if (r.ok) return;
  if (r.json.code !== 101) throw new Error(`PUT ${className}/${objectId}: ${JSON.stringify(r.json)}`);
  await must('POST', `/classes/${className}`, { objectId, ...fields });
}

async function main() {
  for (const [className, fields] of Object.entries(SCHEMAS)) await ensureSchema(className, fields);
  for (const [className, rows] of Object.entries(ROWS)) {
    for (const [id, fields] of rows) await upsert(className, id, fields);
  }
  await must('PUT', '/config', { params: CONFIG });
  console.log('seed: done');
}

main().catch((e) => { console.error('seed failed:', e.message); process.exit(1); });

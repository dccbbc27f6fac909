// Stand-in for the gartara app's real (unavailable) Parse backend: its cloud functions, computed from input and stored rows.
/* global Parse */

const STATUS_REQUESTED = 'nZm9e4LRuk'; // RideStatus.statusIdRequested
const STATUS_FINISHED = 'DPf7qKDK3c'; // RideStatus.statusIdFinished
const CREDIT_DEBITED = '3bY7UgruZr'; // PaymentStatus.debitedId
const LOST_RACES_KM = 20;
const M = { useMasterKey: true };

function pointer(className, id) {
  const o = new Parse.Object(className);
  o.id = id;
  return o;
}

// The race with what the accept screen shows. Unknown id -> error 101.
Parse.Cloud.define('getRace', async (req) => {
  const q = new Parse.Query('Corrida');
  q.include('cliente');
  return q.get(req.params.raceID, M);
});

// Races still "requested" whose origin is within LOST_RACES_KM of (lat, long), newest first.
Parse.Cloud.define('getLostRaces', async (req) => {
  const q = new Parse.Query('Corrida');
  q.equalTo('status', pointer('StatusCorrida', STATUS_REQUESTED));
  q.withinKilometers('origemGeoPoint', new Parse.GeoPoint(req.params.lat, req.params.long), LOST_RACES_KM, false);
  q.descending('createdAt');
  return q.find(M);
});

// The driver's newest finished race. None -> no result at all (undefined, sent as {}): a JSON null would
// reach the Android SDK 1.13.1 as JSONObject.NULL and break the app's (ParseObject) cast.
Parse.Cloud.define('getLastRaceDriver', async (req) => {
  const q = new Parse.Query('Corrida');
  q.equalTo('taxista', pointer('Taxista', req.params.driverID));
  q.equalTo('status', pointer('StatusCorrida', STATUS_FINISHED));
  q.include('cliente');
  q.descending('createdAt');
  const race = await q.first(M);
  return race || undefined;
});

// Flag 1 applies from horario_bandeira1 (inclusive) to horario_bandeira2 (exclusive), UTC hours (the app shows
// them minus 3, Brazil time); flag 2 otherwise. The hour is the race's "data" (else its createdAt).
function flagFor(city, when) {
  const h1 = city.get('horario_bandeira1'), h2 = city.get('horario_bandeira2');
  if (typeof h1 !== 'number' || typeof h2 !== 'number' || h1 === h2) return 1;
  const h = when.getUTCHours();
  const inFlag1 = h1 < h2 ? h >= h1 && h < h2 : h >= h1 || h < h2;
  return inFlag1 ? 1 : 2;
}

function num(city, field) {
  const v = city.get(field);
  return typeof v === 'number' && Number.isFinite(v) ? v : null;
}

// A price string such as "12.50", or a string containing "ERROR" (never an exception).
Parse.Cloud.define('calculatePrice', async (req) => {
  const { raceID, cityID } = req.params;
  const distance = Number(req.params.distance);
  if (cityID === '') return 'ERROR: cityID is required';
  const city = await new Parse.Query('Cidade').equalTo('objectId', cityID).first(M);
  if (!city) return 'ERROR: city not found';
  if (!city.get('mototaximetro_ativo')) return 'ERROR: taximeter inactive in this city';

  const race = await new Parse.Query('Corrida').get(raceID, M);
  const flag = flagFor(city, race.get('data') instanceof Date ? race.get('data') : race.createdAt);

  let price;
  if (city.get('valor_fixo')) {
    price = flag === 1 ? num(city, 'bandeira1') : (num(city, 'bandeira2') ?? num(city, 'bandeira1'));
  } else {
    const perKm = flag === 1 ? num(city, 'bandeira1') : (num(city, 'bandeira2') ?? num(city, 'bandeira1'));
    const minimum = flag === 1 ? num(city, 'valor_minimo') : (num(city, 'valor_minimo_2') ?? num(city, 'valor_minimo'));
    const flagFall = num(city, 'bandeirada') ?? 0;
    price = perKm == null ? null : Math.max(minimum ?? 0, flagFall + perKm * (distance / 1000));
  }
  if (price == null) return 'ERROR: fares missing for this city';
  return (Math.round(price * 100) / 100).toFixed(2);
});

// Takes one credit from the driver and marks the race's credit as debited; returns the new count (an integer).
Parse.Cloud.define('debitCredit', async (req) => {
  const race = await new Parse.Query('Corrida').get(req.params.IDRace, M);
  const driver = await new Parse.Query('Taxista').get(req.params.IDDriver, M);
  if (Math.trunc(driver.get('creditos') || 0) < 1) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'no credits left');
  driver.increment('creditos', -1);
  await driver.save(null, M);
  race.set('status_credito', pointer('StatusCredito', CREDIT_DEBITED));
  await race.save(null, M);
  return Math.trunc(driver.get('creditos'));
});

// A CPF already taken refuses the driver's row with the message the sign-up screen knows ("existecpf").
Parse.Cloud.beforeSave('Taxista', async (req) => {
  const cpf = req.object.get('cpf');
  if (!cpf || !req.object.dirty('cpf')) return;
  const q = new Parse.Query('Taxista').equalTo('cpf', cpf);
  if (req.object.id) q.notEqualTo('objectId', req.object.id);
  if (await q.first(M)) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'existecpf');
});

// Removes a half-created account (the sign-up screen calls it after the user was logged out).
Parse.Cloud.define('deleteUserWithId', async (req) => {
  const user = await new Parse.Query(Parse.User).get(req.params.userId, M);
  await user.destroy(M);
  return true;
});

#!/bin/sh
# Stand-in for the gartara app's real (unavailable) Parse backend: installs what is missing, starts PostgreSQL
# (private cluster, 127.0.0.1:5433) and Parse Server (http://127.0.0.1:1337/parse), then seeds. Idempotent; run as root.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
D=/tmp/backend
PG=/usr/lib/postgresql/15/bin
PGDATA=$D/pg/data
as_pg() { su postgres -s /bin/sh -c "$1"; }
alive() {  # a live, non-zombie process
  st=$(sed -E 's/^.*\) (.).*$/\1/' /proc/"$1"/stat 2>/dev/null) && [ -n "$st" ] && [ "$st" != Z ]
}
healthy() {
  node -e "fetch('http://127.0.0.1:1337/parse/health').then(r=>r.json()).then(j=>process.exit(j.status==='ok'?0:1)).catch(()=>process.exit(1))"
}

# 1. Packages (apt only when missing).
if [ ! -x $PG/pg_ctl ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql postgresql-15-postgis-3
fi
if ! command -v node >/dev/null 2>&1 || ! command -v npm >/dev/null 2>&1; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q nodejs npm
fi

# 2. Private cluster under /tmp/backend (only when missing). Socket connections trust, TCP needs the password.
mkdir -p $D/pg $D/pgsock
chmod 755 $D
chown postgres:postgres $D/pg $D/pgsock
if [ ! -f $PGDATA/PG_VERSION ]; then
  rm -rf $PGDATA
  as_pg "$PG/initdb -D $PGDATA -U postgres --auth=trust -E UTF8 --locale=C.UTF-8" >/dev/null
  sed -i -E 's/^(host\s+.*)trust$/\1scram-sha-256/' $PGDATA/pg_hba.conf
fi

# 3. PostgreSQL (only when not running), then role, database and PostGIS (only when missing).
pg_ready() { $PG/pg_isready -q -h $D/pgsock -p 5433 -U postgres; }
i=0
until pg_ready; do
  # (re)try every 2 s: after a crash the old postmaster may hold the lock for a few seconds
  if [ $((i % 4)) -eq 0 ]; then
    as_pg "$PG/pg_ctl -D $PGDATA -l $D/pg/server.log -o '-p 5433 -k $D/pgsock -c listen_addresses=127.0.0.1' -w -t 30 start" >/dev/null 2>&1 || true
  fi
  i=$((i + 1))
  if [ $i -gt 120 ]; then echo "PostgreSQL did not come up; see $D/pg/server.log" >&2; exit 1; fi
  sleep 0.5
done
PSQL="psql -h $D/pgsock -p 5433 -U postgres -v ON_ERROR_STOP=1 -qtA"
if [ -z "$(as_pg "$PSQL -c \"SELECT 1 FROM pg_roles WHERE rolname='gartara'\"")" ]; then
  as_pg "$PSQL -c \"CREATE USER gartara WITH PASSWORD 'gartara'\""
fi
if [ -z "$(as_pg "$PSQL -c \"SELECT 1 FROM pg_database WHERE datname='gartara'\"")" ]; then
  as_pg "$PSQL -c 'CREATE DATABASE gartara OWNER gartara'"
fi
if [ -z "$(as_pg "$PSQL -d gartara -c \"SELECT 1 FROM pg_extension WHERE extname='postgis'\"")" ]; then
  as_pg "$PSQL -d gartara -c 'CREATE EXTENSION postgis'"
fi

# 4. Node packages (only when missing).
if [ ! -d "$HERE/node_modules" ]; then
  (cd "$HERE" && npm ci --no-audit --no-fund)
fi

# 5. Parse Server (only when not already up), log in /tmp/backend/server.log.
if ! healthy; then
  if ! { [ -f $D/server.pid ] && alive "$(cat $D/server.pid)"; }; then
    cd "$HERE"
    setsid nohup node index.js >> $D/server.log 2>&1 < /dev/null &
    echo $! > $D/server.pid
  fi
  i=0
  until healthy; do
    i=$((i + 1))
    if [ $i -gt 120 ]; then echo "parse-server did not come up; see $D/server.log" >&2; tail -20 $D/server.log >&2; exit 1; fi
    sleep 0.5
  done
fi
echo "parse-server up at http://127.0.0.1:1337/parse (pid $(cat $D/server.pid 2>/dev/null), log $D/server.log)"

# 6. Seed (idempotent).
node "$HERE/seed.js"

#!/bin/sh
# Stand-in for the gartara app's real (unavailable) Parse backend: stops Parse Server and the private PostgreSQL cluster.
D=/tmp/backend
PG=/usr/lib/postgresql/15/bin
alive() {  # a live, non-zombie process
  st=$(sed -E 's/^.*\) (.).*$/\1/' /proc/"$1"/stat 2>/dev/null) && [ -n "$st" ] && [ "$st" != Z ]
}
if [ -f $D/server.pid ]; then
  PID=$(cat $D/server.pid)
  if kill "$PID" 2>/dev/null; then
    i=0
    while alive "$PID" && [ $i -lt 50 ]; do sleep 0.2; i=$((i + 1)); done
    if alive "$PID"; then kill -9 "$PID" 2>/dev/null; fi
  fi
  rm -f $D/server.pid
fi
if [ -f $D/pg/data/PG_VERSION ] && su postgres -s /bin/sh -c "$PG/pg_ctl -D $D/pg/data status" >/dev/null 2>&1; then
  su postgres -s /bin/sh -c "$PG/pg_ctl -D $D/pg/data -m fast -w stop" >/dev/null || true
fi
echo "backend stopped"
exit 0

#!/bin/sh
# Runs a command (the tests, or the app under Robolectric) with everything it needs on this machine:
# Debian's aapt and framework resources, Maven, then the Parse Server stand-in on PostgreSQL
# (stubs/parse-server), which is stopped again when the command ends.
set -e
here=$(cd "$(dirname "$0")" && pwd)
missing=""
command -v aapt >/dev/null || missing="$missing aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing="$missing android-framework-res"
command -v mvn >/dev/null || missing="$missing maven"
if [ -n "$missing" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi
trap 'sh "$here/parse-server/stop.sh" >/dev/null 2>&1 || true' EXIT
sh "$here/parse-server/start.sh"
cd "$here/.."
"$@"

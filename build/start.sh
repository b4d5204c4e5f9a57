#!/usr/bin/env bash
# Starts the local server with the seed, then the app under Robolectric from its launcher activity
# (src/test/java/start/AppStart.kt): prints what the screen shows and saves target/screen.png.
# Usage: bash build/start.sh [CH|AT|DE]   (the country a fresh install is given; none: stop at the choice)
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/aar/volley/classes.jar ] || mvn -B -q initialize
java stubs/server/LocalServer.java --port 8765 --seed stubs/server/seed.json > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q listening target/server.log 2>/dev/null && break; sleep 0.2; done
country=${1:+-Dcountry=$1}
mvn -B -q test -Dtest=AppStart ${SETTLE:+-DsettleMillis=$SETTLE} -Dserver.url=http://localhost:8765 -Dsurefire.failIfNoSpecifiedTests=false ${country:-} \
  -Dsurefire.printSummary=false -DtrimStackTrace=true

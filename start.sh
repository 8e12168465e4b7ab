#!/usr/bin/env bash
# Starts the program as Android would, with Robolectric as the host (README, "Start"): builds, starts
# the server stand-in on 127.0.0.1, then the app pointed at it by -Dbinder.server. Screenshots of
# each screen reached go to ./screens, with the stand-in's log.
set -euo pipefail
cd "$(dirname "$0")"
port=${1:-8080}
mkdir -p screens
mvn -q install -DskipTests
mvn -pl stubs/server exec:java -Dexec.args="$port" -Dstandin.desktop="$PWD" > screens/standin.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 120); do
  (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break
  kill -0 $server 2>/dev/null || { cat screens/standin.log; exit 1; }
  sleep 1
done
mvn -q -pl app -Pstart test -Dbinder.server="127.0.0.1:$port"

#!/usr/bin/env bash
# Starts the local stub server (PartnerStubServer.java) on port 8443, runs the given command, then
# stops the server by its pid. Example: stubs/server/with-stub.sh mvn -B test -Pstub
set -u
cd "$(dirname "$0")/../.."
run=stubs/server/run
rm -f "$run/server.pid"
java stubs/server/PartnerStubServer.java 8443 "$run" > "$run.log" 2>&1 &
for _ in $(seq 1 60); do
  [ -s "$run/server.pid" ] && break
  sleep 0.5
done
if [ ! -s "$run/server.pid" ]; then
  cat "$run.log"
  echo "stub server did not start" >&2
  exit 1
fi
"$@"
status=$?
kill "$(cat "$run/server.pid")"
exit $status

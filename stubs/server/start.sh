#!/bin/bash
# Replacement back end written for this project (stubs/server): starts it alone, in the foreground
# (Ctrl-C stops it), on 127.0.0.1 port 80 (HTTP, websocket) and 443 (HTTPS). Needs root and free ports.
#   stubs/server/start.sh [data.json]        (default: stubs/server/seed.json)
# BUILD_DIR (default: target) is the build dir: the build's initialize phase leaves the server's class
# path and TLS files in $BUILD_DIR/backend (this script runs that phase when they are missing); the
# server's sources are compiled into $BUILD_DIR/backend/classes.
# Clients: resolve the app's hosts with stubs/hosts and trust $BUILD_DIR/backend/server.pem, e.g.
#   curl --cacert target/backend/server.pem --resolve ws.mapservice.example:443:127.0.0.1 \
#        -u writer:BASIC_AUTH_PASSWORD 'https://ws.mapservice.example/maps?id=321'
set -e
root="$(cd "$(dirname "$0")/../.." && pwd)"
build="${BUILD_DIR:-$root/target}"
case "$build" in /*) ;; *) build="$root/$build" ;; esac
data="${1:-$root/stubs/server/seed.json}"
password="${BACKEND_PASSWORD:-stubs-backend}"
dir="$build/backend"
if [ ! -f "$dir/classpath.txt" ] || [ ! -f "$dir/server.p12" ]; then
  (cd "$root" && mvn -q -B -DbuildDir="$build" initialize)
fi
classes="$dir/classes"
if [ ! -f "$classes/stubs/server/BackendServer.class" ] || [ -n "$(find "$root/stubs/server/java" -name '*.java' -newer "$classes/stubs/server/BackendServer.class")" ]; then
  rm -rf "$classes"; mkdir -p "$classes"
  javac -nowarn -d "$classes" -cp "$(cat "$dir/classpath.txt")" $(find "$root/stubs/server/java" -name '*.java')
fi
exec java -Djava.awt.headless=true -cp "$classes:$(cat "$dir/classpath.txt")" stubs.server.BackendServer \
  --data "$data" --keystore "$dir/server.p12" --password "$password"

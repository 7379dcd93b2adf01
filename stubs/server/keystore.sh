#!/bin/bash
# Replacement back end written for this project (stubs/server): makes its TLS files, once per build dir.
#   keystore.sh <dir> <password> <hosts file>
# <dir>/server.p12     the server's key and self-signed certificate, naming every host of the hosts
#                      file in its SAN exactly (android-all's hostname check refuses wildcards)
# <dir>/server.pem     that certificate (curl --cacert)
# <dir>/truststore.p12 the certificate as the only trusted one, for the app's JVM
#                      (-Djavax.net.ssl.trustStore=<dir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=<password>)
# Nothing is made when server.p12 and truststore.p12 exist already.
set -e
dir="$1"; pass="$2"; hosts="$3"
if [ -z "$dir" ] || [ -z "$pass" ] || [ ! -f "$hosts" ]; then
  echo "usage: keystore.sh <dir> <password> <hosts file>" >&2; exit 2
fi
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/server.pem" "$dir/truststore.p12"
san=$(grep -v '^[[:space:]]*#' "$hosts" | awk '{for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i}')
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=stubs backend, O=replacement back end" -ext "SAN=$san" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" >/dev/null
keytool -exportcert -rfc -alias backend -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pass" -file "$dir/server.pem" >/dev/null
keytool -importcert -noprompt -alias backend -file "$dir/server.pem" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass "$pass" >/dev/null
echo "backend keystore made in $dir"

#!/bin/sh
# Makes the self-signed TLS material of the HTTPS stand-in (stubs/server): server.p12 holds its key,
# truststore.p12 the certificate the tests trust. Run once; the outputs are kept next to this script.
set -e
out="$(dirname "$0")"
names="games.example assets.example games.app.example downloads.example api.open-meteo.com geocoding-api.open-meteo.com"
san=$(for n in $names; do printf 'dns:%s,' "$n"; done | sed 's/,$//')
rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 36500 \
  -dname "CN=games.example" -ext "SAN=$san" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt"
keytool -importcert -noprompt -alias stub-server -file "$out/server.crt" \
  -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit
rm -f "$out/server.crt"

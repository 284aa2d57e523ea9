#!/usr/bin/env bash
# Makes the certificate of the stand-in servers (one for racesite.example and app-updates.example)
# and a truststore that holds it, under target/stub-tls.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stub-tls
[ -f $D/truststore.p12 ] && exit 0
mkdir -p $D
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=racesite.example \
  -ext SAN=dns:racesite.example,dns:app-updates.example -storetype PKCS12 \
  -keystore $D/server.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore $D/server.p12 -storepass changeit -file $D/stub.cer
keytool -importcert -noprompt -alias stub -file $D/stub.cer -storetype PKCS12 \
  -keystore $D/truststore.p12 -storepass changeit

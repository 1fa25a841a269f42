#!/bin/bash
# Makes the stand-in server's TLS key for api.homes.example (target/server-key.p12) and a trust store
# holding its certificate (target/server-trust.p12) that the test JVM trusts. Made anew on each build.
set -e
cd "$1"
rm -f server-key.p12 server-trust.p12 server.crt
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 30 -dname CN=api.homes.example \
	-ext SAN=dns:api.homes.example -storetype PKCS12 -keystore server-key.p12 -storepass moving-test 2>/dev/null
keytool -exportcert -alias server -keystore server-key.p12 -storepass moving-test -file server.crt 2>/dev/null
keytool -importcert -noprompt -alias server -file server.crt -storetype PKCS12 -keystore server-trust.p12 \
	-storepass moving-test 2>/dev/null

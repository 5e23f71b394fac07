#!/bin/sh
# Replacement for the certificate of the app's https backend hosts, which cannot be had here:
# makes <dir>/server.p12 (the key the backend replacement serves https with) and <dir>/trust.p12
# (its certificate, the trust store the tests use). Usage: sh stubs/backend/make-cert.sh <dir>
set -e
d=${1:?usage: make-cert.sh <dir>}
[ -f "$d/trust.p12" ] && exit 0
keytool=keytool
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then
	keytool=$JAVA_HOME/bin/keytool
fi
mkdir -p "$d"
rm -f "$d/server.p12" "$d/server.crt"
"$keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
	-dname CN=floodplan.example \
	-ext SAN=dns:floodplan.example,dns:floodplan-server.example,dns:floodplan-upload.example,dns:mappers.example,dns:api.example,\
dns:appserver.example,dns:crowdapp.example,dns:facilities-server.example,dns:mappers-server.example,dns:mapservice.example,dns:upload-host.example,dns:upload.example \
	-storetype PKCS12 -keystore "$d/server.p12" -storepass changeit -keypass changeit
"$keytool" -exportcert -alias stub -keystore "$d/server.p12" -storepass changeit -file "$d/server.crt"
"$keytool" -importcert -noprompt -alias stub -file "$d/server.crt" -storetype PKCS12 \
	-keystore "$d/trust.p12" -storepass changeit

#!/bin/bash
# Makes target/api.jks (storepass changeit): the self-signed key of the API server stand-in (stubs/api/ApiServer.java),
# with every host the app's code names in its SAN. The same file is the app JVM's trust store. Never commit it.
set -e
cd "$(dirname "$0")/../.."
KS=target/api.jks
[ -f "$KS" ] && exit 0
mkdir -p target
SAN=$(grep -rhoIE 'https?://[a-zA-Z0-9.-]+' src | sed -E 's#https?://##' | sort -u | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -keystore "$KS" -storetype JKS -storepass changeit -keypass changeit -alias api \
	-keyalg RSA -keysize 2048 -validity 3650 -dname "CN=API stand-in" -ext "SAN=$SAN,dns:localhost,ip:127.0.0.1"
keytool -exportcert -rfc -keystore "$KS" -storepass changeit -alias api -file target/api.crt
keytool -importcert -noprompt -keystore "$KS" -storepass changeit -alias api-trusted -file target/api.crt

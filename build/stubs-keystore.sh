#!/usr/bin/env bash
# Makes the self-signed certificate of the https stand-ins (stubs/) for the host names that stubs/hosts
# maps to this machine; tests trust it through javax.net.ssl.trustStore.
# usage: stubs-keystore.sh <project dir> <keystore file>
set -eu
P=$1; KS=$2
[ -s "$KS" ] && [ "$KS" -nt "$P/stubs/hosts" ] && exit 0
mkdir -p "$(dirname "$KS")"; rm -f "$KS"
SAN=$(awk '/^[0-9]/ {printf "%sdns:%s", (n++ ? "," : ""), $2}' "$P/stubs/hosts")
keytool -genkeypair -keystore "$KS" -storetype PKCS12 -storepass changeit -keypass changeit \
  -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stubs" -ext "san=$SAN" -noprompt

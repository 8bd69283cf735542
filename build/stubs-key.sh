#!/usr/bin/env bash
# Makes the stand-in server's TLS key (one certificate naming every server address of the app)
# and the hosts file that points those names at this machine. Both stay under target/stubs.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubs
names=$(cat stubs/hosts.txt)
mkdir -p "$dir"
[ -f "$dir/keystore.p12" ] || keytool -genkeypair -keystore "$dir/keystore.p12" -storetype PKCS12 \
    -storepass "$1" -keypass "$1" -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stubs" -ext "SAN=$(printf 'dns:%s,' $names)dns:localhost" >/dev/null
printf '127.0.0.1 %s localhost\n' "$(echo $names)" > "$dir/hosts"

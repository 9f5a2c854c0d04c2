#!/bin/sh
# Makes the key of the platform stand-in (stubs/com/welbelor/mocaa/stubserver): target/stub-server.p12,
# PKCS12, password changeit, valid for every host in stubs/hosts. Tests trust it as their trust store.
# Run from the project root; does nothing when the file exists.
set -e
out=target/stub-server.p12
[ -f "$out" ] && exit 0
mkdir -p target
san=$(awk '!/^#/ && NF > 1 { printf "dns:%s,", $2 }' stubs/hosts)ip:127.0.0.1
keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=platform stand-in" -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$out" -storepass changeit -keypass changeit -noprompt

#!/bin/sh
# Makes TLS material for stubs/server/server.py, the stand-in for Amazon Cognito's user-pool service
# and the company's backend, which can't be had here. Run-time only: never commit what it makes.
# Usage: cert.sh DIR -> DIR/key.pem, DIR/cert.pem (self-signed, CN/SAN localhost) and DIR/truststore.p12
# (PKCS12, password changeit) for the app's JVM; existing files are kept.
set -eu
dir=${1:?usage: cert.sh DIR}
mkdir -p "$dir"
if [ ! -s "$dir/key.pem" ] || [ ! -s "$dir/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
    -keyout "$dir/key.pem.$$" -out "$dir/cert.pem.$$" 2>/dev/null
  mv "$dir/key.pem.$$" "$dir/key.pem" && mv "$dir/cert.pem.$$" "$dir/cert.pem"
  rm -f "$dir/truststore.p12"
fi
if [ ! -s "$dir/truststore.p12" ]; then
  out=$(keytool -importcert -noprompt -alias localhost -file "$dir/cert.pem" -keystore "$dir/truststore.p12.$$" \
    -storetype PKCS12 -storepass changeit 2>&1) || { echo "$out" >&2; exit 1; }
  mv "$dir/truststore.p12.$$" "$dir/truststore.p12"
fi

#!/usr/bin/env bash
# Starts the stand-in for tvmon.site and downloads.example (stubs/site.py) on 127.0.0.1:443 and
# prepares what a JVM needs to reach it there: DIR/hosts (for -Djdk.net.hosts.file) maps both
# names to this machine, DIR/truststore.p12 (for -Djavax.net.ssl.trustStore, password changeit)
# trusts its self-signed certificate. DIR/releases holds stubs/version.json and the APK it names;
# while DIR/down exists the site answers 503.
# Usage: stubs/start.sh DIR   (prints the server's PID)
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
dir=$1
mkdir -p "$dir/releases/version"
dir=$(cd "$dir" && pwd)
if [ ! -f "$dir/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=tvmon.site \
    -addext "subjectAltName=DNS:tvmon.site,DNS:downloads.example,DNS:localhost,IP:127.0.0.1" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias stand-in -file "$dir/cert.pem" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
rm -f "$dir/down"
printf '127.0.0.1 tvmon.site downloads.example localhost\n' > "$dir/hosts"
cp "$stubs/version.json" "$dir/releases/version/version.json"
name=$(python3 -c 'import json,sys; print(json.load(open(sys.argv[1]))["versionName"])' "$stubs/version.json")
mkdir -p "$dir/releases/v$name"
printf 'stand-in APK for v%s\n' "$name" > "$dir/releases/v$name/app-release.apk"
python3 "$stubs/site.py" --catalog "$stubs/catalog.json" --releases "$dir/releases" \
  --cert "$dir/cert.pem" --key "$dir/key.pem" --down "$dir/down" --port 443 >"$dir/site.log" 2>&1 &
pid=$!
for _ in $(seq 50); do
  grep -q "^listening" "$dir/site.log" 2>/dev/null && { echo "$pid"; exit 0; }
  kill -0 "$pid" 2>/dev/null || { cat "$dir/site.log" >&2; echo "stand-in site did not start" >&2; exit 1; }
  sleep 0.2
done
echo "stand-in site did not start listening" >&2; exit 1

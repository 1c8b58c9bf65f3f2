#!/usr/bin/env bash
# Stand-in servers for the app's hosts (see StubServer.java): makes a self-signed certificate and a hosts file under
# target/stubserver, starts StubServer on 127.0.0.1:443 and :80, runs the given command, then stops the server.
# The JVMs that run the app read target/stubserver/hosts (-Djdk.net.hosts.file) and trust target/stubserver/trust.p12.
set -u
cd "$(dirname "$0")/../.."
state=target/stubserver
mkdir -p "$state"
hosts="calorie-server.example sync.example service.example notifications.example counter.example sync.counter.example shop-feed.example catalog.example shop.example order-mirror.example downloads.example www.google.com"
echo "127.0.0.1 $hosts" > "$state/hosts"
if [ ! -f "$state/server.p12" ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub-server" \
    -ext "san=${san%,}" -keystore "$state/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$state/server.p12" -storepass changeit -rfc -file "$state/server.crt" >/dev/null 2>&1
  rm -f "$state/trust.p12"
  keytool -importcert -noprompt -alias stub -file "$state/server.crt" -keystore "$state/trust.p12" -storetype PKCS12 \
    -storepass changeit >/dev/null 2>&1
fi
java stubs/server/StubServer.java "$state" > "$state/server.log" 2>&1 &
pid=$!
for _ in $(seq 1 60); do
  grep -q "listening" "$state/server.log" 2>/dev/null && break
  kill -0 $pid 2>/dev/null || { cat "$state/server.log"; exit 1; }
  sleep 0.5
done
"$@"
rc=$?
kill $pid 2>/dev/null
wait $pid 2>/dev/null
exit $rc

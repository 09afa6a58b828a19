#!/usr/bin/env bash
# tools/run.sh test   installs what is missing, builds, and runs the tests against the API stand-in.
# tools/run.sh start  opens MainActivity under Robolectric and prints what its screens show.
# Run from the project root. The API stand-in (stubs/api_server.py) is started first and stopped after.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
python3 tools/aar_jars.py
rm -rf stubs/run
python3 stubs/api_server.py > stubs/api_server.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 100); do grep -q serving stubs/api_server.log 2>/dev/null && break; sleep 0.2; done
grep -q serving stubs/api_server.log || { cat stubs/api_server.log; exit 1; }
if [ "${1:-test}" = start ]; then
  mvn -B -q -Dstyle.color=never test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false | grep -v '^\[' || true
  echo "== the API stand-in saw:"; grep -v serving stubs/api_server.log
else
  mvn -B clean test
fi

#!/usr/bin/env bash
# The project's two commands, on a clean checkout:
#   bash run.sh test   installs what the build needs, builds, starts the stand-in site, runs every test
#   bash run.sh app    builds, starts the stand-in site and the app under Robolectric, and prints
#                      what the browse screen shows
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
  || ! command -v unzip >/dev/null || ! command -v openssl >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip openssl
fi
# Robolectric on SDK 35 needs Java 21 or newer
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME
pid=$(bash stubs/start.sh target/stand-in)
trap 'kill "$pid"' EXIT
case "${1:-test}" in
  test) mvn -B test ;;
  app)
    # Prints the browse screen; on a failed build, the end of Maven's log instead
    mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false > target/app.log 2>&1 \
      || { tail -n 40 target/app.log; exit 1; }
    sed -n '/^== /,/^== end/p' target/app.log ;;
  *) echo "usage: run.sh test|app" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# Installs what the build needs when it is missing (Debian's aapt, the Android framework resources
# it builds against, unzip), then builds the app and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q
    apt-get install -y -q aapt android-framework-res unzip
fi
mvn -B verify

#!/usr/bin/env bash
# Builds the app, starts the backend replacement and runs the app in Robolectric as Android would,
# reading steps from the file given or from standard input (see stubs/host/.../Start.java).
# ZALA_DEVELOPERS: the numbers (E.164, comma-separated) that the backend makes developer accounts.
set -euo pipefail
steps=-
if [ $# -gt 0 ] && [ "$1" != - ]; then steps=$(realpath "$1"); fi
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt >&2
exec java -Dzala.developers="${ZALA_DEVELOPERS:-}" -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=NATIVE --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.melsalin.zala.host.Start "$steps"

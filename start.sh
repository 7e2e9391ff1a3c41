#!/bin/bash
# The start: builds the app, then runs MainActivity under Robolectric and plays its Dart side: one call a
# line on standard input, `<service>_<method> <JSON map of args>`, each reply printed (see README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -Dkotlin.compiler.daemon=false compile dependency:build-classpath \
  -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/classes:$(cat target/classpath.txt)" host.StartKt "$@"

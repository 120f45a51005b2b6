#!/usr/bin/env bash
# The start: builds the app, then boots it under Robolectric with the stand-ins and takes the
# steps from the file given, or from standard input without one. Extra JVM settings for the
# stand-ins (e.g. -Dmedia.alarm=...) go in START_JVM.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.cp -Dmdep.includeScope=test < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stubs.jks -Djavax.net.ssl.trustStorePassword=changeit \
    ${START_JVM:-} -cp "target/test-classes:target/classes:$(cat target/start.cp)" stubs.Start "${1:--}"

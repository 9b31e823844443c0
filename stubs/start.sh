#!/bin/bash
# Builds the plug-in jar and starts the example host in run/ (options: --with-plugins, --no-gemini).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host.classpath
mkdir -p run/plugins && cp target/AIDungeon-0.3.0.jar run/plugins/
exec java -cp "target/test-classes:$(cat target/host.classpath)" host.ExampleHost run "$@"

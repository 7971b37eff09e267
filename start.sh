#!/usr/bin/env bash
# Builds the MIDlet if needed and starts it from its jar in MicroEmulator's window, with a
# 176x208 screen and a file record store kept in a folder: ./run, or the one given as $1.
set -euo pipefail
cd "$(dirname "$0")"
data="$(mkdir -p "${1:-run}" && cd "${1:-run}" && pwd)"
jar=target/midlet-1.0.0.jar
if [ ! -f "$jar" ] || [ -n "$(find src stubs pom.xml -newer "$jar" -print -quit)" ]; then
    mvn -B -q package -DskipTests
fi
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ]; then
    mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
fi
# The jar's manifest doubles as the application descriptor, so that getAppProperty answers.
(cd "$data" && jar xf "$OLDPWD/$jar" META-INF/MANIFEST.MF)
exec java -Duser.home="$data" -cp "$jar:$(cat target/classpath.txt)" org.microemu.app.Main \
    --resizableDevice 176 208 --rms file --appclassloader system --quit \
    --propertiesjad "$data/META-INF/MANIFEST.MF" main

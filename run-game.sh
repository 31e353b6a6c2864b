#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window (240 x 320, the JAD's properties).
# Needs a display (DISPLAY, e.g. of an Xvfb). Usage: ./run-game.sh [file.jad]
set -euo pipefail
jad="$(realpath "${1:-$(dirname "$0")/game.jad}")"
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -DincludeScope=test \
    -DexcludeArtifactIds=junit,hamcrest-core -Dmdep.outputFile=target/emulator.classpath
exec java -cp "target/game.jar:$(cat target/emulator.classpath)" org.microemu.app.Main \
    --resizableDevice 240 320 --quit --propertiesjad "$jad" MIDletBase

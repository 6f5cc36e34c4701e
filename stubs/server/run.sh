#!/usr/bin/env bash
# Runs the stand-in server console with the built plugin (build first: mvn -B install -DskipTests).
# Usage: bash stubs/server/run.sh [server root, default run] < script.txt
set -euo pipefail
cd "$(dirname "$0")/../.."
root="${1:-run}"
for jdk in /usr/lib/jvm/temurin-25-jdk-* /usr/lib/jvm/temurin-2[1-9]-jdk-* /usr/lib/jvm/java-2[1-9]-openjdk-*; do
    if [ -x "$jdk/bin/java" ]; then JAVA_HOME="$jdk"; break; fi
done
mkdir -p "$root/plugins"
cp plugin/target/BattleBox1920-1.0.0.jar "$root/plugins/"
# The update checker asks a local version feed (see stubs/update-feed/README.md), never the public one.
# JAVA_OPTS adds JVM options, e.g. -Dstandin.no-placeholderapi=true.
exec "${JAVA_HOME:?no JDK 21+ found}/bin/java" --enable-native-access=ALL-UNNAMED ${JAVA_OPTS:-} \
    -Dbattlebox1920.update-feed="${UPDATE_FEED:-http://localhost:8765/versions.json}" -jar stubs/server/target/server-stub-1.0.0-all.jar "$root"

#!/bin/sh
# Starts the replacement REST server (stubs/replacementserver), standing in for the app's backend,
# which can't be had. Run from the project root: sh stubs/replacementserver/start.sh [port] [data file]
# It compiles the server's two Java files with javac against Jackson from the local Maven
# repository into a temporary directory (not Maven's build dir), then runs it in the foreground.
set -e
PORT="${1:-8089}"
DATA="${2:-stubs/replacementserver/data.json}"
REPO="${MAVEN_REPO:-$HOME/.m2/repository}/com/fasterxml/jackson/core"
CP="$REPO/jackson-databind/2.13.5/jackson-databind-2.13.5.jar:$REPO/jackson-core/2.13.5/jackson-core-2.13.5.jar:$REPO/jackson-annotations/2.13.5/jackson-annotations-2.13.5.jar"
OUT="${TMPDIR:-/tmp}/replacementserver-classes"
mkdir -p "$OUT"
javac -d "$OUT" -cp "$CP" stubs/replacementserver/*.java
exec java -cp "$OUT:$CP" replacementserver.ReplacementServer "$PORT" "$DATA"

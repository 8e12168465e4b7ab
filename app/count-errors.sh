#!/usr/bin/env bash
# Compiles every class under src/main/java against the build's class path and prints the number of
# javac errors left (the list stays in target/javac-errors.txt). It fails nothing: the build
# compiles src/main/java itself once that number is 0.
set -u
sources=$1 target=$2 classpath=$3
mkdir -p "$target/javac-check"
find "$sources" -name '*.java' ! -name '*.[0-9]*.java' > "$target/javac-sources.txt"
javac -J-Xmx3g -nowarn -encoding UTF-8 -Xmaxerrs 1000000 -XDshould-stop.ifError=FLOW -implicit:none \
  -cp "$target/classes:$classpath" -d "$target/javac-check" @"$target/javac-sources.txt" \
  > "$target/javac-errors.txt" 2>&1
count=$(grep -c ': error: ' "$target/javac-errors.txt")
echo "javac errors left in src/main/java: $count"

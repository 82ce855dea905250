#!/usr/bin/env bash
# The build grows: kotlinc and kapt read target/staged-src, filled here from the folders and files listed in
# build-tools/sources.txt (paths under src/main/java). This step goes once all of src/main/java compiles.
set -euo pipefail
BASE=$1; T=$2; OUT=$T/staged-src
rm -rf "$OUT"; mkdir -p "$OUT"
cd "$BASE/src/main/java"
grep -v '^\s*\(#\|$\)' "$BASE/build-tools/sources.txt" | while read -r p; do
  if [ -d "$p" ]; then find "$p" -maxdepth 1 -name '*.kt' -print0 | xargs -0 -r cp --parents -t "$OUT"
  else cp --parents "$p" "$OUT"; fi
done

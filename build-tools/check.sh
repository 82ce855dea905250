#!/usr/bin/env bash
# Compiles all of src/main/java (kotlinc with the Compose plugin, no kapt) in its own build folder, so that several
# developers can see every compile error at once while the tree is incomplete. Calls are serialized; a caller that
# waited while another compile ran after its request reuses that result. Errors: /tmp/check/errors.txt
set -uo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd); C=/tmp/check; mkdir -p $C
asked=$(date +%s.%N)
exec 9>$C/lock; flock 9
if [ -f $C/started ] && [ "$(cat $C/started)" \> "$asked" ]; then cat $C/errors.txt; exit 0; fi
date +%s.%N > $C/started
( cd "$BASE" && mvn -B -ntp -q compile -Dbuild.dir=$C/target -Dkapt.phase=none ) > $C/mvn.log 2>&1
grep -E '^\[ERROR\] (e: )?(file:|/)|^e: ' $C/mvn.log | sed 's/^\[ERROR\] //' | sort -u > $C/errors.txt
n=$(wc -l < $C/errors.txt)
[ "$n" = 0 ] && ! grep -q 'BUILD FAILURE\|ERROR' $C/mvn.log && echo "OK: src/main/java compiles" > $C/errors.txt
[ "$n" = 0 ] && grep -q 'ERROR' $C/mvn.log && grep ERROR $C/mvn.log | head -20 > $C/errors.txt
cat $C/errors.txt

#!/usr/bin/env bash
# Runs the given test classes (surefire -Dtest pattern, e.g. 'TransactionDaoTest' or 'com.galriren.momoassistant.data.**')
# against all of src/main/java, in its own build folder; serialized between callers. Log: /tmp/testbuild/mvn.log
set -uo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd); T=/tmp/testbuild; mkdir -p $T
exec 9>$T/lock; flock 9
( cd "$BASE" && mvn -B -ntp test -Dbuild.dir=$T/target \
    -Dtest="$1" -Dsurefire.failIfNoSpecifiedTests=false ) > $T/mvn.log 2>&1
rc=$?
grep -E 'Tests run:|FAIL|ERROR\]|^e: |\.kt:\[' $T/mvn.log | head -60
exit $rc

#!/usr/bin/env bash
# Runs the given test classes (surefire -Dtest pattern, e.g. 'TransactionDaoTest' or 'com.galriren.momoassistant.data.**')
# against all of src/main/java, in its own build folder; serialized between callers. Log: /tmp/testbuild/mvn.log
# Test files of others that do not compile are left out of the run (listed as "left out").
set -uo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd); T=/tmp/testbuild; mkdir -p $T
exec 9>$T/lock; flock 9
rm -rf $T/tests; cp -r "$BASE/src/test/java" $T/tests
for attempt in 1 2 3 4; do
  ( cd "$BASE" && mvn -B -ntp test -Dbuild.dir=$T/target -Dtest.src=$T/tests \
      -Dtest="$1" -Dsurefire.failIfNoSpecifiedTests=false ) > $T/mvn.log 2>&1
  rc=$?
  bad=$(grep -oE "$T/tests/[^:]+\.kt" $T/mvn.log | sort -u)
  [ $rc = 0 ] || [ -z "$bad" ] && break
  mine=""; for f in $bad; do
    cls=$(basename "$f" .kt); case "$1" in *"$cls"*) mine=1;; esac
  done
  [ -n "$mine" ] && break
  echo "left out (do not compile): $bad"; rm -f $bad
done
grep -E 'Tests run:|FAIL|ERROR\]|^e: |\.kt:\[' $T/mvn.log | head -60
exit $rc

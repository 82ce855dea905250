#!/usr/bin/env bash
# Maven runs this in `initialize`, after dependency:copy put the AARs in target/aars/{main,test}:
#   target/classes      <- classes.jar (+ libs/*.jar) of each main AAR, plus all R classes
#   target/test-classes <- classes.jar of each test AAR
#   target/android/resources.ap_ <- app + AAR resources compiled by aapt (read by Robolectric)
set -euo pipefail
BASE=$1; T=$2; A=$T/android
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "run: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
KEY=$( { ls "$T"/aars/*/; cat "$0"; find "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/res" -type f -printf '%P %T@\n' | sort; } | md5sum)
if [ "$(cat "$A/.key" 2>/dev/null)" != "$KEY" ]; then   # redo only when AARs, resources or this script changed
  rm -rf "$T/aar" "$A"; mkdir -p "$T/aar" "$A/classes" "$A/test-classes" "$A/r-src"
  RES=(); PKGS=()
  for scope in main test; do
    out=$A/classes; [ $scope = test ] && out=$A/test-classes
    for aar in "$T/aars/$scope"/*.aar; do
      d=$T/aar/$(basename "$aar" .aar)
      unzip -qo "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; fi
      done
      PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
      if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then RES+=(-S "$d/res"); fi
    done
  done
  # aapt v1: no short <id name=".."/> form; no android:lStar (API 31) in Debian's API 29 framework-res.
  sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$T"/aar/*/res/values*/*.xml
  sed -i '/<attr name="android:lStar"\/>/d' "$T"/aar/androidx.core.core-*/res/values/values.xml
  aapt package -f -m --auto-add-overlay -I "$FW" \
    -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$A/r-src" -F "$A/resources.ap_"
  javac -nowarn -encoding UTF-8 -d "$A/classes" $(find "$A/r-src" -name R.java)
  echo "$KEY" > "$A/.key"
fi
# Fresh class dirs each build (kapt sees target/classes; stale Hilt classes there break Hilt).
# target/aars is re-copied next build, so a changed AAR version leaves nothing stale behind.
rm -rf "$T/classes" "$T/test-classes" "$T/aars"
cp -al "$A/classes" "$T/classes"
cp -al "$A/test-classes" "$T/test-classes"

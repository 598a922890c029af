#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the
# compile (target/classes) and test (target/test-classes) class paths, links the
# app's resources with theirs through Debian's aapt, writes R.java for the app and
# each library package, and tells Robolectric where the compiled resources are.
set -euo pipefail
T="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X="$T/aars/x"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # aar, classes dir
  local name; name="$(basename "$1" .aar)"
  if [ ! -d "$X/$name" ]; then
    mkdir -p "$X/$name" && unzip -qo "$1" -d "$X/$name"
  fi
  for j in "$X/$name"/classes.jar "$X/$name"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -x 'META-INF/*' -d "$2" >/dev/null || [ $? -eq 11 ]   # 11: the jar holds only META-INF
  done
}

RES=() PKGS=()
for a in "$T"/aars/main/*.aar; do
  unpack "$a" "$T/classes"
  name="$(basename "$a" .aar)"
  if [ -d "$X/$name/res" ] && [ -n "$(ls -A "$X/$name/res")" ]; then
    RES+=(-S "$X/$name/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$name/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

EXTRA="$(IFS=:; echo "${PKGS[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$EXTRA"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.nortaria.timetracker
PROPS

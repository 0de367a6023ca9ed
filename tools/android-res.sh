#!/usr/bin/env bash
# Build step for the Android parts that Maven lacks: puts each unpacked AAR's classes on the class path,
# makes the app's R and every library's R with Debian's aapt2 (src/main/res and each AAR's res), and writes
# Robolectric's test_config.properties that points at the manifest and the linked resources.
set -euo pipefail
fw=$1
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/aars" "$t/aapt" "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
pkgs=() libs=()
for f in "$t"/aar-files/*.aar; do
  d=$t/aars/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
for d in "$t"/aars/*/; do
  name=$(basename "$d")
  if [ ! -f "$t/aapt/$name.unpacked" ]; then
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -d "$t/classes"
    done
    rm -f "$t/classes/module-info.class"
    touch "$t/aapt/$name.unpacked"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$t/aapt/$name.zip" ] || aapt2 compile --dir "$d/res" -o "$t/aapt/$name.zip"
    libs+=(-R "$t/aapt/$name.zip")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
rm -f "$t/aapt/app.zip"
aapt2 compile --dir src/main/res -o "$t/aapt/app.zip"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt2 link -I "$fw" --manifest src/main/AndroidManifest.xml -o "$t/resources.ap_" \
  --java "$t/generated-sources/r" --auto-add-overlay --extra-packages "$extra" "${libs[@]}" -R "$t/aapt/app.zip"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.altarel.RealPlayerMobile
PROPS

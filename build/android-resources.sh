#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (target/classes), makes R for the app and the libraries with Debian's aapt, and
# writes the resource apk and the test config that Robolectric loads.
set -euo pipefail
base=$1
framework=$2
target=$base/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/tmp" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir=$target/aars-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'; done
    # aapt v1 does not read <id name=".."/>; it reads the same id as an item.
    if [ -d "$dir/res/values" ]; then
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS

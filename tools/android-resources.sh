#!/usr/bin/env bash
# Unpacks the support library's AARs (copied to <target>/aar by Maven): their classes go to
# <target>/classes, so they are on the compile and test class path; their resources are compiled
# with the project's by Debian's aapt, which writes the R classes and the resource file Robolectric
# reads (named in com/android/tools/test_config.properties on the test class path).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
main=$base/src/main
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=io.mellevex.iotool.library.base
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
rm -rf "$target/classes/META-INF"
aapt package -f -m -J "$target/generated-sources/r" -M "$main/AndroidManifest.xml" -S "$main/res" \
  "${res_args[@]}" --auto-add-overlay --extra-packages "$packages" -I "$framework" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=io.mellevex.iotool.actionprovider.lifx
PROPS

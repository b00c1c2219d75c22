#!/bin/bash
# Called by Maven (generate-sources). Unpacks the AARs copied to target/aar,
# puts their classes.jar on the class path (target/classes, or target/test-classes
# for test-only AARs) and compiles app + library resources with aapt into
# target/android/resources.ap_ and target/generated-sources/r/**/R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "aapt/framework-res.apk missing: run tools/install-android-tools.sh as root" >&2; exit 1; }
rm -rf "$T/aar-x" "$T/android" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/android" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res_args=() pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$d"
  case "$name" in androidx.test.*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# The app's own assets (firmware images in src/main/assets/firmware) go into its package.
[ -d src/main/assets ] && res_args+=(-A src/main/assets)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/android/resources.ap_"
# Tests run on a copy that also holds src/test/assets; the app's package stays without them.
cp "$T/android/resources.ap_" "$T/android/test-resources.ap_"
if [ -d src/test/assets ]; then
  (cd src/test && aapt add ../../"$T/android/test-resources.ap_" $(find assets -type f) >/dev/null)
fi

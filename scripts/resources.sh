#!/usr/bin/env bash
# Builds what the Android Gradle plugin would: unpacks the androidx and Cordova AARs (their classes
# onto the class path), links the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/resources.ap_ (the resource apk Robolectric reads) and writes their R classes.
# Run by Maven in process-sources, after the AARs were copied to target/aars and target/test-aars.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/assets" "$T/lstar" && mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/test-classes" "$T/lstar/res/values"
for aar in "$T"/aars/*.aar; do unzip -qo "$aar" -d "$T/aar/$(basename "$aar" .aar)"; done
for dir in "$T"/aar/*; do
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null
  done
done
for aar in "$T"/test-aars/*.aar; do
  [ -f "$aar" ] && unzip -p "$aar" classes.jar > "$T/test.jar" && unzip -qo "$T/test.jar" -d "$T/test-classes" -x 'META-INF/*' 2>/dev/null
done
rm -f "$T/test.jar"

# aapt v1 reads no aapt2 shorthand <id name="x"/>; the long form means the same.
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +

# androidx.core declares android:lStar (API 31), which the API 29 framework lacks: a one-attribute
# framework shim, at the attribute's real id, is linked in beside it.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/lstar/res/values/values.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"

res=(-S src/main/res -S "$CAP/res")
packages=()
for dir in "$T"/aar/*; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
cp -r "$CAP/assets/." "$T/assets/"
# The API 29 framework knows no foregroundServiceType of API 34 (specialUse), and aapt needs none.
mkdir -p "$T/manifest"
sed -E 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/manifest/AndroidManifest.xml"
mkdir -p "$T/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M "$T/manifest/AndroidManifest.xml" "${res[@]}" -A "$T/assets" \
  -I "$FRAMEWORK" -I "$T/lstar.apk" --min-sdk-version 23 --target-sdk-version 35 \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  2> >(grep -v 'is beyond type entryCount' >&2)

#!/usr/bin/env bash
# Links src/main/res, the manifest and src/main/assets into a resource APK with Debian's aapt2 against
# framework-res.apk, checks that every id matches the hand-kept R.java, and writes the
# test_config.properties through which Robolectric finds the manifest and the APK; takes the classes.jar
# out of the androidx.test AARs that Maven copied to BUILD_DIR/aar.
# Usage: build/link-resources.sh BUILD_DIR
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1/resources
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out" && mkdir -p "$out" "$1/test-classes/com/android/tools"
aapt2 compile --dir "$root/src/main/res" -o "$out/res.zip"
# framework-res.apk is API 29: its aapt2 rejects these three later manifest entries, so the APK is
# linked from a copy without them; the full manifest is the one Robolectric reads.
sed -e 's/ *android:dataExtractionRules="[^"]*"//' -e 's/ *android:foregroundServiceType="[^"]*"//' \
    -e '/<property/,/\/>/d' "$root/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
aapt2 link -I "$framework" --manifest "$out/AndroidManifest.xml" -A "$root/src/main/assets" \
    --custom-package com.evlebex.nativeandroid -o "$out/resources.apk" "$out/res.zip"
linked=$(aapt2 dump resources "$out/resources.apk" | sed -n 's/^ *resource \(0x[0-9a-f]*\) \([a-z]*\)\/\([A-Za-z0-9_]*\).*/\2 \3 \1/p' | sort)
kept=$(awk '/static final class/{t=$5} /public static int/{gsub(/;/,"");print t, $4, $6}' \
    "$root/src/main/java/com/evlebex/nativeandroid/R.java" | sort)
[ "$linked" = "$kept" ] || { echo "resource ids differ from R.java:"; diff <(echo "$kept") <(echo "$linked"); exit 1; }
cat > "$1/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.evlebex.nativeandroid
PROPS
for aar in "$1"/aar/*.aar; do unzip -p "$aar" classes.jar > "${aar%.aar}.jar"; done

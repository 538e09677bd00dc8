#!/bin/sh
# Unpacks the AARs' classes into target/classes (test-only AARs into target/test-classes) and
# compiles the resources with Debian's aapt into R and a resources.ap_ that Robolectric reads.
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
S=""; P=""
for f in $T/aar/*.aar; do
  d=${f%.aar}; mkdir -p $d; unzip -qo $f -d $d
  out=$T/classes; case $f in *androidx.test*) out=$T/test-classes;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
  [ -d "$d/res" ] && S="$S -S $d/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$d/res" ] && P="$P:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.mivorio.dev842139.app1004651
P

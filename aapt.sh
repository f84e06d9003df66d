#!/bin/bash
# Unpacks the AARs (classes into target/classes), then makes R.java for the app, com.elbelix.library,
# the PullToRefresh apklib and every AAR package, and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")"
t=target; S=(); P=(com.elbelix.library com.handmark.pulltorefresh.library)
rm -rf $t/apklib/pulltorefresh; mkdir -p $t/apklib/pulltorefresh; unzip -q -o $t/aars/pulltorefresh.apklib -d $t/apklib/pulltorefresh
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $t/classes -x 'META-INF/*'; done
  [ -d "$d/res" ] && S+=(-S "$d/res")
  P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
pk=$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -S $t/apklib/pulltorefresh/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pk"
# com.brarolio.leaander.R is the first commit's own
rm -rf $t/generated-sources/r/com/brarolio
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.brivoro.cattle\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" > $t/test-classes/com/android/tools/test_config.properties

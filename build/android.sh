#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): installs the npm packages, puts each AAR's classes on the
# class paths, and has Debian's aapt make R and the resources .ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
npm ci --no-audit --no-fund
t=target cap=node_modules/@capacitor
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
cp -r src/main/assets $t/assets
cp -rn $cap/android/capacitor/src/main/assets/. $t/assets/
res=(-S src/main/res -S $cap/android/capacitor/src/main/res -S $cap/splash-screen/android/src/main/res)
pkgs=com.getcapacitor.android:com.capacitorjs.plugins.splashscreen
for aar in $t/aar/*/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar) out=$t/classes
  [[ $aar == */test/* ]] && out=$t/test-classes
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [ $out = $t/classes ] || continue
  if [ -d "$d/res" ]; then
    # Debian's aapt reads no <id name="x"/> shorthand.
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/assets" ] && cp -rn "$d/assets/." $t/assets/
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $t/android-all-14.jar "${res[@]}" \
  -A $t/assets -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages $pkgs
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.obtavik.app
PROPS

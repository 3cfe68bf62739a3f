#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR's classes into target/classes,
# merges every AAR's res/ with the app's through Debian's aapt into target/resources.ap_ (the
# resource APK Robolectric loads) and writes the R classes. The merged manifest takes the
# application id, as Gradle's would; R stays in the namespace com.dalralor.andbna.
# Assets: src/main/assets, plus the app's Python sources (src/main/python) and the Python
# stand-ins of outside packages (stubs/python), packaged the way the Chaquopy stand-in reads them.
set -euo pipefail
T=target
APP_ID=com.dalralor.andbna.qbot
rm -rf $T/aar-x $T/assets; mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes $T/assets
S=(); P=()
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-x/$n; mkdir -p "$d"
  unzip -qo "$a" -d "$d" classes.jar 'res/*' AndroidManifest.xml 'libs/*' 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes -x 'META-INF/MANIFEST.MF' >/dev/null 2>&1 || [ $? = 11 ]; fi
  done
  if [ -d "$d/res" ]; then find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e '/<attr name="android:lStar"\/>/d' -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +; S+=(-S "$d/res"); p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && P+=("$p"); fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
mkdir -p $T/assets/python/app $T/assets/python/requirements
[ -d src/main/python ] && cp -r src/main/python/. $T/assets/python/app/
[ -d stubs/python ] && cp -r stubs/python/. $T/assets/python/requirements/
find $T/assets -name '__pycache__' -prune -exec rm -rf {} +
sed -e "s/package=\"com.dalralor.andbna\"/package=\"$APP_ID\"/" -e "s/\${applicationId}/$APP_ID/g" \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml
# Debian's framework-res predates foregroundServiceType="specialUse": aapt gets the manifest
# without it, Robolectric (which reads the manifest text) the whole one.
mkdir -p $T/aapt; sed 's/ android:foregroundServiceType="[^"]*"//' $T/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/aapt/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --custom-package com.dalralor.andbna --extra-packages "$(IFS=:; echo "${P[*]}")" -F $T/resources.ap_
# the app's own R is src/main/java/com/dalralor/andbna/R.java (its ids pinned by res/values/public.xml)
rm $T/generated-sources/r/com/dalralor/andbna/R.java
# assets go in through Python's zipfile: aapt refuses file names outside ASCII (the built-in personas
# have Chinese names), and Info-ZIP stores them without the UTF-8 flag, so assets.open cannot find them
(cd $T && python3 -c 'import os, zipfile
z = zipfile.ZipFile("resources.ap_", "a", zipfile.ZIP_DEFLATED)
for d, _, fs in os.walk("assets"):
    z.write(d)
    for f in fs: z.write(os.path.join(d, f))')
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.dalralor.andbna\n' \
  "$PWD/$T/resources.ap_" "$PWD/$T/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties

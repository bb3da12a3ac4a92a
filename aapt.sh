#!/usr/bin/env bash
# Run by the build: unpacks the AARs that copy-dependencies left in target/aar, puts their classes
# into target/classes (so they are on the class path), and compiles the app's resources with
# those of appcompat, appcompat-resources and core into R sources (target/r) and the resource apk
# that Robolectric loads (target/resources.ap_).
set -e
cd target
rm -rf aar-x r
mkdir -p aar-x classes r
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "../../$a")
  (cd classes && jar xf "../$d/classes.jar")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -A ../src/main/assets \
  -S ../src/main/res -S aar-x/appcompat/res -S aar-x/appcompat-resources/res -S aar-x/core/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core -J r -F resources.ap_

#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project root, with Capacitor's src/main as $1.
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes into
# target/classes), then builds the app's resource table and the R classes with Debian's aapt.
set -euo pipefail
capacitor=$1
t=target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/assets" "$t/classes" "$t/generated-sources/r"
cp -r "$capacitor/assets/." "$t/assets/"
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
  done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$t/assets/"
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the short form of an id declaration.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package rw.cozypalace.app \
  --extra-packages "$packages" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's R.java is the first commit's; public.xml pins its ids in the table.
rm "$t/generated-sources/r/rw/cozypalace/app/R.java"

#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs copied into target/aar, puts their classes into
# target/classes, links src/main/res with their res/ through aapt, compiles the libraries' R classes
# (the app keeps its committed R.java) and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/r-gen
mkdir -p $T/aar-x $T/r-gen $T/classes $T/test-classes/com/android/tools
res=()
pkgs=()
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
    if [ -d "$d/res" ]; then
        # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        if [ -f "$d/res/values/values.xml" ]; then
            sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
                   -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' "$d/res/values/values.xml"
        fi
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $T/r-gen -F $T/resources.ap_
rm $T/r-gen/com/velmevel/tunner/R.java
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r-gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties

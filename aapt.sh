#!/usr/bin/env bash
# Unpacks the aar dependencies, makes R for the app and each library with Debian's aapt,
# and tells Robolectric where the resources and the manifest are.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes/com/android/tools $t/r
res=(); pkgs=()
for a in $t/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
        # aapt 1 knows neither <id name=".."/> in values nor forward "@id/.." references in layouts.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name=("[^"]*")/<item type="id" name=\1/g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=de.lorvenix\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/classes/com/android/tools/test_config.properties

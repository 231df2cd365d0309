#!/usr/bin/env bash
# Unpacks each Android library (aar) that Maven copied: its classes go into target/classes, so
# they stand on the compile and test classpath (a test library's into target/test-classes), and
# its res/ goes to aapt, which makes R for the app and for each library with resources, and the
# resource apk that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
aars=$1
target=$2
base=$(cd "$(dirname "$0")/../.." && pwd)
res=()
pkgs=()
unpack() { # aar, folder for its classes
    dir=${1%.aar}
    rm -rf "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qq -o "$jar" -d "$2"
        fi
    done
}
for aar in "$aars"/test/*.aar; do
    unpack "$aar" "$target/test-classes"
done
for aar in "$aars"/*.aar; do
    unpack "$aar" "$target/classes"
    if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -n 1)" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d '"' -f 2)")
    fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=au.com.garvatro.vrontrack
PROPERTIES

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, then compiles the app's resources with theirs
# through Debian's aapt into target/resources.ap_ and the R classes, for kotlinc, javac and Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
out=target/generated-sources/aapt
rm -rf target/classes target/aar-unpacked "$out"
mkdir -p target/classes target/aar-unpacked "$out" target/test-classes/com/android/tools
res=() packages=()
for aar in target/aars/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name 'values*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out" -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.fenronix.webview
PROPS
rm -rf target/aars

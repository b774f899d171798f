#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files (and target/test-aar-files): their
# classes.jar and libs/*.jar go into target/classes (target/test-classes). Then compiles the app's
# resources together with the AARs' with Debian's aapt: the R classes go to target/generated-sources/r, the resource package to
# target/resources.ap_, and Robolectric's test_config.properties points at both.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
root=$(pwd)
target=$root/target
unpack() {  # unpack AAR_DIR CLASSES_DIR
    for file in "$target/$1"/*.aar; do
        dir=$target/aars/$(basename "$file" .aar)
        mkdir -p "$dir" "$target/$2"
        (cd "$dir" && jar xf "$file")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$target/$2" && jar xf "$jar"); fi
        done
    done
}
rm -rf "$target/aars"
unpack aar-files classes
unpack test-aar-files test-classes
rm -rf "$target/aars"/*.monitor-*
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*/; do
    package=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages+=("$package")
    # androidx libraries (brought by Play services) repeat the support library's resources with
    # other formats; their R classes are made from the support library's resources alone.
    if [ -d "$aar/res" ] && [[ $package != androidx.* ]]; then
        res_args+=(-S "$aar/res")
    fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework_res" \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.HM.fakegps
PROPS

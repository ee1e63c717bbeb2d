#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs Maven copied into target/aar, puts their classes
# on the class path, and runs Debian's aapt over the app's and the AARs' res to make R for the app
# and for each library package, plus the resource package and the config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar/x"

res_dirs=()
packages=()
unpack() { # aar, classes dir
    local aar=$1 out=$2 name dir
    name=$(basename "$aar" .aar)
    dir=$T/aar/x/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # this aapt rejects a few forms in library res: fix the unpacked copy
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
            find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
}

for aar in "$T"/aar/main/*.aar; do [ -e "$aar" ] && unpack "$aar" "$T/classes"; done
main_res=("${res_dirs[@]}"); main_pkgs=("${packages[@]}")
for aar in "$T"/aar/all/*.aar; do
    [ -e "$aar" ] && [ ! -e "$T/aar/main/$(basename "$aar")" ] && unpack "$aar" "$T/test-classes"
done

extra=$(printf '%s\n' "${main_pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${main_res[@]}" -A src/main/assets \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

ROOT=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_resources=$ROOT/src/main/res
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$ROOT/$T/resources.ap_
android_custom_package=com.studymode.cram
PROPS

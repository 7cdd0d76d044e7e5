#!/usr/bin/env bash
# Expands the AARs that Maven copied into target/aar/<scope> onto the class path, and for the
# main scope has Debian's aapt make R classes and the resource package Robolectric reads.
# Usage (from the pom): bash build/android.sh main|test
set -euo pipefail
scope="$1"
target="target"
out="$target/aar-x/$scope"
classes="$target/classes"
[ "$scope" = test ] && classes="$target/test-classes"
mkdir -p "$out" "$classes"

packages=()
res=()
for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt rejects <id name="x"/> in values files; the item form means the same.
        find "$dir/res" -path '*values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
[ "$scope" = main ] || exit 0

capacitor="node_modules/@capacitor/android/capacitor/src/main"
assets="$target/assets"
rm -rf "$assets" && mkdir -p "$assets"
cp -r "$capacitor/assets/." "$assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets/"
rdir="$target/generated-sources/r"
mkdir -p "$rdir"
extra=$(IFS=:; echo "com.getcapacitor.android:${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$target/framework/framework.jar" \
    -S src/main/res -S "$capacitor/res" "${res[@]}" \
    -A "$assets" -J "$rdir" -F "$target/resources.ap_" \
    --extra-packages "$extra"

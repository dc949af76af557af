#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources: unpacks the AARs that Maven copied to
# target/aar, puts their classes in target/classes (Maven puts no AAR on a class path), and has
# Debian's aapt compile the app's and the libraries' resources into target/android/app.ap_ with
# the libraries' R classes in target/generated-sources/aapt. The hand-written
# com.jaltalio.player.R stays the app's only R. Robolectric finds the package through
# com/android/tools/test_config.properties on the test class path.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
rm -rf "$t/android" "$t/generated-sources/aapt"
mkdir -p "$t/android/aar" "$t/android/assets" "$t/classes" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$t"/aar/*.aar; do
    d=$t/android/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 takes no <id name="x"/>, and the framework it links against has no android:lStar.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$t/generated-sources/aapt" -F "$t/android/app.ap_"
# aapt exits 0 even when it wrote nothing.
[ -f "$t/android/app.ap_" ] || { echo "aapt wrote no resources package" >&2; exit 1; }
rm -f "$t/generated-sources/aapt/com/jaltalio/player/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/android/app.ap_
android_merged_assets=$t/android/assets
android_custom_package=com.jaltalio.player
PROPS

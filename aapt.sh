#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aar and runs Debian's aapt once:
# R.java for the app and for each library package, and the resource APK that Robolectric reads.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")"
out=target
mkdir -p $out/generated-sources/r $out/classes $out/test-classes
res_args=()
packages=()
for aar in $out/aar/*.aar; do
    [ -e "$aar" ] || continue
    dir=$out/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    classes=$out/classes
    case $(basename "$aar") in androidx.test*) classes=$out/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay -J $out/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" ${extra:+--extra-packages "$extra"} \
    -I "$framework_res" -F $out/abd.ap_

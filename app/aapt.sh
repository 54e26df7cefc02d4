#!/usr/bin/env bash
# Builds R.java (the app's and each AAR's with resources) and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")"
gen=target/generated-sources/r
rm -rf "$gen" target/aar-res
mkdir -p "$gen" target/aar-res
res_args=()
pkgs=()
for d in ../android-libs/target/aar/*/; do
    name=$(basename "$d")
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    cp -r "$d/res" "target/aar-res/$name"
    # aapt reads <item type="id" name="x"/>, not <id name="x"/>
    find "target/aar-res/$name" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "target/aar-res/$name")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$gen" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_

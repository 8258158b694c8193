#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): puts the AARs' classes on the class paths and packages
# the app's and the AARs' resources with Debian's aapt for Robolectric, generating the AARs' R
# classes. Argument: the build directory (target).
set -euo pipefail
target=$1
aars=$target/aar
gen=$target/generated-sources/aapt
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes" "$target/aapt"

res_args=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (framework-res is API 29).
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
# framework-res is API 29, which knows no microphone or camera service type: aapt gets a copy
# without them, while Robolectric reads the manifest itself.
sed 's/|microphone|camera"/"/' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$target/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --min-sdk-version 24 --target-sdk-version 34 --extra-packages "$extra" \
  -F "$target/aapt/resources.ap_" -m -J "$gen" --output-text-symbols "$target/aapt"
# The app's own R classes are the hand-written ones.
rm -f "$gen/pro/greendata/app/messenger/R.java"

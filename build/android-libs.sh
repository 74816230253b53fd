#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven fetched into target/aars, puts their classes on
# the class path (target/classes) and packages the app's and the libraries' resources with Debian's
# aapt: the resource APK that Robolectric reads and the libraries' R classes.
# Usage: android-libs.sh <target dir>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
unpacked=$target/aar
res_copies=$target/aar-res
r_out=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=$root/node_modules/@capacitor/android/capacitor/src/main

rm -rf "$unpacked" "$res_copies" "$r_out"
mkdir -p "$unpacked" "$res_copies" "$r_out" "$target/classes"

res_args=(-S "$root/src/main/res")
packages=(com.getcapacitor.android)
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" 
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$res_copies/$name"
    # The API-29 framework has no android:lStar, and aapt wants ids declared as items.
    find "$res_copies/$name" -name '*.xml' -exec sed -i \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
      -e 's/ android:lStar="[^"]*"//' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$res_copies/$name")
    # The app commits androidx.coordinatorlayout's R class; it is not generated again.
    if [ -n "$package" ] && [ "$package" != androidx.coordinatorlayout ]; then
      packages+=("$package")
    fi
  fi
done
res_args+=(-S "$capacitor/res")

asset_args=()
[ -d "$root/src/main/assets" ] && asset_args=(-A "$root/src/main/assets")

# aapt2 places attr under the same type id as the committed R classes (aapt forces it to 1).
# Each res folder is compiled apart and linked as an overlay, the app's own last so that it wins.
compiled=$target/aapt2
rm -rf "$compiled" && mkdir -p "$compiled"
overlays=()
for ((i = ${#res_args[@]} - 1; i > 0; i -= 2)); do
  out=$compiled/$i.zip
  aapt2 compile --dir "${res_args[i]}" -o "$out"
  overlays+=(-R "$out")
done
aapt2 link --auto-add-overlay --no-version-vectors \
  --manifest "$root/src/main/AndroidManifest.xml" -I "$framework" \
  "${overlays[@]}" "${asset_args[@]}" \
  --java "$r_out" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -o "$target/resources.ap_"
# The app's own R class is committed with its ids; the generated copy is not compiled.
rm -f "$r_out/nl/obvinex/driverappgps/R.java"

# Robolectric reads the manifest and the resource APK from this file on the class path.
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=nl.obvinex.driverappgps
EOF

#!/bin/bash
# Build step for Maven (no Android Gradle plugin here): unpacks the AAR dependencies listed in
# target/aars.txt onto target/classes, links the app's and the AARs' resources with Debian's aapt
# (resources apk for Robolectric + R.java for the app and each AAR package) and compiles the R classes.
# Usage: tools/android-resources.sh <framework-res.apk> <android-all.jar>   (run from the project root)
set -euo pipefail
framework=$1
android_jar=$2
target=target
classes=$target/classes
work=$target/aar
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$classes" "$work" "$gen"

res_args=()
packages=(de.lorvenix)
IFS=: read -ra aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
  dir=$work/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
  if [ -d "$dir/res" ]; then
    # aapt 1 does not read some aapt2 syntax found in newer AARs
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$dir/R.txt" ] && [ "$pkg" != org.matomo.sdk ] && [ "$pkg" != com.google.android.play.corecommon ]; then
    packages+=("$pkg")
  fi
done

assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

find "$gen" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 -cp "$android_jar" -d "$classes" @"$target/r-sources.txt"

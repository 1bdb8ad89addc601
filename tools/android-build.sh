#!/usr/bin/env bash
# Android build step for a plain-Maven build (run by exec-maven-plugin in generate-sources):
#  1. unpack every AAR that maven-dependency-plugin copied to target/aar-files
#  2. extract each AAR's classes.jar (and libs/*.jar) into target/classes, so javac and
#     surefire see them (Maven itself never puts an AAR on a class path)
#  3. link app + library resources with Debian's aapt against Debian's framework-res.apk:
#     R.java for the app and for every library package (-> target/generated-sources/aapt)
#     and a binary resource package target/app.ap_ for Robolectric's binary resource mode
set -euo pipefail
BASE=$1 TARGET=$2 FRAMEWORK=$3

for t in aapt unzip; do
  command -v $t >/dev/null || { echo "$t not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

AAR_FILES=$TARGET/aar-files AAR_DIR=$TARGET/aar GEN=$TARGET/generated-sources/aapt CLASSES=$TARGET/classes
AAR_CLASSES=$TARGET/aar-classes LIST=$TARGET/aar-classes.list
# copy-dependencies re-copies every build: drop the copies afterwards so that an AAR whose
# version changed leaves no stale file behind
trap 'rm -rf "$AAR_FILES"' EXIT
# remove the AAR classes that the previous build put into target/classes
[ -f "$LIST" ] && (cd "$CLASSES" && xargs -d '\n' rm -f < "$LIST")
rm -rf "$AAR_DIR" "$GEN" "$AAR_CLASSES"
mkdir -p "$AAR_DIR" "$GEN" "$CLASSES" "$AAR_CLASSES"

res_args=() pkgs=()
for aar in "$AAR_FILES"/*.aar; do
  [ -e "$aar" ] || continue
  dir=$AAR_DIR/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$AAR_CLASSES"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2-era syntax that old aapt rejects: <id name=".."/> (-> <item type="id" ../>) and
    # a format on an android: attr inside a declare-styleable ("already been defined")
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    # aapt2 accepts @id/x before the @+id/x that declares it; old aapt wants @+id/x there
    find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    res_args+=(-S "$dir/res")
    pkgs+=("$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)")
  fi
done

rm -rf "$AAR_CLASSES/META-INF"   # per-library version files and manifests: not needed
(cd "$AAR_CLASSES" && find . -type f) > "$LIST"
cp -r "$AAR_CLASSES/." "$CLASSES/"

assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

extra=$(IFS=:; echo "${pkgs[*]}")
echo "aapt: app res + ${#pkgs[@]} library res dirs; extra R packages: $extra"
# first -S wins on a clash (the app's own res), the others are overlays
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$TARGET/app.ap_"

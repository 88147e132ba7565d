#!/usr/bin/env bash
# Runs in generate-sources (maven-antrun-plugin <exec>).
#  1. unpacks every AAR that maven-dependency-plugin copied to $TARGET/aars/{main,test}
#  2. puts classes.jar (+ libs/*.jar) of main AARs into target/classes, of test-only AARs into
#     target/test-classes (Maven puts no AAR on a class path)
#  3. links app + library resources with Debian's aapt (v1) against framework-res.apk into
#     $TARGET/android/resources.ap_ and writes the library R classes (not the app's: its R.java is
#     hand-written) to $TARGET/generated-sources/aapt-r
#  4. writes com/android/tools/test_config.properties for Robolectric into target/test-classes
# env: BASEDIR TARGET FRAMEWORK_RES APP_PACKAGE
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${FRAMEWORK_RES:?}" "${APP_PACKAGE:?}"
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

OUT=$TARGET/android
EXPLODED=$OUT/exploded
GEN=$TARGET/generated-sources/aapt-r
CLASSES=$TARGET/classes
TEST_CLASSES=$TARGET/test-classes
rm -rf "$EXPLODED" "$GEN" "$OUT/res-fixed" "$OUT/link"
mkdir -p "$EXPLODED" "$GEN" "$CLASSES" "$TEST_CLASSES"

# --- 1 + 2: AARs ---------------------------------------------------------------------------
LIB_RES=()      # -S dirs of libraries
LIB_DIRS=()     # exploded AAR dirs, in order
for scope in main test; do
  dest=$CLASSES; [ $scope = test ] && dest=$TEST_CLASSES
  for aar in "$TARGET"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$EXPLODED/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    # keep META-INF: kotlinc finds top-level functions through META-INF/*.kotlin_module
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    LIB_DIRS+=("$d")
  done
done

# --- 3: resources --------------------------------------------------------------------------
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
if [ ! -f "$MANIFEST" ]; then   # the project may have none yet: link libraries only
  mkdir -p "$OUT/stub"; MANIFEST=$OUT/stub/AndroidManifest.xml   # aapt wants that file name
  cat > "$MANIFEST" <<EOF
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$APP_PACKAGE">
  <application/>
</manifest>
EOF
fi

# the manifest given to aapt: aapt v1 links against the API 29 framework, so manifest attributes
# newer than that (android:localeConfig (33), ...) are dropped from the copy it links; Robolectric
# reads the original (android_merged_manifest)
FW_ATTRS=$OUT/framework-attrs.txt
if [ ! -s "$FW_ATTRS" ]; then
  "$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
    | sed 's#.*android:attr/##' | sort -u > "$FW_ATTRS"
fi
mkdir -p "$OUT/link"
cp "$MANIFEST" "$OUT/link/AndroidManifest.xml"
for a in $(grep -oE 'android:[A-Za-z0-9_]+=' "$MANIFEST" | sed 's/android://; s/=//' | sort -u); do
  if ! grep -qx "$a" "$FW_ATTRS"; then
    echo "android-prep: dropping android:$a from the manifest aapt links (not in $FRAMEWORK_RES)"
    sed -i -E "s/[[:space:]]*android:$a=\"[^\"]*\"//g" "$OUT/link/AndroidManifest.xml"
  fi
done
LINK_MANIFEST=$OUT/link/AndroidManifest.xml

# aapt v1 (Android 10) does not know newer framework attributes that some AARs use; copy the
# library res dirs and drop what it cannot link (see fix-res.sh for the list)
for d in "${LIB_DIRS[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    fixed=$OUT/res-fixed/$(basename "$d")
    mkdir -p "$fixed"
    cp -r "$d/res/." "$fixed/"
    LIB_RES+=("$fixed")
  fi
done
bash "$(dirname "$0")/fix-res.sh" "$OUT/res-fixed"

ARGS=(package -f --auto-add-overlay --no-version-vectors
      -M "$LINK_MANIFEST" -I "$FRAMEWORK_RES"
      --min-sdk-version 29 --target-sdk-version 35
      -F "$OUT/resources.ap_" -J "$OUT/r-all" --output-text-symbols "$OUT")
rm -rf "$OUT/r-all"; mkdir -p "$OUT/r-all"
[ -d "$BASEDIR/src/main/res" ] && ARGS+=(-S "$BASEDIR/src/main/res")
for r in "${LIB_RES[@]}"; do ARGS+=(-S "$r"); done
[ -d "$BASEDIR/src/main/assets" ] && ARGS+=(-A "$BASEDIR/src/main/assets")
echo "aapt ${ARGS[*]}" > "$OUT/aapt-command.txt"
"$AAPT" "${ARGS[@]}"

# library R classes: one per AAR package that has an R.txt, holding that library's symbols with
# the ids of the linked table (what AGP does); the app's own R is the hand-written one
java "$(dirname "$0")/GenR.java" "$OUT/R.txt" "$GEN" "$APP_PACKAGE" "${LIB_DIRS[@]}"
# check the hand-written R.java against the linked table
java "$(dirname "$0")/GenR.java" --check "$OUT/R.txt" "$BASEDIR/src/main/java/${APP_PACKAGE//.//}/R.java"

# --- 4: Robolectric's test config ------------------------------------------------------------
mkdir -p "$TEST_CLASSES/com/android/tools"
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$OUT/resources.ap_"
  # no android_merged_assets: Robolectric 4.18.1's DefaultManifestFactory reads only the three keys
  # here; in binary-resources mode assets come from the resource apk (aapt -A above)
  echo "android_custom_package=$APP_PACKAGE"
} > "$TEST_CLASSES/com/android/tools/test_config.properties"
echo "android-prep: ${#LIB_DIRS[@]} AARs, ${#LIB_RES[@]} with resources -> $OUT/resources.ap_"

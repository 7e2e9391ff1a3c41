#!/bin/bash
# Compile app res + every unpacked AAR's res (target/aar/*/res) with Debian's aapt (v1) into
# target/android/resources.apk and write R.java for the app package and for every AAR package that has an R.txt.
# usage: build-tools/aapt-build-res.sh <project.build.directory>
set -euo pipefail
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
rm -rf "$T/aar-res" "$GEN"; mkdir -p "$T/aar-res" "$GEN" "$T/android"
args=(); pkgs=()
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$T/aar-res/$n"
    # aapt1 compatibility: <id name="x"/> (aapt2 syntax) -> <item type="id" name="x"/>;
    # drop android:lStar (API 31) which the API-29 framework-res.apk from Debian does not define
    find "$T/aar-res/$n" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    args+=(-S "$T/aar-res/$n")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FW" -F "$T/android/resources.apk" -J "$GEN"
main=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
# Debian's aapt writes R.java flat into the -J dir: move it to its package dir, then clone it per library package
# (what aapt --extra-packages would do), keeping a stand-in for the dropped ColorStateListItem_android_lStar index.
sed -i -E 's/^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$GEN/R.java"
mkdir -p "$GEN/${main//.//}"; mv "$GEN/R.java" "$GEN/${main//.//}/R.java"
for p in "${pkgs[@]}"; do
  mkdir -p "$GEN/${p//.//}"
  sed "s/^package $main;/package $p;/" "$GEN/${main//.//}/R.java" > "$GEN/${p//.//}/R.java"
done
echo "aapt: resources.apk + R for $main ${pkgs[*]}"

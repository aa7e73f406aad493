#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to
# target/libs, puts their classes where javac and surefire see them, runs Debian's aapt
# over the app's and the libraries' resources (R for the app, resources.ap_ for
# Robolectric), writes each library's R class from its own R.txt with the app's final ids,
# and builds the stand-in JNI libraries of stubs/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/exploded
GEN=$T/generated-sources/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $X $GEN $T/classes $T/test-classes $T/android $T/native

unpack() { # aar, classes dir
  local aar=$1 dest=$2 name
  name=$(basename "$aar" .aar)
  if [ ! -d "$X/$name" ] || [ "$aar" -nt "$X/$name" ]; then
    rm -rf "${X:?}/$name"; mkdir -p "$X/$name"
    unzip -q -o "$aar" -d "$X/$name"
    # aapt v1 rejects <id name="x"/> in values
    find "$X/$name/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  for jar in "$X/$name/classes.jar" "$X/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest"
  done
  return 0
}

RES_ARGS=()
for aar in $T/libs/*.aar; do
  unpack "$aar" $T/classes
  name=$(basename "$aar" .aar)
  if [ -d "$X/$name/res" ] && [ -n "$(ls -A "$X/$name/res")" ]; then
    RES_ARGS+=(-S "$X/$name/res")
  fi
done
for aar in $T/test-libs/*.aar; do
  [ -f "$aar" ] && unpack "$aar" $T/test-classes
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${RES_ARGS[@]}" ${ASSETS[@]+"${ASSETS[@]}"} \
  --extra-packages com.melmelio.core \
  -J $GEN --output-text-symbols $T/android \
  -F $T/android/resources.ap_

python3 scripts/library_r.py $T/android/R.txt $X $GEN

if [ -d stubs/native ]; then
  make -s -C stubs/native OUT="$PWD/$T/native"
fi

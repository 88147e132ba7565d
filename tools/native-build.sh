#!/usr/bin/env bash
# Runs in generate-sources: builds the stand-in JNI library stubs/native into target/native
# (libphovue.so, with sqlite-vec's vec0.so beside it, where the library loads it from).
# env: BASEDIR TARGET JDK (the JDK whose include/ has jni.h)
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${JDK:?}"
SRC=$BASEDIR/stubs/native
OUT=$TARGET/native
mkdir -p "$OUT"
vec() { ls "$SRC"/node_modules/sqlite-vec-linux-*/vec0.so 2>/dev/null | head -n 1; }
if [ -z "$(vec)" ]; then
  npm install --prefix "$SRC" --no-package-lock --no-audit --no-fund >&2
fi
[ -n "$(vec)" ] || { echo "native-build: sqlite-vec's vec0.so not found after npm install" >&2; exit 1; }
cp "$(vec)" "$OUT/vec0.so"
if [ ! "$OUT/libphovue.so" -nt "$SRC/phovue.cpp" ]; then
  g++ -std=c++17 -O2 -shared -fPIC -Wall -I"$JDK/include" -I"$JDK/include/linux" \
    "$SRC/phovue.cpp" -o "$OUT/libphovue.so" -lsqlite3 -lsentencepiece -ldl
fi
echo "native-build: $OUT/libphovue.so"

#!/bin/sh
# Builds the native stand-ins (see stand_in.c, empty_lib.c) into the folder given as argument:
# the two JNI libraries that the programs load (the JNI stand-in), libFreeImage.so and libifcengine.so
# (empty). Needs gcc and JAVA_HOME (for the JNI headers).
set -e
OUT=${1:?usage: build.sh OUTPUT_DIR}
HERE=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$OUT"
INC="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
for lib in EltaBex Pathfinder_jni; do
    gcc -shared -fPIC -O2 $INC -o "$OUT/lib$lib.so" "$HERE/stand_in.c"
done
for lib in FreeImage ifcengine; do
    gcc -shared -fPIC -O2 -o "$OUT/lib$lib.so" "$HERE/empty_lib.c"
done

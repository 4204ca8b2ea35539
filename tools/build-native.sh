#!/usr/bin/env bash
# Run by the pom in compile: builds the native stand-ins in stubs/native (one library per .c file)
# with this machine's gcc and the JDK's headers into target/native, the java.library.path of the
# tests. Usage: build-native.sh <java home>
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=$1
out=target/native
mkdir -p "$out"
for src in stubs/native/*.c; do
    lib=$out/lib$(basename "$src" .c).so
    if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
        gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$lib" "$src" -lpthread
    fi
done

#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (target/classes, or target/test-classes for test AARs) and links every res/ with Debian's aapt.
# Usage: aar-aapt.sh <basedir> <build dir> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; framework=$3
stamps=$target/aar/.stamps
mkdir -p "$stamps" "$target/classes" "$target/test-classes"

extract() { # zip dir
    if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (mkdir -p "$2" && cd "$2" && jar xf "$1"); fi
}

for scope in main test; do
    out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
    for f in "$target"/aar-files/$scope/*.aar; do
        [ -e "$f" ] || continue
        name=$(basename "$f" .aar); d=$target/aar/$scope/$name
        [ "$stamps/$scope-$name" -nt "$f" ] && continue
        rm -rf "$d"; mkdir -p "$d"; extract "$f" "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && extract "$j" "$out"; done
        rm -rf "$out/META-INF"
        touch "$stamps/$scope-$name"
    done
done

# -S: the app's res first, then each library res/ that is not empty.
# --extra-packages: each library package with resources, except the app's own and the zxing R,
# which the sources hold (src/main/java/me/dm7/barcodescanner/zxing/R.java).
res_args=(-S "$base/src/main/res")
packages=()
for d in "$target"/aar/main/*/; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        case "$p" in dm.beyond.beyondapp|me.dm7.barcodescanner.zxing) ;; *) packages+=("$p") ;; esac
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

assets=$target/merged-assets
rm -rf "$assets"; mkdir -p "$assets"
for d in "$target"/aar/main/*/assets "$base"/src/main/assets; do [ -d "$d" ] && cp -r "$d"/. "$assets"/; done

rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" -A "$assets" -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"

#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs (copied to target/aar) into
# target/classes, and makes each app's resource package with Debian's aapt, all three from the
# same sources, each wholly under its own package name: target/res/PACKAGE.apk beside
# target/res/PACKAGE/AndroidManifest.xml.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/classes target/res
for a in target/aar/*.aar; do
    unzip -p "$a" classes.jar > target/aar/classes.jar
    unzip -qo target/aar/classes.jar -d target/classes
done
for app in app astrologer admin; do
    pkg=com.prinodex.$app
    mkdir -p target/res/$pkg
    sed "s/package=\"com.prinodex.app\"/package=\"$pkg\"/" src/main/AndroidManifest.xml > target/res/$pkg/AndroidManifest.xml
    aapt package -f -M target/res/$pkg/AndroidManifest.xml -S src/main/res \
        -I /usr/share/android-framework-res/framework-res.apk -F target/res/$pkg.apk
done

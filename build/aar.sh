#!/bin/sh
# Unpacks the AARs that Maven copied into target/: their classes onto the class path, their
# resources beside the app's into R (Debian's aapt) and target/resources.ap_ for Robolectric.
set -e
t=target
res="-S src/main/res"
pkgs=""
for a in $t/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
    done
    if [ -n "$(ls -A "$d"/res 2>/dev/null)" ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -n 1)"
done
for a in $t/test-aar/*.aar; do
    unzip -p "$a" classes.jar > $t/test-aar/classes.jar
    unzip -qo $t/test-aar/classes.jar -d $t/test-classes
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res -J $t/generated-sources/r \
    --extra-packages "${pkgs#:}" -F $t/resources.ap_

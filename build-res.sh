#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path,
# and has Debian's aapt make R and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=${T:-target}
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for a in $T/aars/*.aar; do
    n=$(basename "$a" .aar)
    d=$T/aar/$n
    unzip -qo "$a" -d "$d"
    out=$T/classes
    case "$n" in monitor-*) out=$T/test-classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x "META-INF/*" 2>/dev/null || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x "META-INF/*" 2>/dev/null || true; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # Debian's aapt rejects <id name="x"/> in values
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/res.apk --extra-packages "$extra"
echo "android_resource_apk=$(pwd)/$T/res.apk" > $T/test-classes/com/android/tools/test_config.properties
# the stand-in web host's certificate, trusted by the test JVM (README.md, "Start")
[ -f $T/stubs.jks ] || keytool -genkeypair -keystore $T/stubs.jks -storepass changeit -keypass changeit -alias stubs \
    -keyalg RSA -dname CN=stubs -validity 3650 -ext SAN=dns:localhost,dns:rtc.ixretro.com,dns:www.ixretro.com,dns:api.ixretro.com,dns:control.example,dns:app-host.example,dns:policy-host.example 2>/dev/null

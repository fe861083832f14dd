#!/bin/bash
# Builds the app's resources with Debian's aapt 1: unpacks the AARs that Maven copied to target/aar,
# makes their resources readable for aapt 1, links them with src/main/res into target/resources.ap_
# and R classes, and puts the AARs' classes on the class paths. Also makes the portal stub's
# certificate and the hosts file that point portal.example at this machine.
set -e
T=target
L=$T/aar-libs
G=$T/generated-sources/r
rm -rf "$L" "$G" "$T/ids-res"
mkdir -p "$L" "$G" "$T/ids-res/values" "$T/classes" "$T/test-classes/com/android/tools"
pkgs=""
res=""
for f in "$T"/aar/*.aar; do
    d=$L/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    case "$d" in
        */monitor-*|*/espresso-*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
    if [ -d "$d/res" ]; then
        rm -rf "$d"/res/*-v3?
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
            -e 's/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="\1">\2<\/item>/g' {} +
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
        res="$res -S $d/res"
    fi
done

# aapt 1 rejects forward @id/ references and public ids it has not seen in values: declare every id first
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$L"/*/res | sort -u | sed -E 's|@\+id/(.*)|<item type="id" name="\1"/>|'
    echo '</resources>'
} > "$T/ids-res/values/ids.xml"

# --custom-package keeps src/main/java/de/dorrelio/app/R.java the only de.dorrelio.app.R
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$T/ids-res" $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$G" \
    --custom-package androidx.core --extra-packages "${pkgs#:}" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=de.dorrelio.app
EOF

if [ ! -f "$T/portal.p12" ]; then
    keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=portal.example \
        -ext SAN=dns:portal.example -storetype PKCS12 -keystore "$T/portal.p12" -storepass changeit -keypass changeit
fi
echo "127.0.0.1 portal.example" > "$T/hosts"

#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the .aar dependencies that Maven copied to
# target/aars, compiles the resources with aapt (the app's apk for Robolectric and the libraries'
# R classes), and writes BuildConfig. Argument: the server's base URL.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/android
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools" "$T/tmp"

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    # Test-only libraries (androidx.test, which Robolectric needs) go on the test classpath.
    case "$name" in androidx.test.*) classes=$T/test-classes ;; *) classes=$T/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    case "$name" in androidx.test.*|com.amplifyframework.*) continue ;; esac
    [ -d "$dir/res" ] || continue
    # This aapt reads neither <id name="x"/> nor attributes newer than API 29 (android:lStar).
    find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # The sources hold androidx.recyclerview's R with its committed ids.
    [ "$package" != androidx.recyclerview ] && packages+=("$package")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -F "$T/app.apk" -J "$GEN" --extra-packages "$extra"
# The app's R is committed with its ids.
rm -rf "$GEN/com/zenrotia"

mkdir -p "$GEN/com/zenrotia/arofficenavscanner"
cat > "$GEN/com/zenrotia/arofficenavscanner/BuildConfig.java" <<EOF
package com.zenrotia.arofficenavscanner;

public final class BuildConfig {
    public static final String BASE_URL = "$1";
}
EOF

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.zenrotia.arofficenavscanner
EOF

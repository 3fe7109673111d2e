#!/usr/bin/env bash
# Does for this Maven build what Android's Gradle plugin does for an app, with Debian's aapt:
#   unpack:  (build/android-libs) unpacks the AARs that Maven copied to its target/aar-files; their
#            classes go to its target/classes, which the app's build sees as that module's artifact.
#   prepare: (the app) makes R for the app and for each library package, BuildConfig, and
#            Robolectric's test_config.properties; builds the native SQLCipher stand-in; copies
#            the Kotlin sources that kapt is given.
#   twins:   drops each kapt-generated Dagger/Hilt source whose twin stands in src/main/java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
L=build/android-libs/target
case "${1:-}" in
unpack)
    mkdir -p "$L/aar" "$L/aar-res" "$L/classes"
    for aar in "$L"/aar-files/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$L/aar/$name"
        [ -d "$dir" ] && continue
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            tmp=$(mktemp -d)
            unzip -q -o "$jar" -d "$tmp"
            # Service files of several libraries share names: append rather than overwrite.
            if [ -d "$tmp/META-INF/services" ]; then
                mkdir -p "$L/classes/META-INF/services"
                for s in "$tmp"/META-INF/services/*; do cat "$s" >> "$L/classes/META-INF/services/$(basename "$s")"; done
                rm -rf "$tmp/META-INF/services"
            fi
            cp -r "$tmp"/. "$L/classes/"
            rm -rf "$tmp"
        done
        # Debian's aapt knows API 29 and aapt1's syntax only: leave out later qualifiers and
        # android:lStar, and spell <id> as an item.
        if [ -d "$dir/res" ]; then
            mkdir -p "$L/aar-res/$name"
            cp -r "$dir/res" "$L/aar-res/$name/"
            find "$L/aar-res/$name/res" -maxdepth 1 -type d -regextype posix-extended \
                -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
            find "$L/aar-res/$name/res" -name '*.xml' -exec sed -i -E \
                -e '/name="android:lStar"/d' \
                -e 's/ android:lStar="[^"]*"//g' \
                -e 's|<id name="([^"]*)" */>|<item name="\1" type="id"/>|g' {} +
        fi
    done
    ;;
prepare)
    mkdir -p "$T/generated-sources/r" "$T/generated-sources/buildconfig/com/td/authenticator"
    res_args=(-S src/main/res)
    packages=()
    for dir in "$L"/aar/*/; do
        name=$(basename "$dir")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
        [ -d "$L/aar-res/$name/res" ] && res_args+=(-S "$L/aar-res/$name/res")
    done
    extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.td\.authenticator$' | paste -sd: -)
    aapt package -f -m --auto-add-overlay \
        -M src/main/AndroidManifest.xml "${res_args[@]}" \
        -I "$ANDROID_FRAMEWORK_RES" \
        -J "$T/generated-sources/r" -F "$T/resources.ap_" \
        --extra-packages "$extra"
    cat > "$T/generated-sources/buildconfig/com/td/authenticator/BuildConfig.java" <<JAVA
package com.td.authenticator;

/** Made by the build from pom.xml's properties, as Android's build makes it. */
public final class BuildConfig {
  public static final boolean DEBUG = ${BUILD_DEBUG:-true};
  public static final String APPLICATION_ID = "com.td.authenticator";
  public static final String STATUS_SERVER_URL = "${STATUS_SERVER_URL}";
  public static final String STATUS_IDENTITY_KEY = "${STATUS_IDENTITY_KEY}";
}
JAVA
    mkdir -p "$T/test-classes/com/android/tools"
    root=$(pwd)
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.td.authenticator
PROPS
    # SQLCipher's native library can't be had here: an empty stand-in lets AppModule's
    # System.loadLibrary("sqlcipher") succeed (Surefire's java.library.path names this folder).
    mkdir -p "$T/native"
    gcc -shared -fPIC -o "$T/native/libsqlcipher.so" stubs/sqlcipher/native/libsqlcipher.c
    # kapt is given the Kotlin sources only (see twins below).
    rm -rf "$T/kapt-src" && mkdir -p "$T/kapt-src"
    (cd src/main/java && find . -name '*.kt' -exec cp --parents {} "$root/$T/kapt-src/" \;)
    ;;
twins)
    gen="$T/generated-sources/kapt/compile"
    [ -d "$gen" ] || exit 0
    (cd "$gen" && find . -name '*.java') | while read -r f; do
        if [ -f "src/main/java/$f" ]; then rm -f "$gen/$f"; fi
    done
    ;;
*)
    echo "usage: $0 unpack|prepare|twins" >&2; exit 2 ;;
esac

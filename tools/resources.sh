#!/usr/bin/env bash
# Build step run by Maven (generate-sources): installs Debian's aapt when missing, unpacks the
# support library AARs that maven-dependency-plugin copied to target/aars, makes R and the
# resource apk with aapt, and writes the config that Robolectric reads to find them.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi

out=target
unpacked=$out/aar-unpacked
gen=$out/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$out/classes" "$out/test-libs" "$out/assets"

res_args=()
packages=()
for aar in "$out"/aars/*/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # Test-only libraries that Robolectric brings: monitor goes on the test class path alone.
    case $name in
        monitor-*) cp "$dir/classes.jar" "$out/test-libs/monitor.jar"; continue;;
        espresso-*) continue;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    -J "$gen" \
    --extra-packages "$extra" \
    -F "$out/resources.ap_"
# The app keeps its own Manifest class in src/main/java.
rm -f "$gen/com/veldaro/zet/Manifest.java"

config=$out/test-classes/com/android/tools
mkdir -p "$config"
base=$(pwd)
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$out/resources.ap_
android_merged_assets=$base/$out/assets
android_custom_package=com.veldaro.zet
EOF

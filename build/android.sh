#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run at generate-sources:
# puts the classes of each unpacked AAR on the class path, makes R with Debian's aapt,
# tells Robolectric where the resources are, and makes the weather-server replacement's certificate.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk

# AAR classes: the app's go with its classes, those of the tests' AARs (androidx.test) with the tests'.
for scope in main:classes test:test-classes; do
  mkdir -p "$target/${scope#*:}"
  for aar in "$target/aar/${scope%:*}"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$target/${scope#*:}"
  done
done

# R for the app and for each AAR that has resources.
res=() packages=()
for dir in "$target"/aar/main/*/; do
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r" "$target/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --custom-package nl.jalsatia.weather.library \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=nl.jalsatia.weather.library
PROPERTIES

# A self-signed certificate for the weather hosts, and a trust store that holds it.
certs="$target/weather-server"
if [ ! -f "$certs/truststore.p12" ]; then
  mkdir -p "$certs"
  keytool -genkeypair -keystore "$certs/keystore.p12" -storepass changeit -alias weather -keyalg RSA \
    -dname CN=weather-server -validity 3650 \
    -ext SAN=dns:xml.buienradar.nl,dns:api.buienradar.nl,dns:www.knmi.nl,dns:cdn.knmi.nl
  keytool -exportcert -keystore "$certs/keystore.p12" -storepass changeit -alias weather -file "$certs/weather.cer"
  keytool -importcert -noprompt -keystore "$certs/truststore.p12" -storepass changeit -alias weather -file "$certs/weather.cer"
fi

#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun-plugin in generate-sources):
# puts the classes of the unpacked AARs on the class path, makes R.java for the app and for
# every library package with Debian's aapt, and links the resource apk that Robolectric loads.
# Usage: android-build.sh <basedir> <build directory>
set -euo pipefail
base=$1; out=$2
aars=$out/aars
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=(-S "$base/src/main/res"); pkgs=()
for aar in $(find "$aars" -name '*.aar' | sort); do
  dir=${aar%.aar}; manifest=$dir/AndroidManifest.xml
  [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && jar xf "$aar")
  dest=$out/classes
  case "$dir" in "$aars"/androidx/test/*) dest=$out/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$dest" && jar xf "$jar" && rm -rf META-INF); fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=secureauth.android.token.cn
PROPS
# Key store of the test cloud stand-in (stubs/host/stubs/cloud): its self-signed localhost
# certificate, also the trust store of the tests (surefire argLine in pom.xml).
keystore=$out/cloud-stub.p12
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass cloudstub \
    -alias cloud-stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1
fi

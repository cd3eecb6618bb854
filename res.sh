# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/aar-classes, and makes R
# (com.belrivio.android, com.belrivio and each AAR's package) and target/resources.ap_ with Debian's aapt.
set -e
src=$(pwd)
cd "${1:-target}"
mkdir -p generated-sources/r aar-classes
for a in aar/*.aar; do n=${a%.aar}; mkdir -p "$n"; unzip -q -o "$a" -d "$n"; [ -f "$n/classes.jar" ] && unzip -q -o "$n/classes.jar" -d aar-classes -x 'META-INF/*'; done
args=() pk=()
for d in aar/*/; do
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); pk+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -M "$src/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$src/src/main/res" "${args[@]}" --extra-packages "com.belrivio:$extra" -J generated-sources/r -F resources.ap_
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.belrivio.android\n' \
  "$PWD/resources.ap_" "$src/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties

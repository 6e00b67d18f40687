#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that target/libs holds, links the app's and
# their resources with Debian's aapt into R classes and target/resources.ap_, and tells
# Robolectric where these are.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf libres generated-sources/r && mkdir -p libres classes test-classes/com/android/tools generated-sources/r
packages=() resdirs=()
for lib in libs/*.jar; do unzip -qo "$lib" -x 'META-INF/*' -d classes; done
unzip -qo testlibs/monitor-*.aar classes.jar -d testlibs
for aar in libs/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "libres/$name" 2>/dev/null || true
  [ -f "libres/$name/classes.jar" ] && unzip -qo "libres/$name/classes.jar" -x 'META-INF/*' -d classes
  if [ -d "libres/$name/res" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "libres/$name/AndroidManifest.xml")")
    resdirs+=(-S "libres/$name/res")
  fi
done
# Debian's aapt reads neither aapt2's short forms nor the attribute that Android 10 lacks.
find libres -path '*values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
find libres -path '*layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res "${resdirs[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J generated-sources/r
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_custom_package=com.sytetor.noff.clashmini
PROPS

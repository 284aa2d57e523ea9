#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs' classes onto the class
# paths, packages the resources and assets with Debian's aapt, generates the R classes of
# Capacitor and androidx, and tells Robolectric where the packaged app is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Resources of dependents come before those they depend on.
ORDER="appcompat appcompat-resources fragment activity coordinatorlayout drawerlayout viewpager
  customview emoji2-views-helper emoji2 lifecycle-viewmodel-savedstate lifecycle-viewmodel
  lifecycle-runtime lifecycle-livedata lifecycle-livedata-core lifecycle-process savedstate
  vectordrawable-animated vectordrawable loader cursoradapter interpolator webkit core-ktx core
  startup-runtime profileinstaller tracing versionedparcelable core-runtime annotation-experimental
  framework"

unpack() { # $1 aar, $2 folder for its parts, $3 class output folder
  rm -rf "$2" && mkdir -p "$2" "$3"
  unzip -q -o "$1" -d "$2"
  [ -f "$2/classes.jar" ] && unzip -q -o "$2/classes.jar" -d "$3"
  for j in "$2"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$3"; done
  rm -rf "$3/META-INF"
  # aapt 1 does not know the short <id name="x"/> form.
  if [ -d "$2/res" ]; then
    { grep -rl '<id name=' "$2/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
  fi
  return 0
}

RES=(-S src/main/res -S "$CAP/res")
for name in $ORDER; do
  aar=$(ls $T/aars/main/"$name"-[0-9]*.aar)
  unpack "$aar" "$T/aars/x/$name" "$T/classes"
  [ -d "$T/aars/x/$name/res" ] && RES+=(-S "$T/aars/x/$name/res")
done
for aar in $T/aars/test/*.aar; do
  unpack "$aar" "$T/aars/x/test-$(basename "$aar" .aar)" "$T/test-classes"
done

# framework-res.apk is API 29 and lacks two attributes of API 31: lStar, which androidx.core
# names, and dataExtractionRules, which the manifest uses. Their ids are those of android-all 15.
L=$T/lstar
mkdir -p "$L/res/values"
cat > "$L/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$L/res/values/values.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L/lstar.apk"

# Capacitor's own assets (native-bridge.js) join the app's.
rm -rf $T/assets && mkdir -p $T/assets
cp -r "$CAP/assets/." $T/assets/
cp -r src/main/assets/. $T/assets/

GEN=$T/generated-sources/r
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$GEN" \
  --extra-packages com.getcapacitor.android:androidx.appcompat:androidx.appcompat.resources:androidx.fragment:androidx.activity:androidx.coordinatorlayout:androidx.lifecycle.viewmodel:androidx.lifecycle.runtime:androidx.savedstate:androidx.core:androidx.startup \
  -M src/main/AndroidManifest.xml "${RES[@]}" -I "$L/lstar.apk" -I "$FRAMEWORK" \
  -A $T/assets -F $T/resources.ap_ 2> >(grep -v '^ResourceType W' >&2)
# The app keeps its own R.java, with the ids that res/values/public.xml pins.
rm -f "$GEN/com/pelsaza/timing/R.java"

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pelsaza.timing
PROPS

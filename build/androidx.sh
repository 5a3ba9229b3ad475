#!/usr/bin/env bash
# Maven puts no AAR on a class path and androidx POMs don't resolve transitively here: this fetches
# the listed artifacts one by one, unpacks their classes into target/classes (test ones into
# target/test-classes), and compiles the resources and the libraries' R classes with Debian's aapt,
# which it installs where missing.
set -eu
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
MAIN="androidx.compose.runtime:runtime-android:1.12.1 androidx.compose.runtime:runtime-saveable-android:1.12.1
 androidx.compose.runtime:runtime-retain-android:1.12.1 androidx.compose.runtime:runtime-annotation-jvm:1.12.1:jar
 androidx.compose.ui:ui-android:1.12.1 androidx.compose.ui:ui-geometry-android:1.12.1 androidx.compose.ui:ui-graphics-android:1.12.1
 androidx.compose.ui:ui-text-android:1.12.1 androidx.compose.ui:ui-unit-android:1.12.1 androidx.compose.ui:ui-util-android:1.12.1
 androidx.compose.foundation:foundation-android:1.12.1 androidx.compose.foundation:foundation-layout-android:1.12.1
 androidx.compose.animation:animation-android:1.12.1 androidx.compose.animation:animation-core-android:1.12.1
 androidx.compose.material:material-ripple-android:1.12.1 androidx.compose.material3:material3-android:1.4.0
 androidx.activity:activity:1.11.0 androidx.activity:activity-compose:1.11.0
 androidx.lifecycle:lifecycle-common-jvm:2.9.4:jar androidx.lifecycle:lifecycle-runtime-android:2.9.4
 androidx.lifecycle:lifecycle-runtime-compose-android:2.9.4 androidx.lifecycle:lifecycle-viewmodel-android:2.9.4
 androidx.lifecycle:lifecycle-viewmodel-compose-android:2.9.4 androidx.lifecycle:lifecycle-viewmodel-savedstate-android:2.9.4
 androidx.lifecycle:lifecycle-livedata-core:2.9.4 androidx.lifecycle:lifecycle-livedata:2.9.4
 androidx.savedstate:savedstate-android:1.3.2 androidx.savedstate:savedstate-compose-android:1.3.2
 androidx.core:core:1.16.0 androidx.core:core-ktx:1.16.0 androidx.core:core-viewtree:1.0.0
 androidx.annotation:annotation-jvm:1.9.1:jar androidx.collection:collection-jvm:1.5.0:jar
 androidx.arch.core:core-common:2.2.0:jar androidx.arch.core:core-runtime:2.2.0 androidx.tracing:tracing:1.2.0
 androidx.camera:camera-core:1.5.3 androidx.camera:camera-camera2:1.5.3 androidx.camera:camera-lifecycle:1.5.3
 androidx.camera:camera-view:1.5.3 androidx.camera.featurecombinationquery:featurecombinationquery:1.5.3
 androidx.concurrent:concurrent-futures:1.1.0:jar com.google.guava:listenablefuture:1.0:jar
 org.jetbrains.kotlinx:kotlinx-serialization-core-jvm:1.7.3:jar androidx.customview:customview-poolingcontainer:1.0.0
 androidx.emoji2:emoji2:1.2.0 org.jspecify:jspecify:1.0.0:jar"
TEST="androidx.compose.ui:ui-test-android:1.12.1 androidx.compose.ui:ui-test-junit4-android:1.12.1
 androidx.test:core:1.7.0 androidx.test:monitor:1.8.0 androidx.test.ext:junit:1.3.0
 androidx.test.espresso:espresso-core:3.7.0 androidx.test.espresso:espresso-idling-resource:3.7.0 org.hamcrest:hamcrest:3.0:jar"

rm -rf "$T/classes" "$T/test-classes" "$T/aar" "$T/r"
RES=() PKGS=()
fetch() { # $1: where the classes go; $2: the artifacts, g:a:v[:type]
  local dir=$T/aar/$(basename "$1") d g a v t
  mkdir -p "$dir" "$1"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    for d in $2; do IFS=: read -r g a v t <<<"$d"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done; echo '</dependencies></project>'; } >"$dir/pom.xml"
  mvn -q -B -f "$dir/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$dir"
  for f in "$dir"/*.jar; do unzip -qo "$f" -d "$1"; done
  for f in "$dir"/*.aar; do
    local x=${f%.aar}; unzip -qo "$f" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$1"; done
    if [ -s "$x/R.txt" ]; then
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
      # aapt 1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31)
      find "$x/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^>]*\/>/<item name="\1" type="id"\/>/g' \
        -e 's/android:lStar="[^"]*"//g' -e '/name="android:lStar"/d' {} +
      RES+=(-S "$x/res")
    fi
  done
}
fetch "$T/classes" "$MAIN"
fetch "$T/test-classes" "$TEST"

mkdir -p "$T/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I $FRAMEWORK -F "$T/resources.ap_" -J "$T/r" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
rm "$T/r/com/selvalix/phonescan/R.java" # src/main/java holds the app's own R
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$T/resources.ap_" \
  "android_custom_package=com.selvalix.phonescan" >"$T/test-classes/com/android/tools/test_config.properties"

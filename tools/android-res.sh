#!/usr/bin/env bash
# Does for Maven what the Android Gradle Plugin does before unit tests. Input: tools/android-libs.txt,
# the flat list of AndroidX AARs and jars (group:artifact:version:type; Maven can't resolve AndroidX
# transitively), fetched with maven-dependency-plugin without transitive resolution. Output:
#   1. every AAR's classes.jar (+ libs/*.jar) and every androidx jar, unpacked into target/classes
#   2. aapt (Debian's; -I framework-res.apk of API 29): R classes for the app and for each library
#      package whose code uses its own R, and target/android/resources.ap_ (binary resources)
#   3. com/android/tools/test_config.properties in target/test-classes, which Robolectric reads
# Also fetches heic2any.min.js (npm) into target/assets. Run by exec-maven-plugin in generate-sources.
# Needs the apt packages aapt and android-framework-res, and npm (on this kind of machine).
set -euo pipefail
cd "$(dirname "$0")/.."
PKG=com.rennono.nasagant MIN_SDK=24 TARGET_SDK=34
FW=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target A=$PWD/target/android LIBS=$PWD/target/android-libs
[ -x /usr/bin/aapt ] && [ -f "$FW" ] || bash tools/setup.sh

# 1. library classes; redone (from a clean target/classes) only when the list of libraries changed
sum=$(md5sum < tools/android-libs.txt)
if [ "$sum" != "$(cat "$A/libs.md5" 2>/dev/null)" ]; then
    rm -rf "$A" "$T/classes" "$LIBS"; mkdir -p "$A/aar" "$T/classes"
    { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
      while IFS=: read -r g a v t; do
        echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
      done < tools/android-libs.txt
      echo '</dependencies></project>'; } > "$A/libs-pom.xml"
    mvn -q -B -f "$A/libs-pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
      -DoutputDirectory="$LIBS" -Dmdep.prependGroupId=true
    for f in "$LIBS"/*; do
      case $f in
        *.aar) d=$A/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
               for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done ;;
        *.jar) unzip -qo "$f" -d "$T/classes" ;;
      esac
    done
    # aapt 10 predates two things in AGP-built AARs: the <id name=".."/> tag, and framework attributes
    # newer than API 29 (android:lStar, ...). Those become app attributes named android_<attr>, which
    # keeps the R.styleable field names that the library code uses.
    find "$A/aar" -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    aapt dump resources "$FW" | grep -o 'android:attr/[A-Za-z0-9_]*' | sed 's#attr/##' | sort -u > "$A/fw-attrs.txt"
    mkdir -p "$A/res-compat/values"
    { echo '<resources>'
      grep -rhoE '"android:[A-Za-z0-9_]+"' "$A"/aar/*/res | tr -d '"' | sort -u | comm -23 - "$A/fw-attrs.txt" |
      while read -r a; do
        grep -rlF "\"$a\"" "$A"/aar/*/res | xargs sed -i "s/\"$a\"/\"android_${a#android:}\"/g"
        echo "  <attr name=\"android_${a#android:}\"/>"
      done
      echo '</resources>'; } > "$A/res-compat/values/compat-attrs.xml"
    # packages whose R class library code refers to (AGP generates one R class per library)
    for j in "$A"/aar/*/classes.jar; do unzip -p "$j"; done | grep -aoE '[a-z][a-zA-Z0-9_/]*/R\$[a-z]+' |
      sed 's#/R\$.*##' | grep -vx android | sort -u | tr / . | paste -sd: > "$A/r-packages.txt"
    echo "$sum" > "$A/libs.md5"
    rm -rf "$LIBS"
fi

# assets: heic2any.min.js comes from the npm package at build time (not committed)
if [ ! -s "$T/assets/heic2any.min.js" ]; then
  mkdir -p "$T/assets" "$A/npm"; [ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
  (cd "$A/npm" && npm pack -q heic2any@0.0.4 >/dev/null && tar -xzf heic2any-0.0.4.tgz package/dist/heic2any.min.js)
  cp "$A/npm/package/dist/heic2any.min.js" "$T/assets/"
fi

# 2. resources and R classes; redone when the app's resources, its manifest or the libraries changed
if [ -n "$(find src/main/res src/main/AndroidManifest.xml "$T/assets" "$A/libs.md5" "$0" -newer "$A/resources.ap_" 2>/dev/null)" ] \
   || [ ! -e "$A/resources.ap_" ] || [ ! -e "$T/classes/${PKG//.//}/R.class" ]; then
  if grep -q '<uses-sdk' src/main/AndroidManifest.xml; then cp src/main/AndroidManifest.xml "$A/AndroidManifest.xml"
  else sed "s#<application#<uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" />\n    <application#" \
         src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"; fi
  LIBRES=(); for d in "$A"/aar/*/res; do [ -n "$(ls -A "$d")" ] && LIBRES+=(-S "$d"); done
  ASSETS=(-A "$T/assets")
  rm -rf "$A/r"; mkdir -p "$A/r"
  aapt package -f -m --auto-add-overlay -M "$A/AndroidManifest.xml" -I "$FW" \
    -S src/main/res -S "$A/res-compat" "${LIBRES[@]}" "${ASSETS[@]}" \
    --extra-packages "$(cat "$A/r-packages.txt")" -J "$A/r" -F "$A/resources.ap_"
  javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$A/r" -name R.java)
fi

# 3. what AGP tells Robolectric (binary resources)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$A/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$PKG
EOF

#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. unpacks each copied AAR's classes.jar and libs/*.jar onto the class path
#     (target/classes, or target/test-classes for test-only AARs) and keeps its res/;
#  2. links the app's and the AARs' resources with aapt into target/resources.ap_, compiles the
#     libraries' R classes, and fails when aapt's ids for the app differ from the committed R.java;
#  3. writes the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/aar-res

stamp=$T/aar-res/.unpacked
if [[ ! -f $stamp || -n $(find $T/aars -newer $stamp -name '*.aar' | head -1) ]]; then
  rm -rf $T/aar-res/* && : > $T/aar-res/packages
  for scope in main test; do
    out=$T/classes; [[ $scope == test ]] && out=$T/test-classes
    for aar in $T/aars/$scope/*.aar; do
      name=$(basename "$aar" .aar)
      tmp=$T/aar-res/$name
      mkdir -p "$tmp" && unzip -q -o "$aar" -d "$tmp"
      for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [[ -f $jar ]] && unzip -q -o "$jar" -d $out -x 'META-INF/MANIFEST.MF'
      done
      rm -rf "$tmp"/classes.jar "$tmp"/libs "$tmp"/jni
      if [[ $scope == main && -s $tmp/R.txt && -d $tmp/res ]]; then
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp"/AndroidManifest.xml | head -1 >> $T/aar-res/packages
      elif [[ $scope == test ]]; then
        rm -rf "$tmp"/res
      fi
    done
  done
  # aapt1 rejects two forms found in AAR resources.
  find $T/aar-res -path '*/res/values*/*.xml' -print0 | xargs -0 sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"\/>/d'
  touch $stamp
fi

# Link resources. The app's ids are pinned by res/values/public.xml to the committed R.java.
gen=$T/generated-r && sym=$T/r-symbols
rm -rf $gen $sym && mkdir -p $gen $sym
args=()
for res in $T/aar-res/*/res; do [[ -d $res ]] && args+=(-S "$res"); done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" -S src/main/res "${args[@]}" \
  --extra-packages "$(paste -sd: $T/aar-res/packages)" \
  -J $gen --output-text-symbols $sym -F $T/resources.ap_

# The app's R is the committed one; every id in it must be the one aapt gave.
rm -f $gen/network/imm/citizen/R.java
committed=$(grep -oE 'class [a-z]+|int [A-Za-z0-9_]+ = 0x[0-9a-f]+' src/main/java/network/imm/citizen/R.java |
  awk '/^class/ {t=$2; next} {print "int " t " " $2 " " $4}' | sort)
missing=$(comm -23 <(echo "$committed") <(sort $sym/R.txt))
if [[ -n $missing ]]; then
  echo "android-prep: these ids of R.java differ from aapt's (res/values/public.xml):" >&2
  echo "$missing" >&2
  exit 1
fi

# The core library's R needs the API 31 attribute that aapt1 could not link.
core_r=$gen/androidx/core/R.java
sed -i 's/\(public static int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static int ColorStateListItem_android_lStar = \2;/' $core_r
grep -q ColorStateListItem_android_lStar $core_r
find $gen -name R.java > $T/generated-r.list
javac -nowarn -d $T/classes @$T/generated-r.list

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=network.imm.citizen
EOF

#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class paths (androidx.test ones on the test class path only) and packs
# the app's resources and assets with Debian's aapt into target/resources.ap_, writing the R classes
# of the AAR packages to target/generated-sources/r. The app's own R is the committed R.java.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
args=() pkgs=()
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar) d=$t/aar/$n
  unzip -qo "$a" -d "$d"
  case $n in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ $out = $t/classes ] && [ -s "$d/R.txt" ] || continue
  # aapt v1 reads neither aapt2's <id name=".."/> shorthand nor android:lStar (framework-res is API 29):
  # the styleable keeps its field name through a local attr android_lStar.
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
    args+=(-S "$d/res")
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$p" = androidx.appcompat ] || pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
  -J $t/generated-sources/r --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

#!/bin/bash
# Run by Maven (exec, generate-sources). Unpacks every AAR/apklib that
# dependency:build-classpath listed, puts their classes.jar (+ libs/*.jar) into
# target/classes (compile scope) or target/test-classes (test scope), copies
# apklib sources to a source root, and compiles app + library res with aapt.
set -euo pipefail
U=target/aar GEN=target/generated-sources/r
rm -rf $U $GEN target/generated-sources/apklib
mkdir -p $U $GEN target/generated-sources/apklib target/classes target/test-classes/com/android/tools target/assets
RES=(-S src/main/res -S stubs/res) PKGS=() i=0
# stdin = list from build-classpath, $1 = class dir, $2 = 1 to use its res
unpack() {
  while read -r f; do
    case "$f" in *.aar|*.apklib) ;; *) continue ;; esac
    i=$((i+1)); d=$U/$i-$(basename "${f%.*}")
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$1"; fi
    done
    if [ -d "$d/src" ]; then cp -r "$d/src/." target/generated-sources/apklib/; fi
    if [ "$2" = 1 ] && [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
      RES+=(-S "$d/res")
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
list() { tr ':' '\n' < target/aars-$1.txt; echo; }
unpack target/classes 1 < <(list compile)
unpack target/test-classes 0 < <(grep -vxFf <(list compile) <(list test))
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $GEN -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.quaverio
P

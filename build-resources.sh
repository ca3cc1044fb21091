#!/usr/bin/env bash
# Run by Maven (pom.xml) at generate-sources. Maven neither compiles Android resources nor puts an
# AAR's classes on the class path: this unpacks the AARs that the dependency plugin copied, compiles
# the app's and the AARs' resources with Debian's aapt into target/resources.apk with their R
# sources, and tells Robolectric where the manifest and the resources are.
set -euo pipefail
t=$PWD/target
res=(-S src/main/res)
packages=()
unpack() { # an AAR, and the folder its classes go to
  local dir=${1%.aar} jar
  rm -rf "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
}
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for aar in "$t"/aar/main/*.aar; do
  unpack "$aar" "$t/classes"
  dir=${aar%.aar}
  if [ -d "$dir/res" ]; then
    # aapt1 takes an id declared in a values file only in the <item> form.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
for aar in "$t"/aar/test/*.aar; do
  if [ ! -f "$t/aar/main/${aar##*/}" ]; then unpack "$aar" "$t/test-classes"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -F "$t/resources.apk" -J "$t/generated-sources/r" \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.example.barcodebookinfo
EOF

#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks every AAR in target/aar-files into
# target/classes, compiles the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ and R classes under target/r, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
stamp=$out/resources.ap_
if [ -f "$stamp" ] && [ -z "$(find pom.xml scripts src/main/res src/main/AndroidManifest.xml -newer "$stamp" | head -1)" ]; then
  exit 0
fi
rm -rf "$out/aar" "$out/r"
mkdir -p "$out/aar" "$out/r" "$out/classes" "$out/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$out"/aar-files/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/versions/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 can't read these as published: newer qualifiers, <id name=".."/>, android:lStar.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[1-9]\(-.*\)?$' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/r" -F "$stamp" --extra-packages "$extra"
# The committed R.java is the app's R; public.xml keeps the APK's ids equal to it.
rm -f "$out/r/com/fendetia/cubebattlelive/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$stamp
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fendetia.cubebattlelive
EOF

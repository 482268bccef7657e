#!/usr/bin/env bash
# Called by pom.xml (generate-sources): npm packages, AAR classes and resources, R classes and the
# resource APK (Debian's aapt), and the JNI libraries (gcc). Argument: the JDK's home.
set -euo pipefail
cd "$(dirname "$0")/.."
java_home="$1"
target=target
[ -d node_modules/@capacitor/android ] || npm ci --legacy-peer-deps --no-audit --no-fund

rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/classes" "$target/native"

res_args=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=...> nor android:lStar; the R field names stay the same.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done

cp -r src/main/assets/. node_modules/@capacitor/android/capacitor/src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$packages"
# The committed R classes of the app's packages stay; aapt's copy must not be compiled beside them.
rm -f "$target/generated-sources/r/io/sytarex/words/R.java"

for source in src/main/c/*.c stubs/*.c; do
  [ -f "$source" ] || continue
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/lib$(basename "$source" .c).so" "$source" -lm
done

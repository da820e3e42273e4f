#!/bin/bash
# Part of the build (pom.xml, phase initialize): unpacks the libraries that Ivy put in
# target/libs into target/classes, packages the resources with Debian's aapt for Robolectric
# and compiles the libraries' R classes. Run from the project's root with target/ as $1.
set -e
T=$1
[ -f "$T/classes/.android" ] && exit 0
mkdir -p "$T/classes" "$T/aars" "$T/r" "$T/test-classes/com/android/tools" "$T/services"
for f in "$T"/libs/*; do
    n=$(basename "$f" | sed 's/\.[a-z]*$//')
    j=$f
    if [[ $f == *.aar ]]; then
        unzip -q -o "$f" -d "$T/aars/$n"
        j=$T/aars/$n/classes.jar
    fi
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$T/classes" -x 'META-INF/services/*'
    unzip -q -o "$j" 'META-INF/services/*' -d "$T/services/$n" 2>/dev/null || true
done
# Several jars provide the same service (MainDispatcherFactory): keep all their lines.
for s in $(ls "$T"/services/*/META-INF/services 2>/dev/null | grep -v : | sort -u); do
    mkdir -p "$T/classes/META-INF/services"
    cat "$T"/services/*/META-INF/services/"$s" > "$T/classes/META-INF/services/$s"
done
rm -rf "$T/classes/module-info.class" "$T/classes/META-INF/versions"

# aapt 1 reads neither the attribute android:lStar nor the short <id name=…/>.
res=(-S src/main/res)
paquetes=()
for d in "$T"/aars/*; do
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<attr name="android:lStar"/>||g' \
        -e 's|<id name=|<item type="id" name=|g' {} +
    res+=(-S "$d/res")
done
aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml "${res[@]}" -F "$T/toma.apk" \
    -m -J "$T/r" --custom-package androidx.core --extra-packages "$(IFS=:; echo "${paquetes[*]}")"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(realpath "$T/toma.apk")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
EOF
touch "$T/classes/.android"

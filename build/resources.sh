#!/usr/bin/env bash
# The build's resource step (run by Maven in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class path, compiles the app's and
# the libraries' resources with aapt into R classes and target/resources.ap_, and writes the
# test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # $1 the AAR, $2 where its classes go
    local d="$T/aars/$(basename "$1" .aar)"
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$2"; fi
    done
}
for a in "$T"/aar/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar-test/*.aar; do unpack "$a" "$T/test-classes"; done

# Three forms in these AARs that aapt v1 rejects.
find "$T/aars" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
find "$T/aars" -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +

# The first -S wins: the app, then material, appcompat, the rest, core last.
res=(-S src/main/res)
packages=()
for name in material appcompat appcompat-resources; do
    res+=(-S "$(ls -d "$T"/aars/"$name"-[0-9]*)/res")
done
for d in "$T"/aars/*/; do
    case "$(basename "$d")" in material-[0-9]*|appcompat-[0-9]*|appcompat-resources-*|core-[0-9]*) ;;
        *) if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi ;;
    esac
done
res+=(-S "$(ls -d "$T"/aars/core-[0-9]*)/res")
# Each library's code reads an R class of its own package.
for m in "$T"/aar/*.aar; do
    d="$T/aars/$(basename "$m" .aar)"
    if [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${res[@]}" -A src/main/assets -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=lorroro.yemoney
EOF

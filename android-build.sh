#!/bin/sh
# Build step run by Maven (generate-sources phase): unpacks the AndroidX AARs copied to target/androidx,
# puts their classes into target/classes, and makes R and the resource package with Debian's aapt.
set -e
cd "$1"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
cd "$target/androidx"
res=""
# unzip exits 11 where a pattern (e.g. META-INF/*.kotlin_module) matches nothing.
classes() { unzip -qn "$1" '*.class' 'META-INF/*.kotlin_module' -d ../classes || [ $? = 11 ]; }
for a in *.aar; do
    d=aar/${a%.aar}
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -qo "$a" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
        # This aapt knows neither the <id> tag nor API 31's android:lStar.
        find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        classes "$d/classes.jar"
    fi
    [ -d "$d/res" ] && res="$res -S $target/androidx/$d/res"
done
for j in *.jar; do classes "$j"; done
packages=$(cat aar/*/AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2 | sort -u | paste -sd:)
cd ../..
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
    -I "$framework" --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.example
PROPS

#!/bin/sh
# Build step (run by Maven in generate-sources): unpacks each AAR that Maven copied to target/aars,
# puts its classes.jar into target/classes and packages its res/ beside the app's into the resource
# APK that Robolectric loads, with an R class for each AAR's package.
# Debian's aapt takes <item type="id"> for <id>, and its framework-res (API 29) has no android:lStar.
set -e
cd target/aars
mkdir -p ../classes ../generated-sources/r ../test-classes/com/android/tools
res= packages=
for aar in *.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d ../classes
    [ -d "$dir/res" ] || continue
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res="$res -S $dir/res"
    packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res $res \
    --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk \
    -F ../app-resources.apk -J ../generated-sources/r
# the app's own R class is src/main/java/com/zenvalix/myapplication/R.java
rm ../generated-sources/r/com/zenvalix/myapplication/R.java
echo "android_resource_apk=$(cd .. && pwd)/app-resources.apk" > ../test-classes/com/android/tools/test_config.properties

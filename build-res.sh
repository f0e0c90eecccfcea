#!/bin/sh
set -e
t=target; mkdir -p $t/classes $t/generated-sources/r $t/aar-x
S=""; P=""
for a in $t/aar/*.aar; do
  n=$(basename $a .aar); mkdir -p $t/aar-x/$n; (cd $t/aar-x/$n && unzip -q -o ../../aar/$n.aar)
  [ -f $t/aar-x/$n/classes.jar ] && (cd $t/classes && unzip -q -o ../aar-x/$n/classes.jar -x 'META-INF/*')
  if [ -d $t/aar-x/$n/res ] && [ -n "$(ls $t/aar-x/$n/res)" ]; then S="$S -S $t/aar-x/$n/res"; pk=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar-x/$n/AndroidManifest.xml | head -1); P="$P:$pk"; fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets -0 mp3 -0 ogg -0 wav $S --auto-add-overlay --extra-packages ${P#:} -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.mivorio.dev455392.app1073054\n' "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties

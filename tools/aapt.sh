# Unpacks the support-library AARs onto the class path and makes R and the resource APK with aapt.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P=""
for a in $T/aar/*.aar; do d=${a%.aar}; mkdir -p $d; unzip -o -qq $a -d $d
  if [ -f $d/classes.jar ]; then unzip -o -qq $d/classes.jar -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
  if [ -d $d/res ]; then S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"; fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
  --extra-packages ${P#:} -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P2
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ralvitro.atiajur
P2

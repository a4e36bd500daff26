# Builds R and the resource table with Debian's aapt, and puts the AARs' classes on the classpath (run by Maven).
set -e
T=target; mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools $T/classes
for a in $T/aar/*.aar; do d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d; done
S=""; for d in $T/aar/*/res; do [ -d $d ] && S="$S -S $d"; done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:com.pnikosis.materialishprogress:com.rengwuxian.materialedittext:com.google.android.gms \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
for j in $(ls $T/aar/*/classes.jar | grep -v monitor) $T/aar/*/libs/*.jar; do unzip -q -o $j -d $T/classes -x 'META-INF/*'; done
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=dravarex.gayde
P
unzip -q -o $T/aar/monitor-1.8.0/classes.jar -d $T/test-classes -x 'META-INF/*'

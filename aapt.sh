# Run by Maven in generate-sources: unpacks each AAR, puts its classes on the class path (target/classes)
# and makes R for the app, com.allero.privatebrowser and every library package with Debian's aapt.
set -e
T=target; rm -rf $T/aar $T/generated-sources/r $T/staged; mkdir -p $T/aar $T/classes $T/generated-sources/r
pkgs="com.allero.privatebrowser"; resargs=""
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
    resargs="$resargs -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resargs \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $pkgs -F $T/resources.ap_

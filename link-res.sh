#!/bin/bash
# Run by Maven in validate: puts each AAR's classes on the class path (target/classes) and links the
# app's and the AARs' resources with aapt2 into target/app.apk and R classes.
set -e
t=target/aar; rm -rf $t; mkdir -p $t target/classes
res=() pkgs=()
for aar in $(grep -o '[^=]*\.aar$' target/deps.properties); do
  d=$t/$(basename $aar .aar); unzip -qo $aar -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes -x 'META-INF/*'
  [ -d $d/res ] && aapt2 compile --dir $d/res -o $d.zip && res+=(-R $d.zip)
  [ -s $d/R.txt ] && pkgs+=($(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -d'"' -f2))
done
aapt2 compile --dir src/main/res -o $t/app.zip
aapt2 link -o target/app.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${res[@]}" -R $t/app.zip \
  --java $t/r --extra-packages $(IFS=:; echo "${pkgs[*]}")
javac -nowarn -d target/classes $(find $t/r -name R.java)

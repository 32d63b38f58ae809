#!/bin/bash
# Puts the AARs that Maven copied to target/aar on the class path (target/classes), and links the
# app's and their resources with Debian's aapt into R and the resource APK that Robolectric reads.
set -e
cd target
res=() packages=
for aar in aar/*.aar; do
	dir=${aar%.aar}
	if [ ! -d "$dir" ]; then
		unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
		done
		# aapt v1 reads none of these aapt2-era forms.
		[ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -E \
			-e 's/<id name=/<item type="id" name=/g' -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
			-e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
			-e 's#"@id/#"@+id/#g' {} +
	fi
	if [ -d "$dir/res" ]; then
		res+=(-S "$dir/res")
		packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
	fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
	-S ../src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
	-J generated-sources/r --custom-package com.melvivo.platform --extra-packages "${packages#:}" -F resources.ap_

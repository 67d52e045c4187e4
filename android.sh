#!/bin/bash
# Unpacks the AARs in target/aar onto the class path; makes R.java and Robolectric's resource apk with aapt.
set -e
cd "$(dirname "$0")"
rm -rf target/aar-x target/gen
mkdir -p target/classes target/gen target/aar-x
res=()
packages=()
for aar in target/aar/*.aar; do
	dir=target/aar-x/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
	if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
	packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m -J target/gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/app.apk

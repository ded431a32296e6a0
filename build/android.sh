#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes in the build, makes R with aapt,
# writes Robolectric's test config, and compiles the C stand-ins in stubs/native/<library>/.
set -euo pipefail
java_home=$1
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native
res_args=()
packages=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            # A class the tree defines itself takes the place of the library's class of that name.
            skip=()
            while read -r entry; do
                top=${entry%.class}; top=${top%%\$*}
                [ -f "src/main/java/$top.java" ] && skip+=("$entry")
            done < <(unzip -Z1 "$dir/classes.jar" '*.class')
            unzip -qo "$dir/classes.jar" -d $t/classes -x 'META-INF/*' "${skip[@]}"
        fi
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
packages+=(com.cynevel.slmediasdkandroid)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
res=(); [ -d src/main/res ] && res=(-S src/main/res)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
    "${res[@]}" "${res_args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=cn.talvafen.android.album
PROPS
for lib in stubs/native/*/; do
    [ -d "$lib" ] || continue
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        -o $t/native/lib$(basename "$lib").so "$lib"*.c
done

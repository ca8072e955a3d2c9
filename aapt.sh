#!/usr/bin/env bash
# Vom pom vor dem Kompilieren gerufen: entpackt jede AAR aus target/aar, legt ihre Klassen nach
# target/classes und erzeugt mit Debians aapt R (für die App und die Bibliotheken) und das
# Ressourcenpaket, das Robolectric liest.
set -euo pipefail
cd "$(dirname "$0")"
ziel=target
mkdir -p "$ziel/classes" "$ziel/generated-sources/r"
res=()
pakete=()
for aar in "$ziel"/aar/*.aar; do
    ordner="$ziel/aar-entpackt/$(basename "$aar" .aar)"
    rm -rf "$ordner"
    mkdir -p "$ordner"
    unzip -q -o "$aar" -d "$ordner"
    [ -f "$ordner/classes.jar" ] && unzip -q -o "$ordner/classes.jar" -d "$ziel/classes"
    if [ -d "$ordner/res" ]; then
        # Debians aapt kennt die Kurzform <id name="x"/> nicht
        find "$ordner/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$ordner/res")
        pakete+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$ordner/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$ziel/generated-sources/r" -F "$ziel/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pakete[*]}")"

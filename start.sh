#!/usr/bin/env bash
# Starts the real Eclipse 4.26 workbench (Debian 12's bundles, application org.eclipse.ui.ide.workbench)
# with this plug-in and the stand-in bundle of stubs/, on $DISPLAY.
# Usage: ./start.sh WORKSPACE_DIR
# On a new machine it installs the Debian packages and Maven Central jars it needs, and it builds the
# two bundles first when their sources changed. Everything it makes lives under target/eclipse/.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
ws=$(mkdir -p "${1:?usage: start.sh WORKSPACE_DIR}" && cd "$1" && pwd)
run=$here/target/eclipse

pkgs="libeclipse-ui-ide-application-java libeclipse-ui-navigator-resources-java libeclipse-ui-views-java
 libeclipse-e4-ui-workbench-renderers-swt-java libeclipse-e4-ui-workbench-addons-swt-java
 libeclipse-e4-ui-css-swt-theme-java libeclipse-e4-ui-swt-gtk-java libeclipse-e4-core-di-extensions-supplier-java
 libeclipse-e4-ui-progress-java libeclipse-ui-themes-java libeclipse-emf-ecore-change-java
 libequinox-launcher-java libequinox-event-java libfelix-scr-java
 libswt-gtk-4-java libswt-gtk-4-jni libswt-cairo-gtk-4-jni
 libbatik-java libcommons-jxpath-java libservlet-api-java libxml-commons-external-java libicu4j-java
 libatinject-jsr330-api-java libgeronimo-annotation-1.3-spec-java libjna-java libjna-platform-java libxz-java"
if ! dpkg -s $pkgs >/dev/null 2>&1; then
    apt-get update -qq
    apt-get install -y -qq --no-install-recommends $pkgs >/dev/null
fi

# Build both bundles when a source is newer than the jars.
plugin_jar=$here/target/com.gs.elftools-1.0.0.jar
stubs_jar=$here/stubs/target/com.gs.elftools.stubs-1.0.0.jar
if [ ! -f "$plugin_jar" ] || [ ! -f "$stubs_jar" ] || [ -n "$(cd "$here" && find src/main stubs/src stubs/pom.xml stubs/META-INF \
        META-INF plugin.xml icons pom.xml -newer "$plugin_jar" -o -newer "$stubs_jar" 2>/dev/null | head -1)" ]; then
    (cd "$here" && mvn -B -q -f stubs/pom.xml install && mvn -B -q package -DskipTests)
fi

# Bundles that Debian lacks, from Maven Central.
mkdir -p "$run/bundles" "$run/configuration" "$run/home"
for a in org.osgi:org.osgi.service.event:1.4.1 org.osgi:org.osgi.service.prefs:1.1.2 \
         org.osgi:org.osgi.util.promise:1.2.0 org.osgi:org.osgi.util.function:1.2.0 \
         org.bouncycastle:bcprov-jdk18on:1.72 org.bouncycastle:bcpg-jdk18on:1.72; do
    IFS=: read -r g n v <<< "$a"
    [ -f "$run/bundles/$n-$v.jar" ] || mvn -B -q dependency:copy -Dartifact="$a" -DoutputDirectory="$run/bundles"
done

# Debian's SWT jar has a wrong manifest: repack it with one that exports every package.
swt=$run/bundles/org.eclipse.swt-3.122.0.jar
if [ ! -f "$swt" ]; then
    tmp=$(mktemp -d)
    (cd "$tmp" && unzip -q /usr/share/java/org.eclipse.swt.jar && rm -f META-INF/MANIFEST.MF META-INF/*.SF META-INF/*.RSA)
    exports=$(cd "$tmp" && find org -name '*.class' -printf '%h\n' | sort -u | tr / . \
        | sed '/\.internal/s/$/;x-internal:=true/' | paste -sd, | sed 's/,/,\n /g')
    cat > "$run/swt.MF" <<MF
Manifest-Version: 1.0
Bundle-ManifestVersion: 2
Bundle-Name: Standard Widget Toolkit
Bundle-SymbolicName: org.eclipse.swt;singleton:=true
Bundle-Version: 3.122.0
Export-Package: $exports
DynamicImport-Package: org.eclipse.swt.accessibility2,org.mozilla.xpcom
Eclipse-ExtensibleAPI: true
SWT-WS: gtk
SWT-OS: linux
MF
    jar --create --file "$swt" --manifest "$run/swt.MF" -C "$tmp" .
    rm -rf "$tmp"
fi

bundles=()
for j in /usr/lib/eclipse/plugins/*.jar; do
    case "${j##*/}" in
        org.eclipse.osgi_*|org.eclipse.equinox.launcher_*|org.eclipse.osgi.services_*|org.eclipse.equinox.console_*) ;;
        org.eclipse.equinox.common_*|org.eclipse.equinox.event_*) bundles+=("reference:file:$j@2:start") ;;
        org.eclipse.core.runtime_*) bundles+=("reference:file:$j@start") ;;
        *) bundles+=("reference:file:$j") ;;
    esac
done
for n in icu4j atinject-jsr330-api geronimo-annotation-1.3-spec xml-apis-ext batik-css batik-util batik-gui-util \
         batik-i18n jna jna-platform xz commons-jxpath servlet-api; do
    bundles+=("reference:file:/usr/share/java/$n.jar")
done
bundles+=("reference:file:/usr/share/java/org.apache.felix.scr.jar@2:start")
for j in "$run"/bundles/*.jar "$plugin_jar" "$stubs_jar"; do
    bundles+=("reference:file:$j")
done

echo "org.eclipse.urischeme/skipAutoRegistration=true" > "$run/customization.ini"
{
    echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
    echo "osgi.bundles.defaultStartLevel=4"
    echo "eclipse.application=org.eclipse.ui.ide.workbench"
    echo "eclipse.pluginCustomization=$run/customization.ini"
} > "$run/configuration/config.ini"

export NO_AT_BRIDGE=1 GDK_BACKEND=x11 HOME=$run/home
# -clean: the bundle jars are rebuilt in place.
exec java -Xmx1g -Duser.home="$HOME" -jar /usr/share/java/equinox-launcher.jar -install /usr/lib/eclipse \
    -configuration "file:$run/configuration/" -data "$ws" -application org.eclipse.ui.ide.workbench \
    -nosplash -consoleLog -clean

#!/bin/sh
# Starts the assembled product (built by `mvn package`) under Equinox, in product/target/product, which is its working
# directory (./fox.settings, ./cache, ./offline). Without a display: xvfb-run -a -s "-screen 0 1280x800x24" ./run.sh
# Started through the Equinox launcher, which ends the JVM once the application returns (File > Exit); started with
# org.eclipse.osgi.jar itself, EclipseStarter.main forces osgi.noShutdown=true (a -D of it is not read) and the JVM stays.
cd "$(dirname "$0")/product/target/product" || exit 1
exec java -Dosgi.framework=plugins/org.eclipse.osgi.jar -jar plugins/org.eclipse.equinox.launcher.jar -configuration file:configuration/ -data workspace -consoleLog -clean -clearPersistedState "$@"

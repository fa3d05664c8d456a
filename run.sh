#!/bin/sh
# Starts the assembled product (built by `mvn package`) under Equinox, in product/target/product, which is its working
# directory (./fox.settings, ./cache, ./offline). Without a display: xvfb-run -a -s "-screen 0 1280x800x24" ./run.sh
cd "$(dirname "$0")/product/target/product" || exit 1
exec java -Dosgi.noShutdown=false -jar plugins/org.eclipse.osgi.jar -configuration file:configuration/ -data workspace -consoleLog -clean -clearPersistedState "$@"

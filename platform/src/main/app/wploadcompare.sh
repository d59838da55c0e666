#!/bin/sh
# Starts WPLoadAnalyzer-AI on Equinox: on $DISPLAY, or on an Xvfb of its own when there is none.
# usage: wploadcompare.sh [more Eclipse arguments]    (JAVA_HOME and JAVA_OPTS are honoured)
HERE=$(cd "$(dirname "$0")" && pwd)
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1600x1000x24" sh "$HERE/wploadcompare.sh" "$@"
fi
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
exec "$JAVA" ${JAVA_OPTS:-} -jar "$HERE/plugins/org.eclipse.equinox.launcher.jar" -consoleLog "$@"

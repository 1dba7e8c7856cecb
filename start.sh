#!/usr/bin/env bash
# The start: the app in its host (Robolectric), reading one command a line from standard input
# (the commands: start/com/rensaza/loadboard/android/start/Session.java, README), or runs the
# Robolectric class named as its argument (io.quarara.ExampleRun). Builds first.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test </dev/null >&2
# the app is installed signed, as on a device: a signing key of its own, made once with keytool
if [ ! -f target/signing.der ]; then
  keytool -genkeypair -keystore target/signing.p12 -storepass android -alias app -keyalg EC -dname CN=Loadboard >&2
  keytool -exportcert -keystore target/signing.p12 -storepass android -alias app -file target/signing.der >&2
fi
# the same -D flags as surefire's argLine
flags=$(sed -n 's:.*<robolectric.argLine>\(.*\)</robolectric.argLine>.*:\1:p' pom.xml)
exec java $flags -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.rensaza.loadboard.android.start.Start "$@"

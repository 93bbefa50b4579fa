#!/usr/bin/env bash
# Starts the stand-in data logger (stubs/LoggerServer.java) on localhost, then opens its page in
# IcedTea-Web's javaws, as the logger's web page started the applet. Build the jar first (mvn package).
# Extra javaws options go through, e.g. ./start.sh -param Xweb=300 ; TRUST=-Xtrustnone runs it sandboxed.
cd "$(dirname "$0")" || exit 1
port=${PORT:-8080}
java stubs/LoggerServer.java "$port" &
server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; do sleep 0.2; done
# IcedTea-Web caches the jar: clear it, so that the jar just built is the one that runs
javaws -Xclearcache >/dev/null 2>&1
javaws -Xnofork "${TRUST:--Xtrustall}" "$@" -jnlp "http://localhost:$port/multigraph.jnlp"

#!/usr/bin/env bash
# Starts the Artifactory stand-in on localhost:8081, runs `mvn deploy` of this example against it, and stops it.
# The stand-in's files stay in target/artifactory beside this script.
set -euo pipefail
cd "$(dirname "$0")"
storage=target/artifactory
rm -rf "$storage"
java ../../stubs/ArtifactoryStub.java 8081 "$storage" admin password &
trap 'kill $!' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/8081) 2>/dev/null && break; sleep 0.2; done
mvn -B -s settings.xml deploy "$@"

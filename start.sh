#!/bin/bash
# The start: points the stand-in server's hostnames at this machine, starts the replacement server
# (stubs/server) and runs the launcher activity in Robolectric (start/java/.../Start.java).
cd "$(dirname "$0")"
grep -q 'api.homes.example' /etc/hosts || echo '127.0.0.1 api.homes.example maps.googleapis.com api.foursquare.com' >> /etc/hosts
mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false

#!/bin/bash
# Builds websvr-frm, lays the exploded webapp at /opt/webserver/webapps/websvr-frm (the single-server
# layout the framework reads) and runs it there in Jetty on port 8080 under /websvr-frm.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
mkdir -p /opt/webserver/webapps
rm -rf /opt/webserver/webapps/websvr-frm
cp -r target/websvr-frm /opt/webserver/webapps/websvr-frm
exec java -jar target/jetty-runner.jar --port 8080 --path /websvr-frm /opt/webserver/webapps/websvr-frm

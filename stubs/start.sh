#!/usr/bin/env bash
# Starts what helloservice needs on this machine, each only where it does not answer yet, so it is
# safe to run twice: MariaDB (installed from Debian's packages where missing) with the database and
# user that application.properties names, and the stand-ins for the outside servers, on the ports
# that application.properties names: the CouchDB nodes (pouchdb-server, in memory, each with the
# database monitorchannel_monitor), IPFS (ipfs.js), the DB API (dbapi.js) and the translation
# endpoint (trans.js). Their logs go to stubs/run/.
set -euo pipefail
cd "$(dirname "$0")"
props=../src/main/resources/application.properties
prop() { sed -n "s/^$1=//p" "$props"; }
port_of() { sed -E 's#^([a-z]+://)?[^:/]+:([0-9]+).*#\2#' <<< "$1"; }
answers() { curl -s -o /dev/null --max-time 2 "$1"; }
wait_for() {
  for _ in $(seq 120); do answers "$1" && return 0; sleep 0.5; done
  echo "start.sh: $1 does not answer" >&2; return 1
}
mkdir -p run

# MariaDB
if ! mariadb-admin -h127.0.0.1 -P3306 -uroot ping >/dev/null 2>&1 && ! mariadb-admin ping >/dev/null 2>&1; then
  if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
  fi
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
db=$(prop spring.datasource.url | sed -E 's#.*/([^/?]+).*#\1#')
user=$(prop spring.datasource.username)
password=$(prop spring.datasource.password)
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
CREATE USER IF NOT EXISTS '$user'@'%' IDENTIFIED BY '$password';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost';
GRANT ALL ON \`$db\`.* TO '$user'@'%';
SQL

# The stand-ins
[ -d node_modules ] || npm ci --no-audit --no-fund
stand_ins="ipfs:ipfs.api dbapi:dbapi.url trans:trans.url"  # script:setting that names its URL
for node in $(prop couchdb.nodes | tr ',' ' '); do
  port=$(port_of "$node")
  mkdir -p "run/couch-$port"
  answers "http://$node" || (cd "run/couch-$port" && nohup ../../node_modules/.bin/pouchdb-server \
    --in-memory --no-stdout-logs --port "$port" > stdout.log 2>&1 &)
done
for stand_in in $stand_ins; do
  port=$(port_of "$(prop "${stand_in#*:}")")
  answers "http://127.0.0.1:$port/" || (cd run && nohup node "../${stand_in%%:*}.js" "$port" > "${stand_in%%:*}.log" 2>&1 &)
done

for node in $(prop couchdb.nodes | tr ',' ' '); do
  wait_for "http://$node"
  curl -s -o /dev/null -X PUT "http://${node}monitorchannel_monitor"
done
for stand_in in $stand_ins; do
  wait_for "http://127.0.0.1:$(port_of "$(prop "${stand_in#*:}")")/"
done
echo "start.sh: MariaDB and the stand-ins answer"

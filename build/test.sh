#!/usr/bin/env bash
# Builds and runs every test. Maven's dependencies are resolved first; the tests then run offline in a
# network namespace of their own, where loopback also carries the public DNS addresses that the engine
# names (1.1.1.1, 8.8.8.8, 223.5.5.5, 2400:3200::1), so no test sends to the real ones.
# Extra arguments go to Maven (e.g. -Dtest=LaunchTest). Needs root for unshare.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=None -Dsurefire.failIfNoSpecifiedTests=false >/dev/null
exec unshare -n bash -c '
  ip link set lo up
  for a in 1.1.1.1 8.8.8.8 223.5.5.5; do ip addr add $a/32 dev lo; done
  ip addr add 2400:3200::1/128 dev lo nodad
  exec mvn -B -o test "$@"' bash "$@"

#!/usr/bin/env bash
# kdc.sh - throwaway MIT Kerberos KDC (realm EXAMPLE.TEST) on 127.0.0.1 for tests/CI.
# Usage: scripts/kdc.sh start [DIR] | stop [DIR]   (DIR defaults to <project>/target/kdc;
# KDC_PORT overrides port 61088). Needs Debian's krb5-kdc, krb5-admin-server, krb5-user.
# Principals: user (user-pass-1), other (other-pass-2), host/localhost (random key).
set -euo pipefail

REALM=EXAMPLE.TEST
PORT=${KDC_PORT:-61088}
MASTER_PW=kdc-master-pw
ENCTYPES="aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96 des3-cbc-sha1 arcfour-hmac"

cmd=${1:-}
root=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
dir=${2:-$root/target/kdc}
[[ $dir = /* ]] || dir=$PWD/$dir

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }

stop_kdc() {
  local pid
  [[ -f $dir/krb5kdc.pid ]] || return 0
  pid=$(cat "$dir/krb5kdc.pid")
  # only kill it if that pid still is a krb5kdc (pid files can go stale)
  if [[ $(cat "/proc/$pid/comm" 2>/dev/null) == krb5kdc ]] && kill "$pid"; then
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  fi
  rm -f "$dir/krb5kdc.pid"
}

start_kdc() {
  [[ $dir != / ]] || { echo "refusing to wipe /" >&2; exit 1; }
  stop_kdc
  # krb5kdc sets SO_REUSEPORT, so a second KDC would share the port silently
  if port_open; then echo "port $PORT already in use (another KDC?)" >&2; exit 1; fi
  rm -rf "$dir" && mkdir -p "$dir"
  : > "$dir/kadm5.acl"

  cat > "$dir/krb5.conf" <<CONF
[libdefaults]
    default_realm = $REALM
    dns_lookup_kdc = false
    dns_lookup_realm = false
    dns_canonicalize_hostname = false
    noaddresses = true
    rdns = false
    allow_des3 = true
    allow_rc4 = true
    permitted_enctypes = $ENCTYPES
    default_tkt_enctypes = $ENCTYPES
    default_tgs_enctypes = $ENCTYPES

[realms]
    $REALM = {
        kdc = 127.0.0.1:$PORT
    }

[domain_realm]
    localhost = $REALM
CONF

  local supported="" e
  for e in $ENCTYPES; do supported+="$e:normal "; done
  cat > "$dir/kdc.conf" <<CONF
[kdcdefaults]
    kdc_listen = 127.0.0.1:$PORT
    kdc_tcp_listen = 127.0.0.1:$PORT

[realms]
    $REALM = {
        database_name = $dir/principal
        key_stash_file = $dir/stash
        acl_file = $dir/kadm5.acl
        supported_enctypes = ${supported% }
        default_principal_flags = +preauth
    }

[logging]
    kdc = FILE:$dir/krb5kdc.log
    admin_server = FILE:$dir/kadmin.log
    default = FILE:$dir/krb5lib.log
CONF

  export KRB5_CONFIG=$dir/krb5.conf KRB5_KDC_PROFILE=$dir/kdc.conf
  kdb5_util -r "$REALM" create -s -P "$MASTER_PW" > "$dir/setup.log" 2>&1
  kadmin.local -r "$REALM" -q "addprinc -pw user-pass-1 user" >> "$dir/setup.log" 2>&1
  kadmin.local -r "$REALM" -q "addprinc -pw other-pass-2 other" >> "$dir/setup.log" 2>&1
  kadmin.local -r "$REALM" -q "addprinc -randkey host/localhost" >> "$dir/setup.log" 2>&1
  [[ $(grep -c '" created\.$' "$dir/setup.log") == 3 ]] || { cat "$dir/setup.log" >&2; exit 1; }

  krb5kdc -r "$REALM" -P "$dir/krb5kdc.pid"
  for _ in $(seq 50); do
    if port_open; then
      echo "$dir/krb5.conf"
      return 0
    fi
    sleep 0.1
  done
  echo "KDC did not come up on 127.0.0.1:$PORT; log:" >&2
  cat "$dir/krb5kdc.log" >&2 2>/dev/null || true
  exit 1
}

case $cmd in
  start) start_kdc ;;
  stop) stop_kdc ;;
  *) echo "usage: $0 start|stop [DIR]" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# Build-time assets: copies src/main/assets, then builds the rootfs asset; see README.
# STAND-IN for the Alpine minirootfs (alpine-minirootfs-*.tar.gz renamed to .bin) and its PRoot
# dependency libraries, which can't be had here. It packs the host's Debian busybox-static as
# bin/busybox (plus bin/sh as a regular 0755 copy, because symlinks are dropped under Robolectric),
# a root-only etc/passwd and etc/group, the usual empty dirs, a usr/bin/pkill script standing in for
# Alpine busybox's pkill applet, and Debian's libtalloc.so.2 as linux/deps/<abi>/.
# The files are the host's own binaries under every ABI name the app may ask for (armv7, which
# Robolectric reports on any host, and the host's), since the host is what runs them.
# Needs: busybox-static, libtalloc2 (and proot to run them). Quick and idempotent.
set -e
out="$1"; here="$(cd "$(dirname "$0")" && pwd)"; root="$here/../.."
mkdir -p "$out"
cp -r "$root/src/main/assets/." "$out/"

bb=/bin/busybox
[ -x "$bb" ] || { echo "build-assets: $bb missing (apt-get install busybox-static)" >&2; exit 1; }
"$bb" --list | grep -qx sh || { echo "build-assets: $bb has no sh applet" >&2; exit 1; }
talloc=""
for f in "/usr/lib/$(uname -m)-linux-gnu/libtalloc.so.2" /usr/lib/*/libtalloc.so.2 /lib/*/libtalloc.so.2; do [ -e "$f" ] && { talloc="$f"; break; }; done
[ -n "$talloc" ] || { echo "build-assets: libtalloc.so.2 missing (apt-get install libtalloc2)" >&2; exit 1; }

case "$(uname -m)" in
  x86_64) hostabi=x86_64 ;; aarch64|arm64) hostabi=aarch64 ;; armv7*|armv8l) hostabi=armv7 ;; i?86) hostabi=x86 ;;
  *) hostabi="$(uname -m)" ;;
esac
abis="armv7"; [ "$hostabi" = armv7 ] || abis="$abis $hostabi"

mkdir -p "$out/linux"
tarball="$(dirname "$out")/rootfs-stand-in.tar.gz"
if [ ! -s "$tarball" ] || [ "$bb" -nt "$tarball" ] || [ "$0" -nt "$tarball" ]; then
  stage="$(mktemp -d)"; trap 'rm -rf "$stage"' EXIT
  r="$stage/rootfs"
  mkdir -p "$r"/{bin,sbin,etc,root,tmp,workspace,proc,dev,sys,usr/bin,usr/sbin,var/tmp,opt}
  install -m 0755 "$bb" "$r/bin/busybox"
  install -m 0755 "$bb" "$r/bin/sh"
  printf 'root:x:0:0:root:/root:/bin/sh\n' > "$r/etc/passwd"
  printf 'root:x:0:root\n' > "$r/etc/group"
  printf 'localhost\n' > "$r/etc/hostname"
  printf 'NAME="Alpine Linux (stand-in: Debian busybox-static)"\nID=alpine\n' > "$r/etc/os-release"
  cat > "$r/usr/bin/pkill" <<'EOF'
#!/bin/sh
# Stand-in for busybox's pkill applet (Debian's busybox-static has none): pkill [-SIG] [-f] PATTERN
sig=TERM; full=
while [ $# -gt 1 ]; do case "$1" in -f) full=1 ;; -*) sig="${1#-}" ;; esac; shift; done
[ $# -eq 1 ] || { echo "usage: pkill [-SIG] [-f] PATTERN" >&2; exit 2; }
col=comm; [ -n "$full" ] && col=args
pids=$(ps -o pid,$col | awk -v pat="$1" -v me="$$" 'NR > 1 && $1 != me && index($0, "pkill") == 0 {
  c = $0; sub(/^ *[0-9]+ +/, "", c); if (c ~ pat) print $1 }')
[ -n "$pids" ] || exit 1
kill -"$sig" $pids
EOF
  chmod 0755 "$r/usr/bin/pkill"
  chmod 1777 "$r/tmp"
  # ustar, short names, no links: RootfsInstaller's reader takes exactly this
  (cd "$r" && tar --format=ustar --owner=0 --group=0 --numeric-owner --sort=name --mtime=@0 -cf - *) \
    | gzip -n -6 > "$tarball.tmp"
  mv "$tarball.tmp" "$tarball"
fi
for abi in $abis; do
  cmp -s "$tarball" "$out/linux/alpine-$abi-minirootfs.bin" || cp "$tarball" "$out/linux/alpine-$abi-minirootfs.bin"
  mkdir -p "$out/linux/deps/$abi"
  cmp -s "$talloc" "$out/linux/deps/$abi/libtalloc.so.2" || cp -L "$talloc" "$out/linux/deps/$abi/libtalloc.so.2"
done

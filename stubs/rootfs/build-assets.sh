#!/usr/bin/env bash
# Build-time assets: copies src/main/assets, then (stand-in) builds the rootfs asset; see README.
set -e
out="$1"; here="$(cd "$(dirname "$0")" && pwd)"; root="$here/../.."
mkdir -p "$out"
cp -r "$root/src/main/assets/." "$out/"

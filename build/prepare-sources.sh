#!/usr/bin/env bash
# Copies src/main/java into the folder kotlinc and javac read, without the files that
# build/excluded-sources.txt lists (files that don't compile yet; see README).
# usage: prepare-sources.sh <project dir> <output dir> [list file]
set -eu
P=$1; OUT=$2; LIST=${3:-$1/build/excluded-sources.txt}
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$P/src/main/java/." "$OUT/"
while read -r f _; do
  case "$f" in ""|\#*) continue;; esac
  rm -f "$OUT/$f"
done < "$LIST"

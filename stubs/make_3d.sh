#!/bin/bash
# Stand-in for make_3d.sh, the bone pipeline script that the Make 3D panel runs
# (com.telrovik.viewer.bones.pipeline.Make3dTool). The real script is outside code that
# can't be had; this one takes the same arguments and does no reconstruction: it checks them,
# prints progress lines and copies the exported CT slices into --out-dicom as its result, made
# new instances of one new series of the CT's study with dcmodify (Debian's dcmtk).
#
# Usage: make_3d.sh <ct-folder> --label <CODE> --region hip|shoulder|spine --series best
#                   --out-dicom <out-folder> [--keep-identity]

ct=""
label=""
region=""
series=""
out=""
keep=no

while [ $# -gt 0 ]; do
  case "$1" in
    --label) label="$2"; shift 2 ;;
    --region) region="$2"; shift 2 ;;
    --series) series="$2"; shift 2 ;;
    --out-dicom) out="$2"; shift 2 ;;
    --keep-identity) keep=yes; shift ;;
    -*) echo "make_3d: unknown option $1" >&2; exit 2 ;;
    *) ct="$1"; shift ;;
  esac
done

if [ -z "$ct" ] || [ ! -d "$ct" ]; then
  echo "make_3d: no CT folder: ${ct:-(none given)}" >&2
  exit 1
fi
if [ -z "$out" ] || [ -z "$label" ] || [ -z "$region" ]; then
  echo "make_3d: --label, --region and --out-dicom are required" >&2
  exit 2
fi

shopt -s nullglob
slices=("$ct"/*.dcm)
if [ ${#slices[@]} -eq 0 ]; then
  echo "make_3d: no .dcm slices in $ct" >&2
  exit 1
fi

echo "make_3d: case $label, region $region, series ${series:-best}, keep identity: $keep"
echo "make_3d: reading ${#slices[@]} slices from $ct"
sleep 1
echo "make_3d: building the $region bones"
sleep 1
mkdir -p "$out" || exit 1
echo "make_3d: writing the result to $out"
n=0
for f in "${slices[@]}"; do
  cp "$f" "$out/" || exit 1
  n=$((n + 1))
done
seriesuid="2.25.$(od -An -N8 -tu8 /dev/urandom | tr -d ' ')"
dcmodify -nb -gin -i "(0020,000e)=$seriesuid" -i "(0008,103e)=Make 3D result $label" \
  "$out"/*.dcm || exit 1
echo "make_3d: done, $n DICOM files written"

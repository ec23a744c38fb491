#!/usr/bin/env bash
# Stand-in for an installed IDE's launcher: runs the stand-in host (com.intellij.idea.Main) on
# this repository's build output, with the VM options of $IDEA_VM_OPTIONS (else bin/idea64.vmoptions),
# and exits with the host's exit code. The build output is $IDEA_STAND_IN_BUILD_DIR (a Maven build
# directory holding classes/ and classpath.txt), else the repository's target/ two levels above this
# IDE home.
IDE_HOME=$(cd "$(dirname "$0")/.." && pwd)
BUILD_DIR=${IDEA_STAND_IN_BUILD_DIR:-$IDE_HOME/../../target}
if [ ! -d "$BUILD_DIR/classes" ] || [ ! -f "$BUILD_DIR/classpath.txt" ]; then
  echo "Stand-in IDE: no build output in $BUILD_DIR (build the repository, or set IDEA_STAND_IN_BUILD_DIR)" >&2
  exit 3
fi
VM_OPTIONS_FILE=${IDEA_VM_OPTIONS:-$IDE_HOME/bin/idea64.vmoptions}
VM_OPTIONS=()
if [ -f "$VM_OPTIONS_FILE" ]; then
  while IFS= read -r line || [ -n "$line" ]; do
    line=${line%$'\r'}
    [ -z "$line" ] || [ "${line:0:1}" = "#" ] || VM_OPTIONS+=("$line")
  done < "$VM_OPTIONS_FILE"
fi
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
exec "$JAVA" "${VM_OPTIONS[@]}" "-Didea.home.path=$IDE_HOME" \
  -cp "$BUILD_DIR/classes:$(cat "$BUILD_DIR/classpath.txt")" com.intellij.idea.Main "$@"

#!/usr/bin/env bash
# Starts the app under Robolectric as a device would (stubs/host/src/.../AppHost.kt) and prints what
# its screen shows; the picture goes to target/screen.png.
#   bash build/start.sh                      the launcher's start
#   bash build/start.sh 'otpauth://totp/...' the app handed an otpauth:// link
# Settings: START_CLICK="菜单,扫码添加,允许相机权限" taps those texts or icon descriptions in turn
#           (a permission the app then asks for is allowed, as a user would);
#           CAMERA_IMAGE=/path/qr.png is what the camera stand-in sees.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.link="${1:-}" -Dstart.click="${START_CLICK:-}" -Dcamera.stub.image="${CAMERA_IMAGE:-}"

#!/bin/bash
# Installs what the build needs and the machine lacks: Debian's aapt and the framework resources it links against.
set -eu
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
	apt-get update
	apt-get install -y aapt android-framework-res
fi

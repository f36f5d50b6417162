#!/usr/bin/env bash
# Stand-in for the printer device: the system's print service (CUPS) with one queue a name given
# (Office when none is), each printing its jobs' PostScript to /tmp/<name>.ps; the first is the
# system default. The queues' default page is A4: on Linux, Java's validatePage does not clamp the
# imageable area to the printer's margins, so isVirtualPrinter would hide a Letter queue.
set -e
# Java hands its jobs to lpr (cups-bsd).
if ! command -v cupsd >/dev/null || ! command -v lpadmin >/dev/null || ! command -v lpr >/dev/null; then
	apt-get update -qq && apt-get install -y -qq --no-install-recommends cups cups-client cups-bsd >/dev/null
fi
if ! grep -q '^FileDevice Yes' /etc/cups/cups-files.conf; then
	sed -i 's/^#\?FileDevice.*/FileDevice Yes/' /etc/cups/cups-files.conf
	pkill -x cupsd && sleep 1 || true
fi
if ! lpstat -r | grep -q 'scheduler is running'; then
	cupsd
	until lpstat -r | grep -q 'scheduler is running'; do sleep 0.2; done
fi
[ $# -gt 0 ] || set -- Office
for name in "$@"; do
	lpadmin -p "$name" -E -v "file:///tmp/$name.ps" -m drv:///sample.drv/generic.ppd \
		-o PageSize=A4 -o media-default=iso_a4_210x297mm
done
lpadmin -d "$1"
echo "Printers: $* (default $1)"

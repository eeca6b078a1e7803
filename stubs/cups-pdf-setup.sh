#!/bin/sh
# Stand-in for a printer: installs Debian's CUPS with the PDF printer of
# printer-driver-cups-pdf, starts CUPS and makes the queue "PDF" the default printer.
# File > Print... then writes the print as a PDF file into ~/PDF/ of the printing user
# (for root: /root/PDF/). poppler-utils gives pdftoppm to look at it.
# Run as root: sh stubs/cups-pdf-setup.sh
set -e

if ! command -v cupsd >/dev/null 2>&1 || [ ! -x /usr/lib/cups/backend/cups-pdf ] || ! command -v pdftoppm >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends \
		cups cups-client cups-bsd printer-driver-cups-pdf poppler-utils
fi

# Start the CUPS daemon unless it answers already
if ! lpstat -r 2>/dev/null | grep -q "is running"; then
	mkdir -p /run/cups
	cupsd
	for i in 1 2 3 4 5 6 7 8 9 10; do
		lpstat -r 2>/dev/null | grep -q "is running" && break
		sleep 1
	done
fi

# Add the PDF queue unless the package's install made it already
if ! lpstat -p PDF >/dev/null 2>&1; then
	lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
fi
lpadmin -d PDF
cupsenable PDF
cupsaccept PDF
lpstat -p PDF -d

#!/bin/bash
# Builds the app, starts the stand-in servers from stubs/ (unless NO_STANDIN is set or they are
# up already), then runs the app in MicroEmulator's window (under Xvfb when there is no display).
#   JAD=file      another app descriptor (default src/main/jad/Tortenor.jad)
#   IDENT=name    the descriptor's RMA-ident, for a phone of another user
#   PHONE_HOME=d  where the phone keeps its record stores (default: your home directory)
#   SMSC=number   the phone's SMS centre; without it the phone cannot send SMS
cd "$(dirname "$0")" || exit 1
mvn -q package -DskipTests || exit 1
CP="target/classes:$(cat target/classpath.txt)"
if [ -z "$NO_STANDIN" ] && ! (exec 3<>/dev/tcp/127.0.0.1/8480) 2>/dev/null; then
    java -cp "$CP" standin.StandIn 8480 8481 > target/standin.log 2>&1 &
    trap "kill $!" EXIT
fi
JAD=${JAD:-src/main/jad/Tortenor.jad}
if [ -n "$IDENT" ]; then
    { cat "$JAD"; echo "RMA-ident: $IDENT"; } > "target/$IDENT.jad"
    JAD="target/$IDENT.jad"
fi
XVFB=()
[ -n "$DISPLAY" ] || XVFB=(xvfb-run -a -s "-screen 0 800x600x24")
# MicroEmulator 2.0.4 looks up images that a MIDlet loads in a static initializer through
# java.lang.Class, that is in java.base: lend it the MIDlet's images there.
# the camera stand-in (stubs/javax/microedition/media/Manager) takes PNG snapshots
PROPS=(-Dsupports.video.capture=true -Dvideo.snapshot.encodings=encoding=png)
[ -z "$SMSC" ] || PROPS+=("-Dwireless.messaging.sms.smsc=$SMSC")
"${XVFB[@]}" java --patch-module java.base=src/main/resources -Duser.home="${PHONE_HOME:-$HOME}" "${PROPS[@]}" \
    -cp "$CP" org.microemu.app.Main --device org.microemu.device.j2se.J2SEDeviceWithRepaintFix --propertiesjad "$JAD" \
    com.tortenor.mobile.TortenorMIDlet

#!/bin/sh
# Starts the board stand-in (a plain stand-in for the gimbal controller board, see board.py):
# socat makes a pseudo-terminal pair, board.py answers on one end, and the program opens the
# other end, whose path is printed. Usage: start.sh [DIR] (default /tmp/callalin-board).
# Both run in the background; their process ids are in DIR/socat.pid and DIR/board.pid.
DIR=${1:-/tmp/callalin-board}
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$DIR"
rm -f "$DIR/ttyBoardApp" "$DIR/ttyBoard"
socat -d -d pty,raw,echo=0,link="$DIR/ttyBoardApp" pty,raw,echo=0,link="$DIR/ttyBoard" </dev/null >/dev/null 2>"$DIR/socat.log" &
echo $! >"$DIR/socat.pid"
i=0
while [ ! -e "$DIR/ttyBoardApp" ] || [ ! -e "$DIR/ttyBoard" ]; do
    i=$((i + 1))
    if [ $i -gt 50 ]; then echo "socat did not start, see $DIR/socat.log" >&2; exit 1; fi
    sleep 0.1
done
BOARD_FLASH_FILE="$DIR/flash.bin" python3 "$HERE/board.py" "$DIR/ttyBoard" </dev/null >"$DIR/board.log" 2>&1 &
echo $! >"$DIR/board.pid"
echo "$DIR/ttyBoardApp"

#!/usr/bin/env python3
"""Plain stand-in for the gimbal controller board (a device: it is not rebuilt here).

It opens one end of a pseudo-terminal pair made by socat (see start.sh), reads frames of both
protocol versions and answers each request in the version it came in:
  v1: '>' id size (id+size)%256 payload sum(payload)%256
  v2: '$' id size (id+size)%256 payload crc16(header+payload), low byte first
Its state is a dict loaded from board.json. Handlers live in mod_*.py beside this file; each has
register(board), which calls board.on(cmd_id, fn) with fn(board, payload). Unknown ids get no reply.
A module may take the raw input instead (board.raw, or board.raw_starts for frames of another
protocol) and the replies instead (board.out), e.g. the bootloader and the MavLink tunnel.

Usage: board.py <tty> [board.json]
"""
import glob
import importlib.util
import json
import os
import select
import sys
import termios
import time
import tty

CMD_CONFIRM = 67
CMD_ERROR = 255


def crc16(data):
    """CRC-16, polynomial 0x8005, initial value 0, bits of each byte fed lowest first."""
    crc = 0
    for b in data:
        for bit in range(8):
            crc_bit = crc >> 15
            crc = (crc << 1) & 0xFFFF
            if ((b >> bit) & 1) != crc_bit:
                crc ^= 0x8005
    return crc


def frame(version, cmd_id, payload):
    hdr = bytes([cmd_id, len(payload), (cmd_id + len(payload)) & 0xFF])
    if version == 1:
        return b'>' + hdr + payload + bytes([sum(payload) & 0xFF])
    return b'$' + hdr + payload + crc16(hdr + payload).to_bytes(2, 'little')


class FrameParser:
    """Takes bytes one at a time and returns (version, id, payload) for each good frame."""

    def __init__(self):
        self.version = 0
        self.buf = bytearray()

    def feed(self, c):
        if self.version == 0:
            self.version = {ord('>'): 1, ord('$'): 2}.get(c, 0)
            self.buf = bytearray()
            return None
        self.buf.append(c)
        if len(self.buf) == 3 and (self.buf[0] + self.buf[1]) & 0xFF != self.buf[2]:
            self.version = 0
            return None
        if len(self.buf) < 3 or len(self.buf) < 3 + self.buf[1] + self.version:
            return None
        version, self.version = self.version, 0
        size = self.buf[1]
        payload = bytes(self.buf[3:3 + size])
        tail = self.buf[3 + size:]
        if version == 1:
            ok = sum(payload) & 0xFF == tail[0]
        else:
            ok = crc16(self.buf[:3 + size]) == tail[0] | (tail[1] << 8)
        if not ok:
            print('bad checksum, frame %d dropped' % self.buf[0], flush=True)
            return None
        return version, self.buf[0], payload


class Board:
    def __init__(self, fd, state):
        self.fd = fd
        self.state = state
        self.handlers = {}
        self.timers = []
        self.version = 1  # version of the request being answered (the last one seen)
        self.silent_until = 0.0  # while restarting, input is ignored
        self.raw = None  # fn(board, byte): while set, it takes the input bytes instead of the frame parser
        self.raw_starts = {}  # start byte -> fn that becomes self.raw when that byte opens a frame
        self.out = None  # fn(board, cmd_id, payload): while set, it takes the replies instead of the port

    def on(self, cmd_id, fn):
        self.handlers[cmd_id] = fn

    def every(self, seconds, fn):
        """Calls fn(board) every `seconds` seconds."""
        self.timers.append([seconds, time.time() + seconds, fn])

    def reply(self, cmd_id, payload=b''):
        if self.out:
            return self.out(self, cmd_id, bytes(payload))
        os.write(self.fd, frame(self.version, cmd_id, bytes(payload)))

    def confirm(self, cmd_id, extra=b''):
        self.reply(CMD_CONFIRM, bytes([cmd_id]) + bytes(extra))

    def error(self, cmd_id, code):
        self.reply(CMD_ERROR, bytes([cmd_id, code]))

    def handle(self, version, cmd_id, payload):
        fn = self.handlers.get(cmd_id)
        print('in v%d #%d %s%s' % (version, cmd_id, payload.hex(), '' if fn else ' (no handler)'), flush=True)
        if fn:
            self.version = version
            try:
                fn(self, payload)
            except Exception as e:  # a malformed request gets no answer
                print('command %d failed: %r' % (cmd_id, e), flush=True)

    def run(self):
        parser = FrameParser()
        while True:
            now = time.time()
            timeout = min([t[1] for t in self.timers], default=now + 1.0) - now
            ready, _, _ = select.select([self.fd], [], [], max(0.0, timeout))
            data = os.read(self.fd, 1024) if ready else b''
            if time.time() < self.silent_until:
                continue
            for c in data:
                if self.raw is None and parser.version == 0:
                    self.raw = self.raw_starts.get(c)
                if self.raw:
                    self.raw(self, c)
                    continue
                f = parser.feed(c)
                if f:
                    self.out = None
                    self.handle(*f)
            now = time.time()
            for t in self.timers:
                if now >= t[1]:
                    t[1] = now + t[0]
                    t[2](self)


def load_modules(board, folder):
    for path in sorted(glob.glob(os.path.join(folder, 'mod_*.py'))):
        spec = importlib.util.spec_from_file_location(os.path.basename(path)[:-3], path)
        mod = importlib.util.module_from_spec(spec)
        spec.loader.exec_module(mod)
        mod.register(board)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    with open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(here, 'board.json')) as f:
        state = json.load(f)
    fd = os.open(sys.argv[1], os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    attrs = termios.tcgetattr(fd)
    attrs[3] &= ~termios.ECHO
    termios.tcsetattr(fd, termios.TCSANOW, attrs)
    board = Board(fd, state)
    load_modules(board, here)
    print('board stand-in on %s, handlers: %s' % (sys.argv[1], sorted(board.handlers)), flush=True)
    board.run()


if __name__ == '__main__':
    main()

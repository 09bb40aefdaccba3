"""Board stand-in handlers: the bootloader (51) and module flashing (130).

After command 51 (empty, no reply) the board runs an STM32-style serial bootloader: the core hands
every input byte to it (board.raw) until the go command, then it is the board again. Commands go
out as the code and its complement; ACK 0x79, NACK 0x1F; addresses are 4 bytes big-endian and
their XOR. Supported: 7F sync, 00 get, 02 get id, 43 erase (all), 44 extended erase (mass erase
FFFF), 31 write memory, 21 go. The flash is state['flash'] (bytes from 0x08000000 on, the rest
erased); written bytes must have been erased first. With BOARD_FLASH_FILE set in the environment,
the flash is written to that file at go.

130 [u8 device id][u32 offset][u32 image size][data] -> 67 [130] per chunk stores a module image in
state['module_images'][device id]; the board restarts after the last chunk.
"""
import os
import struct
import time

CMD_BOOT_MODE = 51
CMD_MODULE_FLASH = 130
ERR_BAD_REQUEST = 2
ACK, NACK = 0x79, 0x1F
FLASH_START = 0x08000000


def take(n):
    """Inside a session: the next n input bytes."""
    data = bytearray()
    while len(data) < n:
        data.append((yield))
    return data


def xor(data):
    x = 0
    for b in data:
        x ^= b
    return x


def session(board):
    """The bootloader, fed one byte at a time; it ends after a good go command."""
    s = board.state
    out = lambda *b: os.write(board.fd, bytes(b))
    while True:
        cmd = yield
        if cmd == 0x7F:
            out(ACK)
            continue
        if (yield) != cmd ^ 0xFF:
            out(NACK)
            continue
        if cmd == 0x00:
            codes = [0x00, 0x01, 0x02, 0x21, 0x31, 0x44 if s['boot_version'] >= 0x30 else 0x43]
            out(ACK, len(codes), s['boot_version'], *codes, ACK)
        elif cmd == 0x02:
            out(ACK, 1, s['chip_id'] >> 8, s['chip_id'] & 0xFF, ACK)
        elif cmd in (0x43, 0x44):
            out(ACK)
            width = 1 if cmd == 0x43 else 2
            n = int.from_bytes((yield from take(width)), 'big')
            mass = n == (1 << 8 * width) - 1
            # Page lists (and bank erases) are read but not supported by this stand-in.
            rest = yield from take(1 if mass or n >= 0xFFF0 else (n + 1) * width + 1)
            if mass and rest[0] == 0:
                s['flash'] = bytearray()
                out(ACK)
            else:
                out(NACK)
        elif cmd == 0x31:
            out(ACK)
            addr = yield from take(5)
            pos = int.from_bytes(addr[:4], 'big') - FLASH_START
            if xor(addr) != 0 or pos < 0 or pos >= s['flash_size']:
                out(NACK)
                continue
            out(ACK)
            n = (yield from take(1))[0] + 1
            data = yield from take(n + 1)
            flash = s['flash']
            old = flash[pos:pos + n]
            if xor(data) != n - 1 or pos + n > s['flash_size'] or any(b != 0xFF for b in old):
                out(NACK)
                continue
            if len(flash) < pos + n:
                flash.extend(b'\xff' * (pos + n - len(flash)))
            flash[pos:pos + n] = data[:n]
            out(ACK)
        elif cmd == 0x21:
            out(ACK)
            addr = yield from take(5)
            if xor(addr) != 0 or not 0 <= int.from_bytes(addr[:4], 'big') - FLASH_START < s['flash_size']:
                out(NACK)
                continue
            out(ACK)
            return
        else:
            out(NACK)


def boot_mode(board, p):
    gen = session(board)
    next(gen)
    board.state['bootloader'] = True
    print('bootloader started', flush=True)

    def feed(board, c):
        try:
            gen.send(c)
        except StopIteration:
            leave(board)

    board.raw = feed


def leave(board):
    board.raw = None
    board.state['bootloader'] = False
    path = os.environ.get('BOARD_FLASH_FILE')
    if path:
        with open(path, 'wb') as f:
            f.write(board.state['flash'])
    print('bootloader: go, %d bytes of flash' % len(board.state['flash']), flush=True)


def module_flash(board, p):
    dev_id, offset, size = struct.unpack_from('<BII', p)
    chunk = p[9:]
    pending = board.state['module_pending']
    if offset == 0:
        pending[dev_id] = bytearray(size)
    buf = pending.get(dev_id)
    if dev_id not in [m[0] for m in board.state['modules']] or buf is None or len(buf) != size \
            or offset + len(chunk) > size:
        return board.error(CMD_MODULE_FLASH, ERR_BAD_REQUEST)
    buf[offset:offset + len(chunk)] = chunk
    board.confirm(CMD_MODULE_FLASH)
    if offset + len(chunk) == size:
        board.state['module_images'][dev_id] = bytes(pending.pop(dev_id))
        board.silent_until = time.time() + board.state.get('reset_seconds', 1.0)
        print('module %d flashed, %d bytes; restarting' % (dev_id, size), flush=True)


def register(board):
    board.state.setdefault('boot_version', 0x31)
    board.state.setdefault('chip_id', 0x413)
    board.state.setdefault('flash_size', 1024 * 1024)
    board.state.setdefault('flash', bytearray())
    board.state.setdefault('modules', [[1, 'IMU'], [2, 'Motor driver']])
    board.state.setdefault('module_images', {})
    board.state.setdefault('module_pending', {})
    board.on(CMD_BOOT_MODE, boot_mode)
    board.on(CMD_MODULE_FLASH, module_flash)

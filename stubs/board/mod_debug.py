"""Board stand-in (a device, not rebuilt): capture of the board's debug port (249).

249 [u8 enable][15 bytes] switches the capture on or off. While it is on, the stand-in reports
the traffic of a simulated peripheral on its second serial port (port 1): every half second the
peripheral sends command 1 with a running counter (port1.in) and the board confirms it
(port1.out). Each capture is a frame 249 [u16 time ms][u8 port | 0x80 for out][u8 id][data].
"""
import time

START = time.time()


def _capture(board, port_dir, cmd_id, data):
    t = int((time.time() - START) * 1000) & 0xFFFF
    board.reply(249, t.to_bytes(2, 'little') + bytes([port_dir, cmd_id]) + bytes(data))


def _tick(board):
    if not board.state.get('debug_port'):
        return
    n = board.state['debug_port_count'] = (board.state.get('debug_port_count', 0) + 1) & 0xFF
    _capture(board, 0x01, 1, [n])
    _capture(board, 0x81, 67, [1])


def set_debug_port(board, payload):
    board.state['debug_port'] = bool(payload and payload[0])


def register(board):
    board.on(249, set_debug_port)
    board.every(0.5, _tick)

"""Board stand-in handlers (the board is a device and is not rebuilt here): board info (86), device
id (28), system state (52) and CAN drivers state (98), answered from the state in board.json. The
layouts are the ones sbgc.object.BoardInfo parses."""
import struct
import time


def board_info(board, p):
    s = board.state
    board.reply(86, struct.pack('<BHBIBB2B', s['board_version'], s['firmware_version'], s['state_flags'],
                                s['features'], s['connection_flags'], s['profiles'], *s['imu_ext_model']))


def device_id(board, p):
    board.reply(28, bytes.fromhex(board.state['device_id']))


def system_state(board, p):
    s = board.state
    uptime = int((time.time() - s['start_time']) * 1000) & 0xFFFFFFFF
    board.reply(52, struct.pack('<HBHI', s['system_error'], s['sub_error'], s['battery_voltage'], uptime))


def can_drv_state(board, p):
    drivers = board.state['can_drivers']
    board.reply(98, bytes([len(drivers)]) + b''.join(
        struct.pack('<BHb', d['state'], d['errors'], d['temperature']) for d in drivers))


def register(board):
    board.state['start_time'] = time.time()
    board.on(86, board_info)
    board.on(28, device_id)
    board.on(52, system_state)
    board.on(98, can_drv_state)

"""Realtime part of the board stand-in: realtime data (23/25), debug variables (253 info,
254 values) and the CAN driver state (101), all from a simple simulated motion that changes with
time. The payload layouts are those described in RealtimeData, DebugVars and TabbedPanelMonitoring.
"""
import math
import struct
import time

ANGLE_UNIT = 360.0 / 16384
NO_RC = -10000
# name, type code (3 = s16, 2 = u16)
DEBUG_VARS = [('RMS_ERR_R', 3), ('RMS_ERR_P', 3), ('RMS_ERR_Y', 3),
              ('FREQ_R', 2), ('FREQ_P', 2), ('FREQ_Y', 2)]

T0 = time.time()


def simulate(t):
    """The gimbal sways on roll and pitch and turns slowly on yaw; the battery drains."""
    angle = [10 * math.sin(t), 5 * math.sin(0.5 * t), (20 * t + 180) % 360 - 180]
    rate = [10 * math.cos(t), 2.5 * math.cos(0.5 * t), 20.0]  # degrees per second
    return {
        'angle': angle,
        'target': [0.0, 0.0, angle[2]],
        'frame': [angle[0] / 2, angle[1] / 2, 0.0],
        'gyro': [r * 16.4 for r in rate],
        'acc': [512 * math.sin(math.radians(angle[1])), -512 * math.sin(math.radians(angle[0])),
                512 * math.cos(math.radians(angle[0])) * math.cos(math.radians(angle[1]))],
        'power': [-2 * a for a in angle[:2]] + [30.0],
        'battery': max(1400.0, 1680 - t / 10),
        'current': 400 + 100 * math.sin(2 * t),
    }


def s16(values):
    return struct.pack('<%dh' % len(values), *[max(-32768, min(32767, int(round(v)))) for v in values])


def realtime_data():
    """The payload of a realtime-data reply (23 and 25 share it)."""
    s = simulate(time.time() - T0)
    out = b''
    for i in range(3):
        out += s16([s['acc'][i], s['gyro'][i]])
    out += s16([s['angle'][0] * 10, s['angle'][1] * 10, 0, 0, NO_RC, NO_RC])  # RC inputs, no ext FC
    for key in ('angle', 'frame', 'target'):
        out += s16([a / ANGLE_UNIT for a in s[key]])
    out += struct.pack('<HH', int(s['battery']), int(s['current']))
    out += s16(s['power']) + s16([p * 0.8 for p in s['power']])
    return out + bytes([0, 0])


def debug_info(board, payload):
    out = bytes([len(DEBUG_VARS)])
    for name, typ in DEBUG_VARS:
        out += bytes([typ, len(name)]) + name.encode('ascii')
    board.reply(253, out)


def debug_values(board, payload):
    t = time.time() - T0
    out = b''
    for i, (name, typ) in enumerate(DEBUG_VARS):
        v = 20 + 10 * math.sin(t + i) if typ == 3 else 80 + 10 * i
        out += struct.pack('<h' if typ == 3 else '<H', int(v))
    board.reply(254, out)


def can_state(board, payload):
    mask = payload[0] if payload else 0
    t = time.time() - T0
    for idx in range(8):
        if mask & (1 << idx):
            board.reply(101, struct.pack('<BHhbH', idx, int(simulate(t)['battery']),
                                         int(300 + 50 * math.sin(t)), 35, 0))


def register(board):
    board.on(23, lambda b, p: b.reply(23, realtime_data()))
    board.on(25, lambda b, p: b.reply(25, realtime_data()))
    board.on(253, debug_info)
    board.on(254, debug_values)
    board.on(101, can_state)


"""Board stand-in handlers for the encoders (the board is a device and is not rebuilt here): offset
calibration (26), field-offset calibration (27), the device address (150) and the encoder LUT
calibration (151). Layouts are the ones in TabbedPanelEncoders and SerialCommandProcessor. The
internal encoder calibration (99) is answered by mod_can.py.

The simulated encoders are in state: 'encoder_raw' (current readings), 'encoder_field_zero' (readings
at the motors' field zero) and 'encoder_nonlinearity' (max error before the LUT, 0.01 degree).
Calibration results go into parameter block 62 of every profile, where mod_params.py serves them."""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import mod_params  # noqa: E402  (the parameter layout)

CMD_CALIB_OFFSET = 26
CMD_CALIB_FLD_OFFSET = 27
CMD_SET_DEVICE_ADDR = 150
CMD_ENCODERS_CALIB_LUT = 151
ERR_WRONG_SIZE = 2
ERR_WRONG_PARAM = 3
DEVICE_AM4096 = 1
LUT_STEP = 10  # progress per tick, percent
LUT_TICK = 0.2  # seconds

def calib_offset(board, p):
    mod_params.set_field(board, 62, 'encoder_offset', board.state['encoder_raw'])
    board.confirm(CMD_CALIB_OFFSET)


def calib_fld_offset(board, p):
    """Empty (older firmware) or three u16 angles to move, roll, pitch, yaw; zero is refused."""
    if len(p) not in (0, 6):
        return board.error(CMD_CALIB_FLD_OFFSET, ERR_WRONG_SIZE)
    angles = list(struct.unpack('<3H', p)) if p else [40, 40, 40]
    if 0 in angles:
        return board.error(CMD_CALIB_FLD_OFFSET, ERR_WRONG_PARAM)
    board.state['encoder_calib_angles'] = angles
    mod_params.set_field(board, 62, 'encoder_fld_offset', board.state['encoder_field_zero'])
    board.confirm(CMD_CALIB_FLD_OFFSET)


def set_device_addr(board, p):
    """[u8 device type][u32 address]; only the AM4096 encoder (type 1) is on the bus."""
    if len(p) != 5:
        return board.error(CMD_SET_DEVICE_ADDR, ERR_WRONG_SIZE)
    if p[0] != DEVICE_AM4096:
        return board.error(CMD_SET_DEVICE_ADDR, ERR_WRONG_PARAM)
    board.state['am4096_address'] = struct.unpack_from('<I', p, 1)[0]
    board.confirm(CMD_SET_DEVICE_ADDR)


def calib_lut(board, p):
    """[u8 axes]: starts the calibration of the axes in the mask, or stops it with 0."""
    axes = p[0] & 7
    board.state['lut_calib'] = {'axes': [a for a in range(3) if axes & 1 << a], 'progress': 0} if axes else None
    board.confirm(CMD_ENCODERS_CALIB_LUT)


def lut_tick(board):
    """Reports [u8 axis][u8 progress][u16 max error] for the axis in work, one axis after another."""
    run = board.state.get('lut_calib')
    if not run:
        return
    axis = run['axes'][0]
    run['progress'] = min(100, run['progress'] + LUT_STEP)
    error = board.state['encoder_nonlinearity'][axis] if run['progress'] == 100 else 0
    board.reply(CMD_ENCODERS_CALIB_LUT, struct.pack('<BBH', axis, run['progress'], error))
    if run['progress'] == 100:
        run['axes'].pop(0)
        run['progress'] = 0
        if not run['axes']:
            board.state['lut_calib'] = None


def register(board):
    board.state.setdefault('blocks', {})
    board.state.setdefault('encoder_raw', [1200, 8400, 15100])
    board.state.setdefault('encoder_field_zero', [310, -95, 1720])
    board.state.setdefault('encoder_nonlinearity', [35, 48, 27])
    board.state.setdefault('lut_calib', None)
    board.on(CMD_CALIB_OFFSET, calib_offset)
    board.on(CMD_CALIB_FLD_OFFSET, calib_fld_offset)
    board.on(CMD_SET_DEVICE_ADDR, set_device_addr)
    board.on(CMD_ENCODERS_CALIB_LUT, calib_lut)
    board.every(LUT_TICK, lut_tick)

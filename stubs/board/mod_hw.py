"""Board stand-in handlers (the board is a device and is not rebuilt here) for the Hardware tab and
its dialogs: motor poles and direction detection (80), magnetic-linkage calibration (74),
sensor-calibration mode (109), orientation-correction calibration (91), magnetometer calibration
(88) and external IMU status (89). The measured values come from the state (defaults below) and are
put into the stored parameter blocks, where a later read (mod_params) finds them."""
import os
import struct
import sys
import time

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import mod_params  # noqa: E402  (the parameter layout)

CMD_AUTO_POLES = 80
CMD_CALIB_MAG_LINK = 74
CMD_CALIB_HELPER = 109
CMD_CALIB_ORIENT_CORR = 91
CMD_CALIB_MAG = 88
CMD_EXT_IMU_STATUS = 89
ERR_OPERATION_FAILED = 7

pending = []  # [due time, fn(board)]


def later(seconds, fn):
    pending.append([time.time() + seconds, fn])


def tick(board):
    now = time.time()
    for p in [p for p in pending if p[0] <= now]:
        pending.remove(p)
        p[1](board)


def auto_poles(board, p):
    mod_params.set_field(board, 21, 'poles', board.state['motor_poles'])
    mod_params.set_field(board, 21, 'invert', board.state['motor_invert'])
    board.confirm(CMD_AUTO_POLES)


def calib_mag_link(board, p):
    def done(b):
        if not p:  # the main controller's motors; a CAN_Drv keeps its result itself
            link = b.state['motor_mag_link']
            mod_params.set_field(b, 33, 'motor_mag_link', link)
            mod_params.set_field(b, 33, 'encoder_mag_link', [min(v // 100, 255) for v in link])
        b.confirm(CMD_CALIB_MAG_LINK)
    later(board.state['calib_seconds'], done)


def calib_helper(board, p):
    board.state['motors_on'] = False
    board.confirm(CMD_CALIB_HELPER)


def calib_orient_corr(board, p):
    mod_params.set_field(board, 33, 'orientation_corr', board.state['orientation_corr'])
    board.confirm(CMD_CALIB_ORIENT_CORR)


def calib_mag(board, p):
    if not board.state['mag_sensor']:
        return board.error(CMD_CALIB_MAG, ERR_OPERATION_FAILED)
    later(board.state['calib_seconds'], lambda b: b.confirm(CMD_CALIB_MAG))


def ext_imu_status(board, p):
    idx = p[0] if p else 0
    connected = board.state['imu_ext_model'][idx] != 0
    frames = int((time.time() - board.state['hw_start']) * 100) & 0xFFFF if connected else 0
    board.reply(CMD_EXT_IMU_STATUS, struct.pack('<BBHHb', idx, 3 if connected else 0, frames,
                                                board.state['ext_imu_errors'][idx],
                                                board.state['ext_imu_temperature'][idx]))


def register(board):
    s = board.state
    s.setdefault('blocks', {})
    s.setdefault('motor_poles', [14, 14, 22])
    s.setdefault('motor_invert', [0, 1, 0])
    s.setdefault('motor_mag_link', [1250, 1100, 1530])
    s.setdefault('orientation_corr', [-120, 35, 0])
    s.setdefault('calib_seconds', 3.0)
    s.setdefault('mag_sensor', True)
    s.setdefault('ext_imu_errors', [0, 2])
    s.setdefault('ext_imu_temperature', [0, 34])
    s['hw_start'] = time.time()
    board.every(0.2, tick)
    board.on(CMD_AUTO_POLES, auto_poles)
    board.on(CMD_CALIB_MAG_LINK, calib_mag_link)
    board.on(CMD_CALIB_HELPER, calib_helper)
    board.on(CMD_CALIB_ORIENT_CORR, calib_orient_corr)
    board.on(CMD_CALIB_MAG, calib_mag)
    board.on(CMD_EXT_IMU_STATUS, ext_imu_status)

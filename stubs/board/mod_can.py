"""Board stand-in handlers for the CAN bus (the board and its CAN devices are not rebuilt here):
device scan (127), CAN_Drv hardware parameters read (128) and write (129), and the CAN_Drv
calibrations (99). Layouts are the ones in SerialCommandProcessor, CanDrvHardParams and
CanDrvSoftParams.

The simulated devices are the drivers listed in board.json "can_drivers"; a device's id comes from
the device-id map (file 1793) unless it is fixed in hardware (the second driver). Calibrations
measure the simulated motor in state 'can_motors' and store the results in the driver's soft
parameters in the EEPROM block at 0xC80 (128 bytes a driver)."""
import struct

CMD_CAN_DRV_CALIBRATE = 99
CMD_CAN_DEVICE_SCAN = 127
CMD_CAN_DRV_HARD_READ = 128
CMD_CAN_DRV_HARD_WRITE = 129
ERR_WRONG_SIZE = 2
ERR_WRONG_PARAM = 3
ERR_NOT_ALLOWED = 6
ERR_FAILED = 7
ID_MAP_FILE = 1793
SOFT_ADDR = 0xC80
SOFT_SIZE = 128
HARD_FORMAT = '<BBHHHHHBHBH'
HARD_FIELDS = ['out_type', 'op_amp_type', 'op_amp_gain', 'R_shunt', 'R_offset', 'dead_time',
               'ADC_rise_delay', 'ADC_sampling_time', 'bat_voltage_ADC_ratio', 'max_PWM_duty', 'peak_current']
HARD_FACTORY = dict(out_type=0, op_amp_type=0, op_amp_gain=2000, R_shunt=100, R_offset=0, dead_time=100,
                    ADC_rise_delay=50, ADC_sampling_time=3, bat_voltage_ADC_ratio=6553, max_PWM_duty=200,
                    peak_current=300)


def driver_present(board, drv):
    return 0 <= drv < len(board.state['can_drivers'])


def device_uid(board, idx):
    return bytes.fromhex(board.state['device_id'])[:10] + bytes([0xCA, idx])


def id_map(board):
    """The device-id map file: u8 count, then per device 12 bytes UID and u8 id."""
    data = board.state['files'].get(ID_MAP_FILE, b'\0')
    return {data[1 + i * 13:13 + i * 13]: data[13 + i * 13] for i in range(data[0])}


def scan(board, p):
    ids = id_map(board)
    out = bytes([len(board.state['can_drivers'])])
    for idx in range(len(board.state['can_drivers'])):
        uid = device_uid(board, idx)
        hard = idx == 1
        dev_id = idx + 1 if hard else ids.get(uid, idx + 1)
        out += uid + bytes([1, dev_id, 1 if hard else 0])
    board.reply(CMD_CAN_DEVICE_SCAN, out)


def hard_read(board, p):
    drv, source = p[0], p[1]
    if not driver_present(board, drv) or source not in (0, 255):
        return board.error(CMD_CAN_DRV_HARD_READ, ERR_WRONG_PARAM)
    params = HARD_FACTORY if source == 255 else board.state['can_drv_hard'].setdefault(drv, dict(HARD_FACTORY))
    board.reply(CMD_CAN_DRV_HARD_READ, bytes([drv]) + struct.pack(HARD_FORMAT, *[params[f] for f in HARD_FIELDS]))


def hard_write(board, p):
    drv = p[0]
    if not driver_present(board, drv):
        return board.error(CMD_CAN_DRV_HARD_WRITE, ERR_WRONG_PARAM)
    if len(p) != 1 + struct.calcsize(HARD_FORMAT):
        return board.error(CMD_CAN_DRV_HARD_WRITE, ERR_WRONG_SIZE)
    board.state['can_drv_hard'][drv] = dict(zip(HARD_FIELDS, struct.unpack(HARD_FORMAT, p[1:])))
    board.confirm(CMD_CAN_DRV_HARD_WRITE)


def soft_put(board, drv, offset, fmt, value):
    struct.pack_into(fmt, board.state['eeprom'], SOFT_ADDR + drv * SOFT_SIZE + offset, value)


def soft_get(board, drv, offset, fmt):
    return struct.unpack_from(fmt, board.state['eeprom'], SOFT_ADDR + drv * SOFT_SIZE + offset)[0]


def finish(board, drv, action):
    """Measures the simulated motor and stores the result; returns an error code or 0."""
    m = board.state['can_motors'].setdefault(drv, dict(R=5.4 + drv, L=2.1 + drv / 10, el_offset=1200 * (drv + 1), angle=150 * drv))
    if action == 1:
        soft_put(board, drv, 0, '<H', round(m['R'] * 100))
        soft_put(board, drv, 2, '<f', m['L'])
    elif action == 2:
        poles = soft_get(board, drv, 30, '<B')
        if poles == 0:  # the field cannot be found without the number of poles
            return ERR_FAILED
        soft_put(board, drv, 21, '<h', m['el_offset'] // poles)
    elif action == 3:
        soft_put(board, drv, 23, '<h', m['angle'])
    return 0


def calibrate(board, p):
    """[u8 driver][u8 action]...: 1 R/L, 2 field offset and 30 internal encoder stop at step 1
    until action 5; 3 zero offset finishes at once; 0 aborts. Drivers 0x10 and up are the main
    controller's axes, which have only the internal encoder calibration."""
    drv, action = p[0], p[1]
    pending = board.state['can_calib']
    if action == 0:
        pending.pop(drv, None)
        return board.confirm(CMD_CAN_DRV_CALIBRATE, bytes([0]))
    if drv >= 0x10:  # the internal encoder of a main-controller axis
        if action == 30:
            pending[drv] = 30
            return board.confirm(CMD_CAN_DRV_CALIBRATE, bytes([1]))
        if action == 5 and pending.pop(drv, None) == 30:
            return board.confirm(CMD_CAN_DRV_CALIBRATE, bytes([0]))
        return board.error(CMD_CAN_DRV_CALIBRATE, ERR_WRONG_PARAM)
    if not driver_present(board, drv):
        return board.error(CMD_CAN_DRV_CALIBRATE, ERR_WRONG_PARAM)
    if action == 5:
        if drv not in pending:
            return board.error(CMD_CAN_DRV_CALIBRATE, ERR_NOT_ALLOWED)
        action = pending.pop(drv)
    elif action in (1, 2, 30):
        pending[drv] = action
        return board.confirm(CMD_CAN_DRV_CALIBRATE, bytes([1]))
    elif action not in (3, 30):
        return board.error(CMD_CAN_DRV_CALIBRATE, ERR_WRONG_PARAM)
    code = finish(board, drv, action)
    if code:
        return board.error(CMD_CAN_DRV_CALIBRATE, code)
    board.confirm(CMD_CAN_DRV_CALIBRATE, bytes([0]))


def register(board):
    board.state.setdefault('can_drv_hard', {})
    board.state.setdefault('can_motors', {})
    board.state.setdefault('can_calib', {})
    board.on(CMD_CAN_DRV_CALIBRATE, calibrate)
    board.on(CMD_CAN_DEVICE_SCAN, scan)
    board.on(CMD_CAN_DRV_HARD_READ, hard_read)
    board.on(CMD_CAN_DRV_HARD_WRITE, hard_write)

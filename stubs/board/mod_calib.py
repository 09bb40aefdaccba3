"""Board stand-in handlers (the board is a device and is not rebuilt here) for the sensor calibration:
49 calibration info, 65/103 accelerometer/gyroscope calibration actions, 134/135 IMU calibration
read/write and 115 advanced calibration, on a simulated IMU with known sensor errors.

49  [u8 IMU (1 main, 2 frame)][11 x 0] selects the IMU and is answered with its state, 25 bytes
    (layout in DialogSensorCalibration.run); progress moves while a calibration runs.
65, 103  [u8 IMU][u8 action][10 x 0] (empty: action 1 on the selected IMU); actions 1 calibrate,
    2 reset, 3 temperature calibration, 4/5 temperature compensation on/off, 6 restore factory,
    7 save as factory; each is confirmed (67).
134 (empty) -> 134 [u8 IMU][21 x f32 block] of the selected IMU; 135 [u8 IMU][block] -> 67.
    The block (see IMUCalib) is also board file 768 + IMU, read and written by mod_files.
115 [u8 mode][u8 1 start / 0 stop][18 x 0] -> 67, then while started, 125 frames a second of board
    time (the program times them by their dt_us; state 'calib_pace' runs that time faster, 8 by default):
    [3 x f32 internal gyro][3 x f32 reference] (+ [u16 dt_us] in mode 34). Mode 34 holds the IMU
    still and turns it between 15 positions (acc raw 512 = 1G in ext_data, gyro raw 32767 = 2000
    deg/s in int_data); mode 27 turns it around each axis both ways, the reference being ideal.
"""
import math
import random
import struct
import time

FILE_IMU_CALIB = 768
ERR_WRONG_PARAM = 3
DT = 0.008  # seconds between advanced-calibration samples
RAW_PER_RAD_S = 32767 / 2000 * 180 / math.pi  # gyro raw units per rad/s
# errors of the simulated sensors, in raw units: reading = scale * true value + bias
ACC_SCALE, ACC_BIAS = [1.02, 0.98, 1.01], [6, -4, 9]
GYRO_SCALE, GYRO_BIAS = [1.03, 0.97, 1.0], [12, -7, 5]
NEUTRAL = [1, 1, 1] + [0] * 9 + [1, 1, 1] + [0] * 6  # acc scale, bias, orth, align; gyro scale, bias, orth
ACC_PART, GYRO_PART = slice(0, 12), slice(12, 21)
DURATION = {(65, 1): 2.0, (65, 3): 3.0, (103, 1): 2.0, (103, 3): 20.0}
rng = random.Random(1)


def block(board, imu):
    return list(struct.unpack('<21f', board.state['files'][FILE_IMU_CALIB + imu]))


def set_block(board, imu, values):
    board.state['files'][FILE_IMU_CALIB + imu] = struct.pack('<21f', *values)


def face_acc(face):
    """Raw accelerometer reading (without noise) while the face (X, x, Y, y, Z, z) points up."""
    return [ACC_SCALE[i] * (512 if face == 2 * i else -512 if face == 2 * i + 1 else 0) + ACC_BIAS[i]
            for i in range(3)]


def temperature(board):
    """Board temperature; a gyroscope temperature calibration warms the board by 15 degrees."""
    run = board.state['calib_run']
    if run and run['key'] == (103, 3):
        return board.state['calib_temperature'] + int(15 * min(1.0, (time.time() - run['start']) / run['time']))
    return board.state['calib_temperature']


def finish(board, run):
    """Applies a finished calibration to the IMU it ran on."""
    imu, info, t = run['imu'], board.state['calib_info'][run['imu']], run['temperature']
    values = block(board, imu)
    face = board.state['calib_face']
    if run['key'] == (65, 1):
        # the face is measured; with all six faces, bias and scale follow from opposite faces
        info['faces'][face] = face_acc(face)[face // 2]
        info['acc_limits'] |= 1 << face
        if info['acc_limits'] == 0x3F:
            for i in range(3):
                plus, minus = info['faces'][2 * i], info['faces'][2 * i + 1]
                values[i], values[3 + i] = 1024 / (plus - minus), (plus + minus) / 2
        else:  # the operator turns the IMU to the next face still to do
            board.state['calib_face'] = next(f for f in range(6) if not info['acc_limits'] & (1 << f))
    elif run['key'] == (103, 1):
        values[15:18] = GYRO_BIAS
    elif run['key'] == (65, 3):
        info['tc_acc_limits'][face] += 1
        info['tc_acc_t'] = [min(info['tc_acc_t'][0], t), max(info['tc_acc_t'][1], t)] if any(info['tc_acc_t']) else [t, t]
        info['tc_acc_enabled'] = 1
    elif run['key'] == (103, 3):
        info['tc_gyro_t'] = [t, t + 15]
        info['tc_gyro_enabled'] = 1
    set_block(board, imu, values)


def progress(board):
    run = board.state['calib_run']
    if not run:
        return 0
    done = (time.time() - run['start']) / run['time']
    if done >= 1:
        board.state['calib_run'] = None
        finish(board, run)
        return 0
    return max(1, int(done * 100))


def calib_info(board, p):
    s = board.state
    if p and p[0] in (1, 2):
        s['calib_imu'] = p[0]
    imu = s['calib_imu']
    info = s['calib_info'][imu]
    prog = progress(board)
    acc = [round(a) + rng.randint(-2, 2) for a in face_acc(s['calib_face'])]
    axis = max(range(3), key=lambda i: abs(acc[i]))
    bias = block(board, imu)[15:18]
    gyro_sum = sum(abs(GYRO_BIAS[i] + rng.randint(-3, 3) - bias[i]) for i in range(3))
    board.reply(49, struct.pack('<BB3hHBBbBbbB6Bbb', prog, imu, *acc, int(gyro_sum), axis, info['acc_limits'],
                                temperature(board), info['tc_gyro_enabled'], *info['tc_gyro_t'],
                                info['tc_acc_enabled'], *info['tc_acc_limits'], *info['tc_acc_t']))


def calib_action(cmd_id, board, p):
    s = board.state
    imu, action = (p[0], p[1]) if len(p) >= 2 else (s['calib_imu'], 1)
    if imu not in (1, 2) or not 1 <= action <= 7:
        return board.error(cmd_id, ERR_WRONG_PARAM)
    info = s['calib_info'][imu]
    progress(board)
    part = ACC_PART if cmd_id == 65 else GYRO_PART
    values = block(board, imu)
    if action in (1, 3):
        s['calib_run'] = {'key': (cmd_id, action), 'imu': imu, 'start': time.time(),
                          'time': DURATION[(cmd_id, action)], 'temperature': temperature(board)}
    elif action == 2:
        values[part] = NEUTRAL[part]
        if cmd_id == 65:
            info.update(acc_limits=0, faces=[0] * 6, tc_acc_limits=[0] * 6, tc_acc_t=[0, 0], tc_acc_enabled=0)
        else:
            info.update(tc_gyro_t=[0, 0], tc_gyro_enabled=0)
    elif action in (4, 5):
        info['tc_acc_enabled' if cmd_id == 65 else 'tc_gyro_enabled'] = 1 if action == 4 else 0
    elif action == 6:
        values[part] = s['imu_factory'][imu][part]
    else:
        s['imu_factory'][imu][part] = values[part]
    set_block(board, imu, values)
    board.confirm(cmd_id)


def read_imu_calib(board, p):
    progress(board)
    imu = board.state['calib_imu']
    board.reply(134, bytes([imu]) + board.state['files'][FILE_IMU_CALIB + imu])


def write_imu_calib(board, p):
    if len(p) != 85 or p[0] not in (1, 2):
        return board.error(135, ERR_WRONG_PARAM)
    board.state['files'][FILE_IMU_CALIB + p[0]] = bytes(p[1:])
    board.confirm(135)


def rotate(v, rot):
    """Turns v in place by the rotation vector rot (radians), as MathUtils.vector_rotate."""
    angle = math.sqrt(sum(r * r for r in rot))
    if angle == 0:
        return
    k = [r / angle for r in rot]
    c, s = math.cos(angle), math.sin(angle)
    dot = sum(k[i] * v[i] for i in range(3)) * (1 - c)
    cross = [k[1] * v[2] - k[2] * v[1], k[2] * v[0] - k[0] * v[2], k[0] * v[1] - k[1] * v[0]]
    v[:] = [v[i] * c + cross[i] * s + k[i] * dot for i in range(3)]


def turns(moves, still):
    """Rates (rad/s, in the board's visual axes) of a series of turns [(axis, degrees, seconds)],
    each followed by `still` seconds without motion; a smooth rate profile starts and ends at 0."""
    for axis, degrees, seconds in moves:
        n = int(seconds / DT)
        for k in range(n):
            rate = [0.0, 0.0, 0.0]
            rate[axis] = math.radians(degrees) * (1 - math.cos(2 * math.pi * (k + 0.5) / n)) / seconds
            yield rate
        for _ in range(int(still / DT)):
            yield [0.0, 0.0, 0.0]


def noisy(values):
    return [round(v) + rng.randint(-1, 1) for v in values]


def multipoint_frames():
    """Mode 34: 3.2 s still, then 14 turns of 1 s, each followed by 3.2 s still, then still."""
    g = [0.0, 0.0, 512.0]  # gravity as the accelerometer sees it, visual axes
    moves = [(i % 3, (60 + 23 * i % 50) * (-1) ** (i // 3), 1.0) for i in range(14)]
    rates = turns([(0, 0, DT)] + moves, 3.2)
    while True:
        rate = next(rates, [0.0, 0.0, 0.0])
        rotate(g, [r * DT for r in rate])
        # raw axes: the accelerometer's X and Y and the gyroscope's Z point the other way
        acc = noisy(ACC_SCALE[i] * a + ACC_BIAS[i] for i, a in enumerate([-g[0], -g[1], g[2]]))
        gyro = noisy(r * RAW_PER_RAD_S + GYRO_BIAS[i] for i, r in enumerate([rate[0], rate[1], -rate[2]]))
        yield struct.pack('<6fH', *gyro, *acc, int(DT * 1e6))


def ext_gyro_frames():
    """Mode 27: turns of 1.5 s around X, Y, Z, one way then the other, over and over."""
    moves = [(axis, 150 * sign, 1.5) for sign in (1, -1) for axis in range(3)]
    while True:
        for rate in turns(moves, 0.2):
            ref = [r * RAW_PER_RAD_S for r in rate]
            gyro = noisy(GYRO_SCALE[i] * ref[i] + GYRO_BIAS[i] for i in range(3))
            yield struct.pack('<6f', *gyro, *ref)


def advanced_calib(board, p):
    mode, start = p[0], p[1]
    if start and mode not in (27, 34):
        return board.error(115, ERR_WRONG_PARAM)
    board.state['calib_stream'] = None
    board.confirm(115)
    if start:
        frames = multipoint_frames() if mode == 34 else ext_gyro_frames()
        # the first sample follows the confirmation one sample period later, as on the board
        board.state['calib_stream'] = {'frames': frames, 'start': time.time() + DT, 'sent': 0}


def stream(board):
    """Sends the frames due by now (at most 10 at a time) while an advanced calibration runs."""
    st = board.state.get('calib_stream')
    if st:
        due = min(int((time.time() - st['start']) * board.state['calib_pace'] / DT) - st['sent'], 10)
        for _ in range(due):
            board.reply(115, next(st['frames']))
        st['sent'] += max(due, 0)


def register(board):
    s = board.state
    s.setdefault('calib_imu', 1)
    s.setdefault('calib_face', 4)  # Z up
    s.setdefault('calib_temperature', 30)
    s.setdefault('calib_pace', 8)
    s['calib_run'] = None
    s['calib_info'] = {imu: {'acc_limits': 0, 'faces': [0] * 6, 'tc_gyro_enabled': 0, 'tc_gyro_t': [0, 0],
                             'tc_acc_enabled': 0, 'tc_acc_limits': [0] * 6, 'tc_acc_t': [0, 0]} for imu in (1, 2)}
    s['imu_factory'] = {imu: list(NEUTRAL) for imu in (1, 2)}
    files = s.setdefault('files', {})
    for imu in (1, 2):
        files.setdefault(FILE_IMU_CALIB + imu, struct.pack('<21f', *NEUTRAL))
    board.on(49, calib_info)
    board.on(65, lambda b, p: calib_action(65, b, p))
    board.on(103, lambda b, p: calib_action(103, b, p))
    board.on(134, read_imu_calib)
    board.on(135, write_imu_calib)
    board.on(115, advanced_calib)
    board.every(DT / s['calib_pace'], stream)

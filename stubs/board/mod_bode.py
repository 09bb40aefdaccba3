"""Board stand-in handlers (the board is a device and is not rebuilt here): the frequency-response
test (116 start/stop, 117 sample frames, layouts in callalin.DialogBodeTestRun) on a simulated
plant, and the auto-PID configuration command 108 (start, start+save, save, stop, read).

The plant of each axis is a second-order low-pass with a resonance: H(s) = k w0^2 / (s^2 + s w0/q +
w0^2), run sample by sample at 1250 Hz (bilinear transform, prewarped at the resonance).
"""
import math
import random
import struct

CMD_AUTO_PID2 = 108
CMD_BODE_TEST = 116
CMD_BODE_TEST_DATA = 117
ERR_BAD_REQUEST = 2
AUTO_PID_CFG_SIZE = 62
FS = 1250.0
SAMPLES_PER_FRAME = 60
FRAMES_PER_TICK = 4
TICK = 0.05
SWEEP_HZ = (1.0, 400.0)


def plant_response(stim, f0, q, k):
    w0 = 2 * math.pi * f0
    c = w0 / math.tan(w0 / (2 * FS))
    a0 = c * c + c * w0 / q + w0 * w0
    b0 = k * w0 * w0 / a0
    a1 = (2 * w0 * w0 - 2 * c * c) / a0
    a2 = (c * c - c * w0 / q + w0 * w0) / a0
    out, x1, x2, y1, y2 = [], 0.0, 0.0, 0.0, 0.0
    for x in stim:
        y = b0 * (x + 2 * x1 + x2) - a1 * y1 - a2 * y2
        x1, x2, y1, y2 = x, x1, y, y1
        out.append(y)
    return out


def make_stimulus(kind, amplitude, n):
    """Kind 0: white noise; 1: a logarithmic sweep over SWEEP_HZ."""
    if kind == 0:
        return [random.uniform(-amplitude, amplitude) for _ in range(n)]
    f1, f2 = SWEEP_HZ
    t_end = n / FS
    log_ratio = math.log(f2 / f1)
    return [amplitude * math.sin(2 * math.pi * f1 * t_end / log_ratio * (math.exp(log_ratio * i / FS / t_end) - 1))
            for i in range(n)]


def clip16(v):
    return max(-32768, min(32767, int(round(v))))


def bode_test(board, p):
    action = p[0]
    if action == 0:
        board.state['bode_test'] = None
        board.confirm(CMD_BODE_TEST)
        return
    axis, kind, gain = p[1], p[2], p[3]
    n = struct.unpack_from('<H', p, 4)[0]
    if action != 1 or axis > 2 or kind > 1 or n == 0:
        board.error(CMD_BODE_TEST, ERR_BAD_REQUEST)
        return
    plant = board.state['bode_plant']
    stim = [clip16(v) for v in make_stimulus(kind, gain * 100, n)]
    resp = plant_response(stim, plant['resonance_hz'][axis], plant['q'], plant['dc_gain'])
    board.state['bode_test'] = {'stim': stim, 'resp': [clip16(v) for v in resp], 'pos': 0}
    board.confirm(CMD_BODE_TEST)


def send_samples(board):
    test = board.state.get('bode_test')
    if not test:
        return
    for _ in range(FRAMES_PER_TICK):
        pos = test['pos']
        end = min(pos + SAMPLES_PER_FRAME, len(test['stim']))
        board.reply(CMD_BODE_TEST_DATA, struct.pack('<H', pos) + b''.join(
            struct.pack('<hh', test['stim'][i], test['resp'][i]) for i in range(pos, end)))
        test['pos'] = end
        if end >= len(test['stim']):
            board.state['bode_test'] = None
            return


def auto_pid(board, p):
    action = p[0]
    s = board.state
    if action in (1, 2, 3):
        cfg = p[11:11 + AUTO_PID_CFG_SIZE]
        if len(cfg) != AUTO_PID_CFG_SIZE:
            board.error(CMD_AUTO_PID2, ERR_BAD_REQUEST)
            return
        if action != 1:
            s['auto_pid_cfg'] = cfg.hex()
        if action != 3:
            s['auto_pid_running'] = True
        board.confirm(CMD_AUTO_PID2)
    elif action == 5:
        s['auto_pid_running'] = False
        board.confirm(CMD_AUTO_PID2)
    elif action == 6:
        # version 0 (all zero): no stored configuration
        board.reply(CMD_AUTO_PID2, bytes.fromhex(s['auto_pid_cfg']) if s.get('auto_pid_cfg') else bytes(AUTO_PID_CFG_SIZE))
    else:
        board.error(CMD_AUTO_PID2, ERR_BAD_REQUEST)


def register(board):
    board.state.setdefault('bode_plant', {'resonance_hz': [45.0, 60.0, 80.0], 'q': 4.0, 'dc_gain': 0.2})
    board.state.setdefault('auto_pid_running', False)
    board.on(CMD_BODE_TEST, bode_test)
    board.on(CMD_AUTO_PID2, auto_pid)
    board.every(TICK, send_samples)

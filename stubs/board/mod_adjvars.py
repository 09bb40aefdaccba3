"""Board stand-in handlers: the live state of the adjustable variables (46) and the board's
MavLink state (250, 106).

state['adj_vars_cfg'] holds the 32 configuration bytes (read with 43 and written with 44 in
mod_params.py): 5 trigger slots [source, action], 5 analog
slots [source, variable, min, max], 2 reserved. Input signal values come from
state['adj_signals'] ({"<channel>": value}, absent = 0); the LUT is file 1280 in state['files'].
The MavLink figures come from state['mavlink']: sys_id, comp_id, protocol, rx, lost, err, tx and,
for the last HEARTBEAT received, hb_sys_id, hb_comp_id and hb_payload (9 bytes).
"""
import struct

CMD_ADJ_VARS_STATE = 46
CMD_MAVLINK_INFO = 106
CMD_MAVLINK_DEBUG = 250
CFG_SIZE = 32
LUT_FILE = 1280


def signal(board, ch):
    return int(board.state['adj_signals'].get(str(ch), 0))


def lut_points(data, signal_id, var_id):
    """Points (in, out) of one variable in the binary LUT, or None."""
    pos, n_src = 1, data[0]
    for _ in range(n_src):
        sig, n_var = struct.unpack_from('<HB', data, pos)
        pos += 3
        for _ in range(n_var):
            var, n = data[pos], data[pos + 1]
            pts = [struct.unpack_from('<hh', data, pos + 2 + 4 * i) for i in range(n)]
            pos += 2 + 4 * n
            if sig == signal_id and var == var_id:
                return pts
    return None


def interpolate(pts, x):
    if x <= pts[0][0]:
        return pts[0][1]
    for (x0, y0), (x1, y1) in zip(pts, pts[1:]):
        if x <= x1:
            return y0 + (y1 - y0) * (x - x0) // (x1 - x0)
    return pts[-1][1]


def adj_vars_state(board, p):
    """[u8 trigger slot][u16 source][u8 variable][u16 LUT signal][u8 LUT variable][10 x 0] ->
    [u8 slot][s16 trigger signal][s16 variable's signal][s16 variable][s16 LUT signal][s16 LUT value]"""
    cfg = board.state.get('adj_vars_cfg', bytes(CFG_SIZE))
    slot, src, var, lut_sig, lut_var = struct.unpack_from('<BHBHB', p)
    trigger_sig = signal(board, cfg[slot * 2]) if slot < 5 else 0
    var_sig, value = signal(board, src), 0
    for i in range(5):
        s_src, s_var, s_min, s_max = cfg[10 + 4 * i:14 + 4 * i]
        if (s_src, s_var) == (src, var):
            value = s_min + (max(-16384, min(16384, var_sig)) + 16384) * (s_max - s_min) // 32768
            break
    lut_in, lut_out = signal(board, lut_sig), 0
    data = board.state['files'].get(LUT_FILE)
    pts = lut_points(data, lut_sig, lut_var) if data else None
    if pts:
        lut_out = interpolate(pts, lut_in)
    board.reply(CMD_ADJ_VARS_STATE, struct.pack('<Bhhhhh', slot, trigger_sig, var_sig, value, lut_in, lut_out))


def mavlink_debug(board, p):
    m = board.state.get('mavlink', {})
    board.reply(CMD_MAVLINK_DEBUG, struct.pack('<BBBIIII', m.get('sys_id', 0), m.get('comp_id', 0), m.get('protocol', 0),
                                               m.get('rx', 0), m.get('lost', 0), m.get('err', 0), m.get('tx', 0)))


def mavlink_info(board, p):
    m = board.state.get('mavlink', {})
    hb = bytes(m.get('hb_payload', bytes(9)))
    board.reply(CMD_MAVLINK_INFO, bytes([m.get('hb_sys_id', 0), m.get('hb_comp_id', 0)]) + hb)


def register(board):
    board.state.setdefault('adj_signals', {})
    board.state.setdefault('files', {})
    board.on(CMD_ADJ_VARS_STATE, adj_vars_state)
    board.on(CMD_MAVLINK_DEBUG, mavlink_debug)
    board.on(CMD_MAVLINK_INFO, mavlink_info)

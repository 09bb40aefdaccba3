"""Board stand-in handlers: runs a compiled script from a script slot (a stand-in, not the
board's script engine: commands that move the gimbal only advance).

57 run script: [u8 1 start / 0 stop][u8 slot] -> 67; the program is board file 1536 + slot in
state['files'] (kept by mod_files.py), error 1 when the slot is empty. While it runs, one command
is stepped every tick and each step sends 58 [u16 script file line][u8 error]; the end of the
script, or its stop, sends 58 [0][0]. The program layout is described in ScriptProgram.java.
"""
import struct
import time

CMD_RUN_SCRIPT = 57
CMD_SCRIPT_DEBUG = 58
FILE_SCRIPT = 1536
ERR_FILE_NOT_FOUND = 1
ERR_BAD_REQUEST = 2
ERR_SCRIPT = 1  # error sent in the debug frame for a command the stand-in can't run
TICK = 0.1
COMMANDS = ['RESET', 'SET_ANGLE', 'SET_SPEED', 'WAIT', 'JUMP', 'IF', 'SET_VAR', 'TRIGGER']
PARAMS = ['NUMERIC', 'ROLL', 'PITCH', 'YAW', 'SPEED', 'TIME', 'LABEL', 'VAR', 'OP', 'COND', 'VALUE']
KIND_VAR, KIND_SOURCE = 2, 4
OPS = [lambda a, b: b, lambda a, b: a + b, lambda a, b: a - b, lambda a, b: a * b,
       lambda a, b: a / b if b else 0.0]
CONDS = [lambda a, b: a == b, lambda a, b: a != b, lambda a, b: a >= b, lambda a, b: a <= b,
         lambda a, b: a > b, lambda a, b: a < b]


def parse_program(data):
    """[(command name, file line, {param name or number: (kind, value)})]"""
    n, pos, out = struct.unpack_from('<H', data, 0)[0], 2, []
    for _ in range(n):
        code, line, n_params = struct.unpack_from('<BHB', data, pos)
        pos += 4
        params = {}
        for _ in range(n_params):
            pid, kind, value = struct.unpack_from('<BBf', data, pos)
            pos += 6
            if kind == KIND_SOURCE:
                pos += 8
            params[PARAMS[pid - 100] if pid >= 100 else pid] = (kind, value)
        out.append((COMMANDS[code - 1], line, params))
    return out


def run_script(board, p):
    start, slot = p[0], p[1]
    if not start:
        board.state['script'] = None
        board.confirm(CMD_RUN_SCRIPT)
        return debug(board, 0, 0)
    data = board.state['files'].get(FILE_SCRIPT + slot)
    if data is None:
        return board.error(CMD_RUN_SCRIPT, ERR_FILE_NOT_FOUND)
    try:
        program = parse_program(data)
    except (struct.error, IndexError):
        return board.error(CMD_RUN_SCRIPT, ERR_BAD_REQUEST)
    board.state['script'] = {'program': program, 'pc': 0, 'vars': [0.0] * 10, 'wait_until': 0.0}
    board.confirm(CMD_RUN_SCRIPT)


def debug(board, line, error):
    board.reply(CMD_SCRIPT_DEBUG, struct.pack('<HB', line, error))


def step(board):
    s = board.state.get('script')
    if not s or time.time() < s['wait_until']:
        return
    if s['pc'] >= len(s['program']):
        board.state['script'] = None
        return debug(board, 0, 0)
    name, line, params = s['program'][s['pc']]
    s['pc'] += 1
    v = s['vars']

    def value(key):
        kind, x = params[key]
        return v[int(x)] if kind == KIND_VAR else x

    try:
        if name == 'RESET':
            v[:] = [0.0] * len(v)
        elif name == 'WAIT':
            s['wait_until'] = time.time() + value('TIME') / 1000.0
        elif name == 'JUMP':
            s['pc'] = int(params['LABEL'][1]) - 1
        elif name == 'IF':
            if CONDS[int(params['COND'][1])](value('VAR'), value('VALUE')):
                s['pc'] = int(params['LABEL'][1]) - 1
        elif name == 'SET_VAR':
            i = int(params['VAR'][1])
            v[i] = OPS[int(params['OP'][1])](v[i], value('VALUE'))
        error = 0
    except (KeyError, IndexError):
        board.state['script'] = None
        error = ERR_SCRIPT
    debug(board, line, error)


def register(board):
    board.state.setdefault('files', {})
    board.state['script'] = None
    board.on(CMD_RUN_SCRIPT, run_script)
    board.every(TICK, step)

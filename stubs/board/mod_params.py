"""Board stand-in handlers (the board is a device and is not rebuilt here): the parameter blocks.
It keeps each block written with 22/34/63/105 per profile and returns it on 21/33/62/104 (the
block id is the write id less one), its board-wide fields (owner G in the layout) once for every
profile, and the adjustable-variables block (43, written with 44).
A block never written is built from the defaults of the program's own layout,
src/main/resources/sbgc/object/BoardParams.layout. The current profile is state 'cur_profile':
the curProfile field of the last 21 block written, and what 21 reports."""
import functools
import os
import struct

LAYOUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources',
                      'sbgc', 'object', 'BoardParams.layout')
CODES = {'u8': 'B', 's8': 'b', 'u16': 'H', 's16': 'h', 's32': 'i', 'f32': 'f'}
ERR_WRONG_SIZE = 2
ERR_WRONG_PARAM = 3


BOARD_WIDE = set()  # (block id, field) of the fields kept once for the board (owner G)


def load_layout():
    """{block id: [(field, struct code of all its values, default values)]}, in wire order."""
    blocks = {}
    with open(LAYOUT) as f:
        for line in f:
            c = line.split()
            if len(c) < 6 or c[0].startswith('#'):
                continue
            n = int(c[4])
            value = float(c[5]) if c[3] == 'f32' else int(c[5], 0)
            blocks.setdefault(int(c[0]), []).append((c[2], '<' + CODES[c[3]] * n, [value] * n))
            if c[1] == 'G':
                BOARD_WIDE.add((int(c[0]), c[2]))
    return blocks


BLOCKS = load_layout()
DEFAULTS = {b: b''.join(struct.pack(code, *values) for _, code, values in fields) for b, fields in BLOCKS.items()}


def offset_of(block, name):
    fields = [f[0] for f in BLOCKS[block]]
    return sum(struct.calcsize(code) for _, code, _ in BLOCKS[block][:fields.index(name)])


def set_field(board, block, name, values):
    """Puts a global field into the stored block of every profile."""
    code = next(c for n, c, _ in BLOCKS[block] if n == name)
    pos = offset_of(block, name)
    for profile in range(board.state['profiles']):
        stored = board.state['blocks'].setdefault(profile, {})
        data = bytearray(stored.get(block, DEFAULTS[block]))
        struct.pack_into(code, data, pos, *values)
        stored[block] = bytes(data)


CUR_PROFILE_POS = offset_of(21, 'curProfile')


def read_block(block, board, p):
    profile = p[0]
    if profile >= board.state['profiles']:
        return board.reply(block, bytes([profile, ERR_WRONG_PARAM]))
    data = bytearray(board.state['blocks'].get(profile, {}).get(block, DEFAULTS[block]))
    if block == 21:
        data[CUR_PROFILE_POS] = board.state['cur_profile']
    board.reply(block, bytes([profile]) + data)


def write_block(cmd_id, board, p):
    block = cmd_id - 1
    if len(p) != 1 + len(DEFAULTS[block]):
        return board.error(cmd_id, ERR_WRONG_SIZE)
    if p[0] >= board.state['profiles']:
        return board.error(cmd_id, ERR_WRONG_PARAM)
    board.state['blocks'].setdefault(p[0], {})[block] = bytes(p[1:])
    # the board keeps its board-wide fields once: any profile's block sets them for the board
    for name, code, _ in BLOCKS[block]:
        if (block, name) in BOARD_WIDE:
            set_field(board, block, name, struct.unpack_from(code, p, 1 + offset_of(block, name)))
    if block == 21:
        board.state['cur_profile'] = p[1 + CUR_PROFILE_POS]
    board.confirm(cmd_id)


def read_adj_vars(board, p):
    board.reply(43, board.state.get('adj_vars_cfg', DEFAULTS[43]))


def write_adj_vars(board, p):
    if len(p) != len(DEFAULTS[43]):
        return board.error(44, ERR_WRONG_SIZE)
    board.state['adj_vars_cfg'] = bytes(p)
    board.confirm(44)


def register(board):
    board.state.setdefault('blocks', {})
    board.state.setdefault('cur_profile', 0)
    for block in (21, 33, 62, 104):
        board.on(block, functools.partial(read_block, block))
        board.on(block + 1, functools.partial(write_block, block + 1))
    board.on(43, read_adj_vars)
    board.on(44, write_adj_vars)

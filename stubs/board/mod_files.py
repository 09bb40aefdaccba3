"""Board stand-in handlers: files by id, EEPROM bytes, profile slots, the parameter write
session, the restart and the module list (see the commands in SerialCommandProcessor)."""
import copy
import time

CMD_RESET = 114
CMD_WRITE_PARAMS_SET = 120
CMD_PROFILE_SET = 121
CMD_READ_FILE = 122
CMD_WRITE_FILE = 123
CMD_READ_EEPROM = 124
CMD_WRITE_EEPROM = 125
CMD_MODULE_LIST = 126
ERR_FILE_NOT_FOUND = 1
ERR_BAD_REQUEST = 2
CHUNK = 192


def u16(b, pos):
    return b[pos] | (b[pos + 1] << 8)


def w16(v):
    return bytes([v & 0xFF, (v >> 8) & 0xFF])


def read_file(board, p):
    file_id, offset = u16(p, 0), u16(p, 2)
    data = board.state['files'].get(file_id)
    if data is None:
        return board.error(CMD_READ_FILE, ERR_FILE_NOT_FOUND)
    board.reply(CMD_READ_FILE, w16(file_id) + w16(offset) + w16(len(data)) + data[offset:offset + CHUNK])


def write_file(board, p):
    file_id, offset, size = u16(p, 0), u16(p, 2), u16(p, 4)
    if size == 0:
        board.state['files'].pop(file_id, None)
        return board.confirm(CMD_WRITE_FILE)
    pending = board.state['file_pending']
    if offset == 0:
        pending[file_id] = bytearray(size)
    buf = pending.get(file_id)
    chunk = p[6:]
    if buf is None or len(buf) != size or offset + len(chunk) > size:
        return board.error(CMD_WRITE_FILE, ERR_BAD_REQUEST)
    buf[offset:offset + len(chunk)] = chunk
    if offset + len(chunk) == size:
        board.state['files'][file_id] = bytes(pending.pop(file_id))
    board.confirm(CMD_WRITE_FILE)


def read_eeprom(board, p):
    addr, n = u16(p, 0), p[2]
    eeprom = board.state['eeprom']
    if addr + n > len(eeprom):
        return board.error(CMD_READ_EEPROM, ERR_BAD_REQUEST)
    board.reply(CMD_READ_EEPROM, w16(addr) + bytes(eeprom[addr:addr + n]))


def write_eeprom(board, p):
    addr, data = u16(p, 0), p[2:]
    eeprom = board.state['eeprom']
    if addr + len(data) > len(eeprom):
        return board.error(CMD_WRITE_EEPROM, ERR_BAD_REQUEST)
    eeprom[addr:addr + len(data)] = data
    board.confirm(CMD_WRITE_EEPROM)


def write_params_set(board, p):
    board.state['params_write'] = bool(p[0])
    board.confirm(CMD_WRITE_PARAMS_SET)


def profile_set(board, p):
    """[u8 slot][u8 action]: action 1 saves the current profile's parameter blocks into the slot."""
    slot, action = p[0], p[1]
    if action != 1:
        return board.error(CMD_PROFILE_SET, ERR_BAD_REQUEST)
    cur = board.state.get('cur_profile', 0)
    blocks = board.state.get('blocks', {}).get(cur, {})
    board.state['profile_slots'][slot] = copy.deepcopy(blocks)
    board.confirm(CMD_PROFILE_SET)


def reset(board, p):
    """Restarts: no answer for reset_seconds, then the session state is gone."""
    board.silent_until = time.time() + board.state.get('reset_seconds', 1.0)
    board.state['params_write'] = False
    board.state['file_pending'].clear()


def module_list(board, p):
    """Modules from board.json: "modules": [[device id, name], ...]."""
    modules = board.state.get('modules', [])
    out = bytes([len(modules)])
    for dev_id, name in modules:
        out += bytes([dev_id, len(name.encode())]) + name.encode()
    board.reply(CMD_MODULE_LIST, out)


def register(board):
    board.state.setdefault('files', {})
    board.state.setdefault('file_pending', {})
    board.state.setdefault('profile_slots', {})
    board.state['eeprom'] = bytearray(board.state.get('eeprom_size', 8192))
    board.on(CMD_RESET, reset)
    board.on(CMD_WRITE_PARAMS_SET, write_params_set)
    board.on(CMD_PROFILE_SET, profile_set)
    board.on(CMD_READ_FILE, read_file)
    board.on(CMD_WRITE_FILE, write_file)
    board.on(CMD_READ_EEPROM, read_eeprom)
    board.on(CMD_WRITE_EEPROM, write_eeprom)
    board.on(CMD_MODULE_LIST, module_list)

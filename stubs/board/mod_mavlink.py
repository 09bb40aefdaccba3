"""Board stand-in handlers: the MavLink tunnel.

Beside its own frames the board takes MavLink v1 (0xFE) and v2 (0xFD) frames (CRC-16/X.25 over the
header after the start byte and the payload, then the message's extra byte; unsigned). While a
MavLink frame arrived in the last few seconds it sends a HEARTBEAT (id 0) every second with its
system and component id, state['mavlink'] sys_id and comp_id. A TUNNEL (id 385) message
[u16 payload_type][u8 target system][u8 target component][u8 length][data] addressed to it (its ids,
or 0 for any) with payload_type 0x7FFF + command id runs that command through the same handlers;
the replies go back in TUNNEL messages to the sender, in the sender's MavLink version.
state['mavlink'] counts rx, lost, err and tx, keeps the last protocol version and, for the last
HEARTBEAT received, hb_sys_id, hb_comp_id and hb_payload.
"""
import os
import struct
import time

MSG_HEARTBEAT = 0
MSG_TUNNEL = 385
CRC_EXTRA = {MSG_HEARTBEAT: 50, MSG_TUNNEL: 147}
PAYLOAD_TYPE_OFFSET = 0x7FFF
ACTIVE_SECONDS = 3.0


def crc_x25(data):
    crc = 0xFFFF
    for b in data:
        tmp = (b ^ crc) & 0xFF
        tmp = (tmp ^ (tmp << 4)) & 0xFF
        crc = ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF
    return crc


class Link:
    def __init__(self):
        self.buf = bytearray()
        self.seq = 0
        self.last_rx = 0.0
        self.in_seq = {}  # (system, component) -> last sequence number

    def feed(self, board, c):
        """Collects one frame; board.raw stays on this until the frame is complete."""
        self.buf.append(c)
        b = self.buf
        v2 = b[0] == 0xFD
        hdr = 10 if v2 else 6
        if len(b) < hdr or len(b) < hdr + b[1] + 2 + (13 if v2 and b[2] & 1 else 0):
            return
        board.raw = None
        self.buf = bytearray()
        self.receive(board, bytes(b), v2, hdr)

    def receive(self, board, b, v2, hdr):
        m = board.state['mavlink']
        n = b[1]
        seq, sys_id, comp_id = b[4:7] if v2 else b[2:5]
        msg_id = int.from_bytes(b[7:10], 'little') if v2 else b[5]
        payload = b[hdr:hdr + n]
        extra = CRC_EXTRA.get(msg_id)
        if extra is not None and crc_x25(b[1:hdr + n] + bytes([extra])) != b[hdr + n] | (b[hdr + n + 1] << 8):
            m['err'] += 1
            print('mavlink: bad checksum, #%d dropped' % msg_id, flush=True)
            return
        m['rx'] += 1
        m['protocol'] = 2 if v2 else 1
        self.last_rx = time.time()
        last = self.in_seq.get((sys_id, comp_id))
        if last is not None and (last + 1) & 0xFF != seq:
            m['lost'] += 1
        self.in_seq[(sys_id, comp_id)] = seq
        if msg_id == MSG_HEARTBEAT:
            m['hb_sys_id'], m['hb_comp_id'] = sys_id, comp_id
            m['hb_payload'] = (payload + bytes(9))[:9]
        elif msg_id == MSG_TUNNEL:
            self.tunnel_in(board, (payload + bytes(5))[:max(5, n)], sys_id, comp_id)

    def tunnel_in(self, board, p, sys_id, comp_id):
        m = board.state['mavlink']
        ptype, t_sys, t_comp, n = struct.unpack_from('<HBBB', p)
        if t_sys not in (0, m['sys_id']) or t_comp not in (0, m['comp_id']):
            return
        cmd_id = ptype - PAYLOAD_TYPE_OFFSET
        if not 1 <= cmd_id <= 255:
            print('mavlink: tunnel payload type 0x%04x ignored' % ptype, flush=True)
            return
        data = (p[5:5 + n] + bytes(n))[:n]
        board.out = lambda board, reply_id, payload: self.tunnel_out(board, reply_id, payload, sys_id, comp_id)
        board.handle(m['protocol'], cmd_id, data)

    def tunnel_out(self, board, cmd_id, payload, sys_id, comp_id):
        body = struct.pack('<HBBB', PAYLOAD_TYPE_OFFSET + cmd_id, sys_id, comp_id, len(payload)) + payload
        self.send(board, MSG_TUNNEL, body)

    def send(self, board, msg_id, payload):
        m = board.state['mavlink']
        if m['protocol'] == 1:
            hdr = bytes([len(payload), self.seq, m['sys_id'], m['comp_id'], msg_id & 0xFF])
            stx = 0xFE
        else:
            hdr = bytes([len(payload), 0, 0, self.seq, m['sys_id'], m['comp_id']]) + msg_id.to_bytes(3, 'little')
            stx = 0xFD
        crc = crc_x25(hdr + payload + bytes([CRC_EXTRA[msg_id]]))
        os.write(board.fd, bytes([stx]) + hdr + payload + crc.to_bytes(2, 'little'))
        self.seq = (self.seq + 1) & 0xFF
        m['tx'] += 1

    def heartbeat(self, board):
        if time.time() - self.last_rx > ACTIVE_SECONDS or board.state.get('bootloader') \
                or time.time() < board.silent_until:
            return
        # custom mode 0, type 26 (gimbal), autopilot 8 (none), base mode 0, status 4 (active), version 3
        self.send(board, MSG_HEARTBEAT, struct.pack('<IBBBBB', 0, 26, 8, 0, 4, 3))


def register(board):
    m = board.state.setdefault('mavlink', {})
    for key, value in (('sys_id', 1), ('comp_id', 154), ('protocol', 2), ('rx', 0), ('lost', 0), ('err', 0), ('tx', 0)):
        m.setdefault(key, value)
    link = Link()
    board.raw_starts[0xFE] = link.feed
    board.raw_starts[0xFD] = link.feed
    board.every(1.0, link.heartbeat)

#!/usr/bin/env python3
"""Camera stand-in (a device: a plain stand-in, not the camera's firmware).

A pseudo-terminal linked as <dir>/ttyUSB0. It reads the app's frames (AA 5A, address, command,
4-byte little-endian length, data, CRC-16 low byte first) and answers each at the frame's address
in the reply layouts that SerialDexDelegateImpl.onReceive reads, from the values on its command
line. It keeps an SN written to it; it answers no heartbeat for a first stretch, so the app sees a
camera plugged in (SIGUSR1 unplugs and replugs it the same way); it sends the picture stream's
first packet apart from the rest; and it reports an oversized picture to the JML info command
until a compression rate of 50 is set. Prints "ready <link>" once the link is there.
"""
import argparse
import os
import pty
import signal
import sys
import time
import tty


def crc16(data):
    crc = 0
    for byte in data:
        crc ^= byte << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021 if crc & 0x8000 else crc << 1) & 0xFFFF
    return crc


def frame(addr, cmd, data=b""):
    head = bytes([0xAA, 0x5A, addr, cmd]) + len(data).to_bytes(4, "little") + data
    return head + crc16(head).to_bytes(2, "little")


class Camera:
    def __init__(self, args):
        self.args = args
        self.sn = args.sn
        self.rate = 0
        self.beats = 0
        self.turns = 0
        with open(args.picture, "rb") as f:
            self.picture = f.read()

    def angle(self):
        angles = [int(a) for a in self.args.angles.split(",")]
        self.turns += 1
        return angles[self.turns % len(angles)].to_bytes(2, "little", signed=True)

    def answer(self, addr, cmd, data):
        """The packets that answer one frame, sent apart from each other."""
        a = self.args
        reply = lambda payload: [frame(addr, cmd, payload)]
        if cmd == 0x01:
            self.beats += 1
            return reply(b"") if self.beats > a.silent_beats else []
        if cmd == 0x02 and data:
            values = {0x03: self.sn.encode(), 0x15: a.linux_ver.encode(), 0x02: a.sdk_ver.encode(),
                      0x0F: bytes([a.pwm]), 0x16: self.angle() if data[0] == 0x16 else b""}
            return reply(bytes([data[0], 0]) + values[data[0]]) if data[0] in values else []
        if cmd == 0x03 and data:
            if data[0] == 0x03:
                self.sn = data[1:17].decode()
            elif data[0] == 0x06:
                self.rate = data[1]
            return reply(bytes([data[0], 0]))
        if cmd in (0x06, 0x08, 0x16, 0x18):
            return reply(b"\x00")
        if cmd in (0x07, 0x17):
            big = cmd == 0x07 and a.big_size and self.rate != 50
            size = a.big_size if big else len(self.picture)
            return reply(bytes([0, 1]) + bytes(6) + size.to_bytes(4, "little"))
        if cmd in (0x09, 0x19):
            whole = frame(addr, cmd, b"\x00" + self.picture)
            return [whole[:9], whole[9:]]
        if cmd == 0xC2 and data and data[0] == 0xA1:
            return reply(bytes([0xA1, 0]) + self.angle() + bytes([0, 0]) + a.linux_ver.encode())
        if cmd == 0xC2 and data and data[0] == 0xD4:
            return reply(bytes([0xD4, 0]) + a.app_ver.encode())
        return []


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--dir", required=True, help="folder for the ttyUSB0 link")
    p.add_argument("--sn", default="SN0000000000000001", help="24 zeros: KSF factory default; 0123456789abcdef: JML's")
    p.add_argument("--angles", default="10,20,30", help="gyro angles, answered in turn")
    p.add_argument("--linux-ver", default="linux-1.0.3")
    p.add_argument("--app-ver", default="app-2.1.0")
    p.add_argument("--sdk-ver", default="sdk-3.2.1")
    p.add_argument("--pwm", type=int, default=30, help="heater PWM duty (the app passes 40 or less)")
    p.add_argument("--picture", default=os.path.join(here, "camera.png"))
    p.add_argument("--big-size", type=int, default=600000, help="JML's picture size before rate 50; 0: none")
    p.add_argument("--silent-beats", type=int, default=10, help="heartbeats left unanswered at first")
    camera = Camera(p.parse_args())

    master, slave = pty.openpty()
    tty.setraw(slave)
    link = os.path.join(camera.args.dir, "ttyUSB0")
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    signal.signal(signal.SIGUSR1, lambda *_: setattr(camera, "beats", 0))
    print("ready", link, flush=True)
    buf = b""
    try:
        while True:
            buf += os.read(master, 4096)
            while True:
                start = buf.find(b"\xaa\x5a")
                buf = buf[start:] if start >= 0 else buf[-1:]
                if start < 0 or len(buf) < 10 or len(buf) < 10 + int.from_bytes(buf[4:8], "little"):
                    break
                n = int.from_bytes(buf[4:8], "little")
                addr, cmd, data, buf = buf[2], buf[3], buf[8:8 + n], buf[10 + n:]
                for i, packet in enumerate(camera.answer(addr, cmd, data)):
                    if i:
                        time.sleep(1.0)
                    os.write(master, packet)
    finally:
        os.remove(link)


if __name__ == "__main__":
    main()
